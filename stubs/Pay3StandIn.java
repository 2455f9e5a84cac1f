// A plain stand-in for the PAY3 payment gateway, used by runs and tests; not the real thing.
// On 127.0.0.1:<port> it issues access tokens and answers order queries for the orders it holds:
//   GET  /pay3/token                         headers api-secret, client-id -> {"accessToken":..,"tokenType":"Bearer","expiresIn":600}
//   GET  /pay3/orders/{requestId}?clientId=  header access-token (one it issued, for that client id)
//                                            -> {"data":[{"requestId":..,"clientId":..,"orderStatus":..,"receivedAmount":..}]}
//   POST /pay3/orders/{requestId}            body {"orderStatus":..,"receivedAmount":..}: holds an order (for command-line runs)
// A missing or unknown token is refused (401), a token of another client id too (403), an unknown order is 404.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps held orders and issued tokens in two concurrent maps that the JDK HttpServer handlers and
 * putOrder share. start binds the server and stop releases it, and getPort gives the bound port
 * only while the server runs, otherwise the constructor's port. A token's expiry is checked only
 * when an order is read, and the POST route needs no token. A read returns a copy of the held
 * order with the queried clientId added, so the stored order itself never gains that field.
 */
public class Pay3StandIn {

    public static final String TOKEN_URL = "/pay3/token";
    public static final String ORDERS_PATH = "/pay3/orders/";
    /** The query URL as the channel property holds it: requestId first, clientId second. */
    public static final String QUERY_ORDER_URL = ORDERS_PATH + "%s?clientId=%s";
    private static final long TOKEN_SECONDS = 600;

    private static final class Token {
        final String clientId;
        final long expiresAt;

        Token(String clientId, long expiresAt) {
            this.clientId = clientId;
            this.expiresAt = expiresAt;
        }
    }

    private final int port;
    private final String apiSecret;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Accepts any non-empty api-secret. */
    public Pay3StandIn(int port) {
        this(port, null);
    }

    /** Accepts only the given api-secret (any non-empty one when null). */
    public Pay3StandIn(int port, String apiSecret) {
        this.port = port;
        this.apiSecret = apiSecret;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(TOKEN_URL, this::token);
        server.createContext(ORDERS_PATH, this::order);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port listened on (the chosen one when constructed with 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** The baseUrl of the channel property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Holds an order with no amount received (the validation wants one for COMPLETED). */
    public void putOrder(String orderId, String status) {
        putOrder(orderId, status, null);
    }

    public void putOrder(String orderId, String status, BigDecimal receivedAmount) {
        JSONObject order = new JSONObject(new LinkedHashMap<>());
        order.put("requestId", orderId);
        order.put("orderStatus", status);
        if (receivedAmount != null) {
            order.put("receivedAmount", receivedAmount.toPlainString());
        }
        orders.put(orderId, order);
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error(405, "method not allowed"));
            return;
        }
        String secret = exchange.getRequestHeaders().getFirst("api-secret");
        String clientId = exchange.getRequestHeaders().getFirst("client-id");
        if (isEmpty(secret) || isEmpty(clientId) || (apiSecret != null && !apiSecret.equals(secret))) {
            reply(exchange, 401, error(401, "invalid api-secret or client-id"));
            return;
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, new Token(clientId, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("accessToken", accessToken);
        body.put("tokenType", "Bearer");
        body.put("expiresIn", TOKEN_SECONDS);
        reply(exchange, 200, body);
    }

    private void order(HttpExchange exchange) throws IOException {
        String requestId = decode(exchange.getRequestURI().getRawPath().substring(ORDERS_PATH.length()));
        if (isEmpty(requestId)) {
            reply(exchange, 404, error(404, "order not found"));
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject body = JSON.parseObject(read(exchange.getRequestBody()));
            if (body == null || isEmpty(body.getString("orderStatus"))) {
                reply(exchange, 400, error(400, "orderStatus is required"));
                return;
            }
            putOrder(requestId, body.getString("orderStatus"), body.getBigDecimal("receivedAmount"));
            reply(exchange, 200, orders.get(requestId));
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error(405, "method not allowed"));
            return;
        }
        Token token = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("access-token")));
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            reply(exchange, 401, error(401, "invalid access token"));
            return;
        }
        String clientId = query(exchange.getRequestURI().getRawQuery(), "clientId");
        if (!token.clientId.equals(clientId)) {
            reply(exchange, 403, error(403, "token not issued to this client id"));
            return;
        }
        JSONObject order = orders.get(requestId);
        if (order == null) {
            JSONObject body = error(404, "order not found");
            body.put("data", new JSONArray());
            reply(exchange, 404, body);
            return;
        }
        JSONObject found = new JSONObject(new LinkedHashMap<>(order));
        found.put("clientId", clientId);
        JSONArray data = new JSONArray();
        data.add(found);
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("data", data);
        reply(exchange, 200, body);
    }

    private static JSONObject error(int code, String message) {
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("code", code);
        body.put("message", message);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + body.toJSONString());
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(decode(pair.substring(0, eq)))) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static void main(String[] args) throws Exception {
        Pay3StandIn standIn = new Pay3StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                args.length > 1 ? args[1] : null);
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("PAY3 stand-in on " + standIn.getBaseUrl());
    }
}
