/*
 * Stand-in for the site that the app's internet check opens (HTTP www.google.com, port 80): it
 * answers every request with 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class InternetCheck extends WebServer {

    public InternetCheck() throws Exception {
        super("www.google.com", 80, false);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "{}");
    }
}
