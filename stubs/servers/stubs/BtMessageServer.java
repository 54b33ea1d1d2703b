/*
 * Stand-in for the Bluetooth-message server (HTTPS btgateway.telemetry.example,
 * POST /v1/bluetooth/message) that takes the health, onboarding and trip-end messages. It keeps
 * each posted JSON object {data, identifier} and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BtMessageServer extends WebServer {

    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    public BtMessageServer() throws Exception {
        super("btgateway.telemetry.example", 443, true);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/v1/bluetooth/message".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "{}");
            return;
        }
        try {
            messages.add(new JSONObject(body(exchange)));
            reply(exchange, 200, "{\"status\":\"ok\"}");
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    /** Waits up to timeoutMs for a posted message whose data contains text. */
    public JSONObject await(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (JSONObject message : messages) {
                if (message.optString("data").contains(text)) {
                    return message;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public List<JSONObject> messages() {
        return messages;
    }
}
