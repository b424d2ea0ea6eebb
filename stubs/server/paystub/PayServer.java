package paystub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Replacement for the three servers the kit calls (VIP server, time server, price server), on
 * the JDK's HTTP server. Products and sign keys come from stubs/server/products.json; orders
 * live in memory and stay unpaid, as nothing here reports a payment.
 * Run: PayServer PORT
 */
public class PayServer {
    /**
     * A relative path, resolved against the working directory, so start needs to run from the
     * project root.
     */
    private static final String DATA_FILE = "stubs/server/products.json";
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    /**
     * Kept in insertion order and never trimmed, so the last match in a scan is the newest order.
     */
    private final List<Order> orders = new ArrayList<>();

    static class Order {
        String oid;
        Map<String, String> query;
        boolean onceOff;
        /**
         * 0 is unpaid and 1 is paid, the values OrderInfo describes; time is in Unix seconds at
         * signing.
         */
        int status;
        long time;
    }

    PayServer(JsonObject data) {
        this.data = data;
    }

    public static HttpServer start(int port) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE))) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        PayServer payServer = new PayServer(data);
        // Port 0 lets the system pick a free port, which callers read back from getAddress, as
        // Host does.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", payServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("PayServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The query is parsed outside the lock; only building the answer needs it.
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, Object> body;
        synchronized (this) {
            body = answer(exchange.getRequestURI().getPath(), query);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> query) {
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            // The root path acts as the time server; str_time uses the server's default time zone.
            case "/":
                Map<String, Object> time = new HashMap<>();
                time.put("unix_time", now);
                time.put("str_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000)));
                return ok(time);
            case "/v1/price/list":
                // A missing package parameter becomes "", which no package key matches, so it is
                // refused.
                return data.getAsJsonObject("packages").has(query.getOrDefault("package", ""))
                        ? ok(data.getAsJsonObject("packages").get(query.get("package")))
                        : refuse("unknown package");
            case "/v1/wechat/sign":
                return sign(query, "price_id", false, true);
            case "/v1/alipay/sign":
                return sign(query, "price_id", false, false);
            case "/v2/oneoff/wechat/sign":
                return sign(query, "project_id", true, true);
            case "/v2/oneoff/alipay/sign":
                return sign(query, "project_id", true, false);
            case "/v1/user/order/result":
                for (Order order : orders) {
                    if (order.oid.equals(query.get("oid"))) {
                        return ok(orderInfo(order));
                    }
                }
                return refuse("unknown oid");
            case "/v2/oneoff/find":
                // Keeps the last match, which is the newest once-off order for this openid,
                // package and project_id. onceOff is tested first, so orders signed by price id,
                // whose query lacks project_id, are never read for it.
                Order newest = null;
                for (Order order : orders) {
                    if (order.onceOff && sameUser(order, query) && order.query.get("project_id").equals(query.get("project_id"))) {
                        newest = order;
                    }
                }
                return newest == null ? refuse("no such order") : ok(orderInfo(newest));
            case "/v2/vip/info":
                return vipInfo(query, now);
            default:
                return refuse("unknown path " + path);
        }
    }

    private Map<String, Object> sign(Map<String, String> query, String idKey, boolean onceOff, boolean wechat) {
        // Fields are checked in this order, and the first empty or missing one is named in the
        // refusal.
        for (String key : new String[]{"openid", "platform", "package", idKey, "subject"}) {
            if (query.getOrDefault(key, "").isEmpty()) {
                return refuse("missing " + key);
            }
        }
        // An unknown product is refused before any order is recorded.
        JsonObject product = product(query.get("package"), query.get(idKey));
        if (product == null) {
            return refuse("unknown " + idKey);
        }
        Order order = new Order();
        order.oid = UUID.randomUUID().toString().replace("-", "");
        order.query = query;
        order.onceOff = onceOff;
        order.time = System.currentTimeMillis() / 1000;
        orders.add(order);

        Map<String, Object> result = ok(null);
        result.put("oid", order.oid);
        // The TreeMap keeps the names sorted, as signing needs; sign is computed before it is
        // added, so it never covers itself.
        Map<String, String> fields = new TreeMap<>();
        if (wechat) {
            JsonObject wx = data.getAsJsonObject("wechat");
            fields.put("appid", wx.get("appid").getAsString());
            fields.put("partnerid", wx.get("partnerid").getAsString());
            fields.put("prepayid", "wx" + order.oid);
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            fields.put("timestamp", String.valueOf(order.time));
            fields.put("sign", sign(fields, wx.get("key").getAsString()));
            result.put("data", fields);
        } else {
            JsonObject ali = data.getAsJsonObject("alipay");
            fields.put("app_id", ali.get("app_id").getAsString());
            // The Alipay result is one order string with the fields in name order, sign included,
            // and each value URL-encoded.
            fields.put("out_trade_no", order.oid);
            fields.put("total_amount", product.get("price").getAsString());
            fields.put("subject", query.get("subject"));
            fields.put("sign", sign(fields, ali.get("key").getAsString()));
            StringBuilder orderString = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                orderString.append(orderString.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
            result.put("data", orderString.toString());
        }
        return result;
    }

    private Map<String, Object> vipInfo(Map<String, String> query, long now) {
        int times = 0;
        long start = 0;
        long end = 0;
        // Counts paid, non-once-off orders of this user in order. A run restarts when an order
        // comes after the current end. For example, with 30-day products, an order at day 0 and
        // one at day 10 give start 0 and end day 60. A second order at day 40 instead gives start
        // 40 and end day 70.
        for (Order order : orders) {
            if (order.status == 1 && !order.onceOff && sameUser(order, query)) {
                JsonObject product = product(order.query.get("package"), order.query.get("price_id"));
                long days = product == null ? 0 : product.get("days").getAsLong();
                start = times++ == 0 || end < order.time ? order.time : start;
                end = Math.max(end, order.time) + days * 24 * 60 * 60;
            }
        }
        // days comes from the price_id in this request, not from the orders counted above.
        JsonObject product = product(query.get("package"), query.get("price_id"));
        Map<String, Object> vip = new HashMap<>();
        // With no paid orders, end stays 0, so vip is 0 and both dates are "".
        vip.put("vip", end > now ? 1 : 0);
        vip.put("vip_start", times == 0 ? "" : date(start));
        vip.put("vip_end", times == 0 ? "" : date(end));
        vip.put("vip_times", times);
        vip.put("server_time", now);
        vip.put("days", product == null ? 0 : product.get("days").getAsInt());
        return ok(vip);
    }

    private JsonObject product(String packageName, String id) {
        // Ids are compared as strings within the named package; a missing package or id gives
        // null.
        if (packageName == null || id == null || !data.getAsJsonObject("packages").has(packageName)) {
            return null;
        }
        for (var element : data.getAsJsonObject("packages").getAsJsonArray(packageName)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean sameUser(Order order, Map<String, String> query) {
        // The order side is never null, because sign required both fields; a missing request value
        // just makes equals false.
        return order.query.get("openid").equals(query.get("openid"))
                && order.query.get("package").equals(query.get("package"));
    }

    private static Map<String, Object> orderInfo(Order order) {
        Map<String, Object> info = new HashMap<>();
        info.put("oid", order.oid);
        info.put("status", order.status);
        return info;
    }

    /** WeChat's scheme: the fields sorted by name as k=v joined by &amp;, then &amp;key=KEY, MD5 in upper case. */
    private static String sign(Map<String, String> sortedFields, String key) {
        // For example, fields a=1 and b=2 with key K give "a=1&b=2&key=K"; its MD5 is printed as
        // 32 upper-case hex digits, leading zeros kept.
        StringBuilder text = new StringBuilder();
        sortedFields.forEach((name, value) -> text.append(name).append('=').append(value).append('&'));
        text.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            // The checked exception from getInstance is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String date(long unixTime) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(unixTime * 1000));
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("msg", "ok");
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> refuse(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 1);
        result.put("msg", msg);
        // Refusals also carry an empty oid.
        result.put("oid", "");
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                // eq > 0 drops pairs without '=' or with an empty name; a repeated name keeps its
                // last value.
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
