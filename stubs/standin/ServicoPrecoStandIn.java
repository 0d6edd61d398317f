// Stand-in for the medicine price web service (mobile-aceite.tcu.gov.br, /mapa-da-saude/rest/remedios):
// not the real service. Serves the medicines in remedios.json; the app reaches it as an HTTP proxy.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServicoPrecoStandIn extends ServidorStandIn {
    private static final String CAMINHO = "/mapa-da-saude/rest/remedios";
    private final JsonArray remedios;

    private ServicoPrecoStandIn(int porta) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("standin.dados", "stubs/standin/remedios.json")))) {
            remedios = new JsonParser().parse(r).getAsJsonArray();
        }
        escutar(porta);
    }

    public static ServicoPrecoStandIn iniciar(int porta) {
        try {
            return new ServicoPrecoStandIn(porta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    void atender(HttpExchange troca) throws IOException {
        if (!troca.getRequestMethod().equals("GET") || !troca.getRequestURI().getPath().equals(CAMINHO)) {
            responder(troca, 404, "text/plain", "nao encontrado");
            return;
        }
        Map<String, String> p = new HashMap<>();
        String query = troca.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonArray saida = new JsonArray();
        try {
            if (p.containsKey("codBarraEan")) {
                for (JsonElement e : remedios) {
                    if (campo(e, "codBarraEan").equals(p.get("codBarraEan"))) {
                        saida.add(e);
                    }
                }
            } else if (p.containsKey("produto") || p.containsKey("pagina") || p.containsKey("quantidade")) {
                long pagina = Integer.parseInt(p.get("pagina"));
                long quantidade = Integer.parseInt(p.get("quantidade"));
                if (pagina < 0 || quantidade < 0) {
                    throw new NumberFormatException();
                }
                String nome = p.getOrDefault("produto", "").toLowerCase(Locale.ROOT);
                long i = 0;
                for (JsonElement e : remedios) {
                    if (campo(e, "produto").toLowerCase(Locale.ROOT).contains(nome)
                            && i++ >= pagina * quantidade && saida.size() < quantidade) {
                        saida.add(e);
                    }
                }
            } else {
                responder(troca, 400, "text/plain", "parametro esperado: codBarraEan ou produto/pagina/quantidade");
                return;
            }
        } catch (NumberFormatException e) {
            responder(troca, 400, "text/plain", "pagina e quantidade devem ser numeros");
            return;
        }
        responder(troca, 200, "application/json", saida.toString());
    }

    private static String campo(JsonElement e, String nome) {
        JsonElement v = ((JsonObject) e).get(nome);
        return v == null ? "" : v.getAsString();
    }

    public static void main(String[] args) {
        ServicoPrecoStandIn s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ServicoPrecoStandIn na porta " + s.getPorta());
    }
}
