/*
 * STAND-IN for the remote HTTP systems the library posts to: the receiver of result callbacks
 * (basic auth), the target of data sync and any REST service. Not those systems: it checks the
 * credentials when started with a user, prints each request (HTTP method, path, Content-Type, the
 * "method" and "session" query parameters, the body) and answers a ServiceResponse built from it: the
 * configured return code ("0" unless told) with the request as data. A wrong password gets 401.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.HttpStandIn
 *        [-Dhttp.port=8089] [-Dhttp.user=... -Dhttp.pass=...] [-Dhttp.returncode=0]
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class HttpStandIn {
    private final HttpServer server;
    private final String authorization;
    private final String returncode;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    public HttpStandIn(int port, String user, String pass, String returncode) throws IOException {
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        this.returncode = returncode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("HttpStandIn: refused " + exchange.getRequestURI() + " (credentials)");
            reply(exchange, 401, "unauthorized");
            return;
        }
        JSONObject request = new JSONObject(true);
        request.put("httpMethod", exchange.getRequestMethod());
        request.put("path", exchange.getRequestURI().getPath());
        request.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length > 1 ? nameValue[1] : "";
            // values may arrive encoded more than once
            while (value.startsWith("%")) {
                value = URLDecoder.decode(value, "UTF-8");
            }
            request.put(nameValue[0], value);
        }
        request.put("body", body.startsWith("{") || body.startsWith("[") ? JSON.parse(body) : body);
        received.add(request);
        System.out.println("HttpStandIn: received " + request.toJSONString());

        JSONObject response = new JSONObject(true);
        response.put("returncode", returncode);
        response.put("data", request);
        reply(exchange, 200, response.toJSONString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The requests taken so far, oldest first. */
    public List<JSONObject> received() {
        return received;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(Integer.parseInt(System.getProperty("http.port", "8089")),
                System.getProperty("http.user"), System.getProperty("http.pass"),
                System.getProperty("http.returncode", "0"));
        System.out.println("HTTP stand-in listening on " + standIn.url());
    }
}
