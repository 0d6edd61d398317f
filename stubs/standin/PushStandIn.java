// Stand-in for the push service's HTTP send API (FCM legacy POST /fcm/send): not the real service.
// Records each message it receives so tests can read them back.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PushStandIn extends ServidorStandIn {
    private final List<JsonObject> mensagens = new ArrayList<>();

    private PushStandIn(int porta) throws IOException {
        escutar(porta);
    }

    public static PushStandIn iniciar(int porta) {
        try {
            return new PushStandIn(porta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<JsonObject> getMensagens() {
        synchronized (mensagens) {
            return new ArrayList<>(mensagens);
        }
    }

    @Override
    void atender(HttpExchange troca) throws IOException {
        // No Authorization header is checked here, whereas the FCM legacy endpoint answers 401
        // without a valid server key.
        if (!troca.getRequestMethod().equals("POST") || !troca.getRequestURI().getPath().equals("/fcm/send")) {
            responder(troca, 404, "text/plain", "nao encontrado");
            return;
        }
        JsonElement corpo;
        try {
            corpo = new JsonParser().parse(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            corpo = null;
        }
        if (corpo == null || !corpo.isJsonObject()) {
            responder(troca, 400, "text/plain", "corpo nao e JSON");
            return;
        }
        int id;
        synchronized (mensagens) {
            mensagens.add(corpo.getAsJsonObject());
            id = mensagens.size();
        }
        // The reply carries only message_id, while FCM answers sends to registration tokens with
        // multicast_id, success, failure and per-token results.
        responder(troca, 200, "application/json", "{\"message_id\":" + id + "}");
    }

    public static void main(String[] args) {
        PushStandIn s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("PushStandIn na porta " + s.getPorta());
    }
}
