// Stand-in for two servers that can't be had here, on 127.0.0.1:18604 (the port the app's settings name):
// - the game's update server: GET /update/... serves the sample update data in stubs/update;
// - the SDK maker's server (sign-in and billing): POST /sdk/token checks a platform login and answers an
//   account for its open id, /sdk/order makes an order (coins = amount x ratio, the account's balance, 0
//   unless a test sets it), /sdk/pay_second checks the order's verify token and deducts its coins when the
//   balance covers them.
// Run alone: mvn -q test-compile && java -cp target/test-classes stub.StubServer
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int PORT = 18604;
    private static final File DATA = new File("stubs/update");
    private static HttpServer server;
    private static final Map<String, String[]> accounts = new HashMap<>(); // open id -> userid, username, token
    private static final Map<String, Integer> balances = new HashMap<>();
    private static final Map<String, String[]> orders = new HashMap<>(); // id -> open id, coins, verify token

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + " (update data: " + DATA.getAbsolutePath() + ")");
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/update/", StubServer::serveFile);
        server.createContext("/sdk/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            synchronized (StubServer.class) {
                reply = path.endsWith("/token") ? token(form) : path.endsWith("/order") ? order(form) : paySecond(form);
            }
            send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized void setBalance(String openId, int coins) {
        balances.put(openId, coins);
    }

    public static synchronized int getBalance(String openId) {
        return balances.getOrDefault(openId, 0);
    }

    private static String token(Map<String, String> form) {
        String openId = field(form.get("pdata"), "puid");
        if (openId.isEmpty() || form.getOrDefault("ptoken", "").isEmpty()) {
            return "{\"state\":0,\"msg\":\"登录校验失败\"}";
        }
        String[] account = accounts.computeIfAbsent(openId, id -> new String[]{"" + (10000 + accounts.size()), "player" + (10000 + accounts.size()), ""});
        account[2] = UUID.randomUUID().toString();
        return "{\"state\":1,\"data\":{\"userid\":\"" + account[0] + "\",\"username\":\"" + account[1] + "\",\"token\":\"" + account[2] + "\"}}";
    }

    private static String order(Map<String, String> form) {
        String openId = field(form.get("pdata"), "openid");
        String[] account = accounts.get(openId);
        if (account == null || !account[2].equals(form.get("token"))) {
            return "{\"state\":0,\"msg\":\"请先登录\"}";
        }
        int ratio = Integer.parseInt(form.get("dradio"));
        int coins = Math.round(Float.parseFloat(form.get("dmoney")) * ratio);
        String id = "M" + (orders.size() + 1) + System.currentTimeMillis();
        String verifyToken = UUID.randomUUID().toString();
        orders.put(id, new String[]{openId, "" + coins, verifyToken});
        return "{\"state\":1,\"moid\":\"" + id + "\",\"data\":{\"balance\":" + getBalance(openId) + ",\"gcradio\":" + ratio
                + ",\"save_amt\":0,\"costGameCoins\":" + coins + ",\"productName\":\"" + form.get("dpt") + "\",\"zoneid\":\""
                + form.get("dsid") + "\",\"verifyToken\":\"" + verifyToken + "\",\"midasPayUrl\":\"http://127.0.0.1:" + PORT + "/sdk/pay_second\"}}";
    }

    private static String paySecond(Map<String, String> form) {
        String[] order = orders.get(form.get("change_id"));
        if (order == null || !order[2].equals(form.get("verifyToken"))) {
            return "{\"state\":0,\"msg\":\"订单校验失败\"}";
        }
        int coins = Integer.parseInt(order[1]);
        int balance = getBalance(order[0]);
        if (balance < coins) {
            return "{\"state\":0,\"msg\":\"余额不足\"}";
        }
        balances.put(order[0], balance - coins);
        orders.remove(form.get("change_id"));
        return "{\"state\":1}";
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/update/".length());
        File file = new File(DATA, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A string field of a flat JSON object, "" when it has none. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }
}
