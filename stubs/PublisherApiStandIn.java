/*
 * Stand-in for the publisher's web API, a sign-in and subscription service that can't be had here and is not
 * rebuilt: a small HTTP server on this machine answering the two endpoints that TWLoginHelper calls.
 * - POST Session/SessionService.svc/json/Validate_Subscription answers unpaid, always: it keeps no accounts and
 *   reads no key; "E7" for an email/password request, "E21" for a GOOGLE one.
 * - GET SendPassword.xhtml answers an error Status for a missing, empty or malformed email; otherwise it prints
 *   the reminder that it would mail and answers an empty Status.
 * It prints each request it receives (the password masked).
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=stubs.PublisherApiStandIn -Dexec.classpathScope=test
 * (the port is its argument, by default the one of the api_url setting).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PublisherApiStandIn {

    private final HttpServer server;

    public PublisherApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Session/SessionService.svc/json/Validate_Subscription", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("stand-in received POST Validate_Subscription "
                    + body.replaceAll("(\"Password\":)\"[^\"]*\"", "$1\"***\""));
            try {
                answer(exchange, "application/json", validateSubscription(new JSONObject(body)).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/SendPassword.xhtml", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("stand-in received GET SendPassword.xhtml?" + query);
            String email = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("email=")) email = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
            answer(exchange, "text/xml", sendPassword(email));
        });
        server.start();
    }

    /** Answers unpaid: no subscription is valid here */
    protected JSONObject validateSubscription(JSONObject request) throws JSONException {
        String code = "GOOGLE".equals(request.optString("SubscriptionType")) ? "E21" : "E7";
        return new JSONObject().put("Status", "error").put("StatusMessage", code);
    }

    protected String sendPassword(String email) {
        String status = "";
        String message = "";
        if (email == null || email.isEmpty()) {
            status = "error";
            message = "Please enter the email address of your subscription.";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            status = "error";
            message = "This is not an email address.";
        } else {
            System.out.println("stand-in would mail to " + email + ": the password of your subscription");
        }
        return "<Response><Status>" + status + "</Status><StatusMessage>" + message + "</StatusMessage></Response>";
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
        new PublisherApiStandIn(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
