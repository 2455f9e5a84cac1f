// A plain stand-in for the trading platform's manager (MT4/MT5), used by runs and tests; not the real thing.
// It consumes the MT4_* / MT5_* request queues (also those with a server name appended; ActiveMQ only) and
// answers each request on the callback queue the program listens on, with
// {"code":..,"msg":..,"data":{the request, with the fields the callback handler reads filled in}}.
// It knows only what it has seen since it started: the accounts it created (and their master passwords)
// and the positions it opened.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ManagerStandIn {

    private enum Kind { CREATE, UPDATE, PASSWORD_VERIFY, TRADE, TRADES_VERIFY, DELETE, CLOSE_ALL, IMPORT, LEVERAGE, GROUP, SYMBOL, MAIL }

    /** What a request queue asks for, where its answer goes, and the route type used when the request has none. */
    private static final class Route {
        final Kind kind;
        final String callbackQueue;
        final String routeType;

        Route(Kind kind, String callbackQueue, String routeType) {
            this.kind = kind;
            this.callbackQueue = callbackQueue;
            this.routeType = routeType;
        }
    }

    /** Request queue name without the MT4_/MT5_ prefix (and without a server suffix) -> route. */
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("USER_RECORD_CREATE", new Route(Kind.CREATE, "USER_RECORD_CREATE_CALLBACK", "USER_RECORD_CREATE"));
        ROUTES.put("DEMO_USER_RECORD_CREATE", new Route(Kind.CREATE, "DEMO_USER_RECORD_CREATE_CALLBACK", "DEMO_USER_RECORD_CREATE"));
        ROUTES.put("USER_RECORD_UPDATE", new Route(Kind.UPDATE, "USER_RECORD_UPDATE_CALLBACK", "USER_RECORD_UPDATE"));
        ROUTES.put("DEMO_USER_RECORD_UPDATE", new Route(Kind.UPDATE, "DEMO_USER_RECORD_UPDATE_CALLBACK", "DEMO_USER_RECORD_UPDATE"));
        ROUTES.put("USER_RECORD_PASSWORD_UPDATE", new Route(Kind.UPDATE, "USER_RECORD_PASSWORD_UPDATE_CALLBACK", null));
        ROUTES.put("USER_PASSWORD_VERIFY", new Route(Kind.PASSWORD_VERIFY, "USER_PASSWORD_VERIFY_CALLBACK", "USER_PASSWORD_VERIFY_CALLBACK"));
        ROUTES.put("TRADE_TRANS_INFO", new Route(Kind.TRADE, "TRADE_TRANS_INFO_CALLBACK", "TRADE_TRANS_INFO"));
        ROUTES.put("TRADE_TRANS_GIVE_INFO", new Route(Kind.TRADE, "TRADE_TRANS_INFO_CALLBACK", "TRADE_TRANS_ACTIVITY_GIVE_INFO"));
        ROUTES.put("DEMO_TRADE_TRANS_INFO", new Route(Kind.TRADE, "DEMO_TRADE_TRANS_INFO_CALLBACK", "DEMO_TRADE_TRANS_INFO"));
        ROUTES.put("USER_TRADES_VERIFY", new Route(Kind.TRADES_VERIFY, "USER_TRADES_VERIFY_CALLBACK", "USER_TRADES_VERIFY_CALLBACK"));
        ROUTES.put("USER_RECORD_DELETE_INFO", new Route(Kind.DELETE, "USER_RECORD_DELETE_INFO_CALLBACK", "USER_RECORD_DELETE_INFO_CALLBACK"));
        ROUTES.put("CLOSE_USER_TRADES", new Route(Kind.CLOSE_ALL, "CLOSE_USER_TRADES_CALLBACK", "CLOSE_USER_TRADES"));
        ROUTES.put("IMPORT_TRSDE", new Route(Kind.IMPORT, "IMPORT_TRSDE_CALLBACK", "IMPORT_TRSDE"));
        ROUTES.put("DEMO_IMPORT_TRSDE", new Route(Kind.IMPORT, "DEMO_IMPORT_TRSDE_CALLBACK", "DEMO_IMPORT_TRSDE"));
        ROUTES.put("USER_LEVERAGES_INFO", new Route(Kind.LEVERAGE, "USER_LEVERAGE_INFO_CALLBACK", "USER_LEVERAGE_RISK_RULE_INFO"));
        ROUTES.put("USER_LEVERAGE_INFO", new Route(Kind.LEVERAGE, "USER_LEVERAGE_INFO_CALLBACK", "USER_LEVERAGE_RISK_RULE_INFO"));
        ROUTES.put("GROUP_LEVERAGE", new Route(Kind.GROUP, "GROUP_LEVERAGE_CALLBACK", "GROUP_LEVERAGE"));
        ROUTES.put("EMAIL_SEND", new Route(Kind.MAIL, "EMAIL_SEND_CALLBACK", "EMAIL_SEND"));
        ROUTES.put("SYMBOL_LEVERAGE", new Route(Kind.SYMBOL, "SYMBOL_LEVERAGE_CALLBACK", "SYMBOL_LEVERAGE"));
        ROUTES.put("SYMBOL_GTC_PENDING", new Route(Kind.SYMBOL, "SYMBOL_GTC_PENDING_CALLBACK", "SYMBOL_GTC_PENDING"));
        ROUTES.put("UPDATE_SYMBOL", new Route(Kind.SYMBOL, "UPDATE_SYMBOL_CALLBACK", "SYMBOL_UPDATE"));
        ROUTES.put("DEMO_UPDATE_SYMBOL", new Route(Kind.SYMBOL, "DEMO_UPDATE_SYMBOL_CALLBACK", "DEMO_SYMBOL_UPDATE"));
        ROUTES.put("UPDATE_SYMBOL_TRADER_DATE_INFO", new Route(Kind.SYMBOL, "UPDATE_SYMBOL_TRADER_DATE_INFO_CALLBACK", "SYMBOL_TRADER_DATE"));
        ROUTES.put("UPDATE_SYMBOL_QUOTE_DATE_INFO", new Route(Kind.SYMBOL, "UPDATE_SYMBOL_QUOTE_DATE_INFO_CALLBACK", "SYMBOL_QUOTE_DATE"));
    }

    private static final String REQUEST_SELECTOR =
            "JMSDestination LIKE 'queue://MT4\\_%' ESCAPE '\\' OR JMSDestination LIKE 'queue://MT5\\_%' ESCAPE '\\'";
    private static final String INVALID_PASSWORD = "invalid password";

    private final ConnectionFactory connectionFactory;
    private final AtomicLong nextLogin = new AtomicLong(88_000_001L);
    private final AtomicLong nextTicket = new AtomicLong(70_000_001L);
    /** "MT4:123" / "MT5_DEMO:123" -> master password of an account created here. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** "MT4:123" -> tickets of the positions opened here and not closed. */
    private final Map<String, Set<Long>> openPositions = new ConcurrentHashMap<>();

    private Connection connection;
    private Session session;
    private MessageProducer producer;

    public ManagerStandIn(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public synchronized void start() throws JMSException {
        connection = connectionFactory.createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(null);
        // One consumer on every queue ("*"), taking only the messages sent to MT4_* / MT5_* queues, so that
        // queues with a server name appended and queues created later by delayed sends are served too.
        session.createConsumer(session.createQueue("*"), REQUEST_SELECTOR).setMessageListener(this::onRequest);
        connection.start();
    }

    public synchronized void close() throws JMSException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** The route of a request queue: MT4_/MT5_ prefix, then the longest known name the rest starts with. */
    private static Map.Entry<String, Route> route(String queue) {
        if (queue == null || queue.length() < 4 || !(queue.startsWith("MT4_") || queue.startsWith("MT5_"))) {
            return null;
        }
        String rest = queue.substring(4);
        Map.Entry<String, Route> best = null;
        for (Map.Entry<String, Route> entry : ROUTES.entrySet()) {
            if (rest.startsWith(entry.getKey()) && (best == null || entry.getKey().length() > best.getKey().length())) {
                best = entry;
            }
        }
        return best;
    }

    private void onRequest(Message message) {
        String queue = null;
        try {
            queue = ((Queue) message.getJMSDestination()).getQueueName();
            String body = body(message);
            Map.Entry<String, Route> route = route(queue);
            System.out.println("<- " + queue + " " + body);
            if (route == null || body == null) {
                return;
            }
            Object request = JSON.parse(body);
            if (request instanceof String) {
                request = JSON.parse((String) request);
            }
            if (request instanceof JSONArray) {
                for (Object one : (JSONArray) request) {
                    if (one instanceof JSONObject) {
                        answer(queue, route, (JSONObject) one);
                    }
                }
            } else if (request instanceof JSONObject) {
                answer(queue, route, (JSONObject) request);
            }
        } catch (Exception e) {
            System.out.println("cannot answer a request on " + queue + ": " + e);
        }
    }

    private static String body(Message message) throws JMSException {
        if (message instanceof TextMessage) {
            return ((TextMessage) message).getText();
        }
        if (message instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage) message;
            byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
            bytesMessage.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    private void answer(String queue, Map.Entry<String, Route> route, JSONObject request) throws JMSException {
        Route r = route.getValue();
        String platform = queue.substring(0, 3);
        String server = route.getKey().startsWith("DEMO_") ? platform + "_DEMO" : platform;
        JSONObject data = new JSONObject(new LinkedHashMap<>(request));
        if (isEmpty(data.getString("routeType"))) {
            data.put("routeType", r.routeType);
        }
        int code = 200;
        String msg = serve(r.kind, server, data);
        if (msg == null) {
            msg = "success";
        } else if (INVALID_PASSWORD.equals(msg)) {
            // the codes on which the password-verify handler rejects the request
            code = "MT4".equals(platform) ? -65 : -3006;
        } else {
            code = 500;
        }
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        String text = reply.toJSONString();
        producer.send(session.createQueue(r.callbackQueue), session.createTextMessage(text));
        System.out.println("-> " + r.callbackQueue + " " + text);
    }

    /** Fills in data for the request; returns null when served, else why not. */
    private String serve(Kind kind, String server, JSONObject data) {
        long login = number(data, "login");
        switch (kind) {
            case CREATE:
                if (isEmpty(data.getString("group"))) {
                    return "no group";
                }
                if (login <= 0) {
                    do {
                        login = nextLogin.getAndIncrement();
                    } while (passwords.containsKey(server + ":" + login));
                    data.put("login", login);
                }
                if (!isEmpty(data.getString("masterPass"))) {
                    passwords.put(server + ":" + login, data.getString("masterPass"));
                }
                return null;
            case UPDATE:
            case CLOSE_ALL:
                if (login <= 0) {
                    return "no login";
                }
                if (kind == Kind.CLOSE_ALL) {
                    openPositions.remove(server + ":" + login);
                }
                return null;
            case PASSWORD_VERIFY:
                if (login <= 0) {
                    return "no login";
                }
                String given = data.getString("masterPass");
                String known = passwords.get(server + ":" + login);
                if (isEmpty(given) || (known != null && !known.equals(given))) {
                    return INVALID_PASSWORD;
                }
                return null;
            case TRADE:
                if (login <= 0) {
                    return "no login";
                }
                if (data.getBigDecimal("amount") == null || data.getBigDecimal("amount").signum() == 0) {
                    return "no amount";
                }
                data.put("order", nextTicket.getAndIncrement());
                return null;
            case TRADES_VERIFY:
                if (login <= 0) {
                    return "no login";
                }
                Set<Long> open = openPositions.get(server + ":" + login);
                data.put("total", open == null ? 0 : open.size());
                return null;
            case DELETE:
                Collection<Long> logins = logins(data);
                if (logins.isEmpty()) {
                    return "no logins";
                }
                for (Long one : logins) {
                    passwords.remove(server + ":" + one);
                    openPositions.remove(server + ":" + one);
                }
                return null;
            case IMPORT:
                return serveImport(server, login, data);
            case MAIL:
                return logins(data).isEmpty() ? "no logins" : isEmpty(data.getString("serial")) ? "no serial" : null;
            case LEVERAGE:
                if (logins(data).isEmpty()) {
                    return "no login";
                }
                if (number(data, "leverage") <= 0) {
                    return "no leverage";
                }
                return null;
            case GROUP:
                if (isEmpty(data.getString("group"))) {
                    return "no group";
                }
                return isEmpty(data.getString("serial")) ? "no serial" : null;
            case SYMBOL:
                if (isEmpty(data.getString("symbol"))) {
                    return "no symbol";
                }
                return isEmpty(data.getString("serial")) ? "no serial" : null;
            default:
                return "unknown request";
        }
    }

    /** A close (route type ending in _CLOSE) closes the position it names; anything else opens a new ticket. */
    private String serveImport(String server, long login, JSONObject data) {
        if (login <= 0) {
            return "no login";
        }
        Set<Long> open = openPositions.computeIfAbsent(server + ":" + login, k -> ConcurrentHashMap.newKeySet());
        if (data.getString("routeType").endsWith("_CLOSE")) {
            long ticket = number(data, "order") > 0 ? number(data, "order") : number(data, "newOrder");
            if (ticket <= 0) {
                return "no order";
            }
            open.remove(ticket);
            data.put("newOrder", ticket);
            return null;
        }
        long ticket = nextTicket.getAndIncrement();
        data.put("newOrder", ticket);
        if (number(data, "closeTime") <= 0) {
            open.add(ticket);
        }
        return null;
    }

    private static Collection<Long> logins(JSONObject data) {
        Set<Long> logins = new HashSet<>();
        JSONArray array = data.getJSONArray("logins");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Long one = array.getLong(i);
                if (one != null && one > 0) {
                    logins.add(one);
                }
            }
        }
        if (number(data, "login") > 0) {
            logins.add(number(data, "login"));
        }
        return logins;
    }

    private static long number(JSONObject data, String key) {
        try {
            Long value = data.getLong(key);
            return value == null ? 0 : value;
        } catch (RuntimeException e) {
            return data.get(key) == null ? 0 : 1;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "tcp://127.0.0.1:61616";
        ManagerStandIn standIn = new ManagerStandIn(new ActiveMQConnectionFactory(url));
        standIn.start();
        System.out.println("manager stand-in on " + url);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIn.close();
            } catch (JMSException ignored) {
                // exiting anyway
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
