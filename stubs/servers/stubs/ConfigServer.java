/*
 * Stand-in for the app-config server (HTTPS config-api.example, GET /v1/app/config/<serial>). It
 * answers {"config":{"changeMode":"<mode>"}} from the mode kept for that device serial, and
 * {"config":null} for a serial it has no mode for.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServer extends WebServer {

    private static final String PATH = "/v1/app/config/";
    private final Map<String, String> modes = new ConcurrentHashMap<>();

    public ConfigServer() throws Exception {
        super("config-api.example", 443, true);
    }

    /** Keeps the app mode that the device with this serial is to run in. */
    public void setMode(String serial, String mode) {
        modes.put(serial, mode);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PATH)) {
            reply(exchange, 404, "{}");
            return;
        }
        String mode = modes.get(path.substring(PATH.length()));
        try {
            JSONObject answer = new JSONObject();
            answer.put("config", mode == null ? JSONObject.NULL : new JSONObject().put("changeMode", mode));
            reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }
}
