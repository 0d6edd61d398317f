package br.com.melbetor.dr.remedio.activity.util;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends push notifications to every user of the app through the push service's HTTP send API.
 * The system property "push.url" points the sends at another server.
 */
public class NotificacaoUtil {

    private static final String URL_PUSH = "https://fcm.googleapis.com/fcm/send";

    private static final String CHAVE_SERVIDOR = "YOUR_SERVER_KEY";

    private static final String TOPICO_DENUNCIAS = "/topics/denuncias";

    /**
     * Tapping the notification opens MainMobileActivity on the reports list: the data travels as
     * the activity's extras, FRAGMENT=DENUNCIAS among them.
     */
    private static final String ACAO_ABRIR_DENUNCIAS = "br.com.melbetor.dr.remedio.ABRIR_DENUNCIAS";

    public static void enviarPushNotification(final String titulo, final String mensagem, final String urlImagem,
                                              final Map<String, String> parametros) {
        // The send runs off the UI thread; a failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject notificacao = new JSONObject();
                    notificacao.put("title", titulo);
                    notificacao.put("body", mensagem);
                    notificacao.put("image", urlImagem);
                    notificacao.put("click_action", ACAO_ABRIR_DENUNCIAS);

                    JSONObject dados = new JSONObject();
                    if (parametros != null) {
                        for (Map.Entry<String, String> parametro : parametros.entrySet()) {
                            dados.put(parametro.getKey(), parametro.getValue());
                        }
                    }
                    dados.put("FRAGMENT", "DENUNCIAS");

                    JSONObject push = new JSONObject();
                    push.put("to", TOPICO_DENUNCIAS);
                    push.put("notification", notificacao);
                    push.put("data", dados);

                    HttpURLConnection conexao = (HttpURLConnection) new URL(System.getProperty("push.url", URL_PUSH)).openConnection();
                    conexao.setRequestMethod("POST");
                    conexao.setDoOutput(true);
                    conexao.setRequestProperty("Authorization", "key=" + CHAVE_SERVIDOR);
                    conexao.setRequestProperty("Content-Type", "application/json");
                    OutputStream saida = conexao.getOutputStream();
                    saida.write(push.toString().getBytes("UTF-8"));
                    saida.close();
                    Log.v("PUSH", "Resposta do envio: " + conexao.getResponseCode());
                    conexao.disconnect();
                } catch (Exception e) {
                    Log.e("PUSH", e.toString());
                }
            }
        }).start();
    }
}
