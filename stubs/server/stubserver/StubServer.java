/*
 * Stand-in for the app's server (R.string.domain + /tools/submit_ajax.ashx?action=...), which
 * can't be had here: a small HTTP server with real state (sessions from sessions.txt, orders,
 * balances, learnt time) answering JSON {"msg":..,"msgbox":..}. It logs each request and answer
 * on one line. Tests start it, and so does the launcher.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class StubServer {
    private static final String SIGN_KEY = "stub-server-sign-key";

    private static class Order {
        String no, username, type, prepayId;
        BigDecimal amount;
        boolean notified, paid;
    }

    private final HttpServer http;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, long[]> playtimes = new HashMap<>();
    private final List<String> actions = new ArrayList<>();
    private int seq;

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("sessions.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length == 2 && !cols[0].startsWith("#")) {
                    sessions.add(cols[0] + " " + cols[1]);
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on port, on all local addresses. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** WeChat tells the server that the order with this prepayid is paid. */
    public synchronized void markPaid(String prepayId) {
        for (Order o : orders.values()) {
            if (prepayId.equals(o.prepayId)) {
                o.notified = true;
            }
        }
    }

    public synchronized BigDecimal balance(String username) {
        return balances.getOrDefault(username, BigDecimal.ZERO);
    }

    /** {learntime, playHeadTime} stored for the user, course and room, or null. */
    public synchronized long[] playtime(String username, int kcid, int roomID) {
        return playtimes.get(username + "/" + kcid + "/" + roomID);
    }

    /** The actions of the requests received so far, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.equals("/zxktapp/images/zxktapp_cover.jpg")) {
            try (InputStream in = StubServer.class.getResourceAsStream("zxktapp_cover.jpg")) {
                out = in.readAllBytes();
            }
            type = "image/jpeg";
            System.out.println("[stub server] GET " + path + " -> " + out.length + " bytes");
        } else if (path.equals("/tools/submit_ajax.ashx")) {
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String answer = answer(form.getOrDefault("action", ""), form);
            System.out.println("[stub server] " + form + " -> " + answer);
            out = answer.getBytes(StandardCharsets.UTF_8);
        } else {
            out = new byte[0];
            status = 404;
            System.out.println("[stub server] " + path + " -> 404");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String answer(String action, Map<String, String> form) {
        actions.add(action);
        try {
            switch (action) {
                case "app_amount_recharge":
                    return recharge(form);
                case "app_verify_recharge":
                    return verify(form);
                case "app_updateplaytime":
                    if (!loggedIn(form)) {
                        return reply(0, "登录已失效，请重新登录");
                    }
                    playtimes.put(form.get("username") + "/" + form.get("kcid") + "/" + form.get("roomID"),
                            new long[]{Long.parseLong(form.get("learntime")), Long.parseLong(form.get("playHeadTime"))});
                    return reply(1, "保存成功");
                default:
                    return reply(2, "未知操作：" + action);
            }
        } catch (RuntimeException | JSONException e) {
            return reply(2, "请求有误：" + e.getMessage());
        }
    }

    private String recharge(Map<String, String> form) throws JSONException {
        if (!loggedIn(form)) {
            return reply(0, "登录已失效，请重新登录");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(form.getOrDefault("order_amount", "").trim());
        } catch (NumberFormatException e) {
            return reply(2, "充值金额不正确");
        }
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2) {
            return reply(2, "充值金额不正确");
        }
        Order o = new Order();
        o.no = "R" + System.currentTimeMillis() + String.format("%04d", ++seq);
        o.username = form.get("username");
        o.type = form.get("type");
        o.amount = amount;
        if ("2".equals(o.type)) {
            orders.put(o.no, o);
            JSONObject biz = new JSONObject().put("out_trade_no", o.no)
                    .put("total_amount", amount.setScale(2).toPlainString()).put("subject", "账户充值");
            String unsigned = "app_id=stub&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                    + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8);
            return reply(1, unsigned + "&sign=" + sign(unsigned));
        }
        if ("1".equals(o.type)) {
            o.prepayId = "wx" + o.no;
            orders.put(o.no, o);
            Map<String, String> req = new TreeMap<>();
            req.put("appid", "YOUR_WX_APP_ID");
            req.put("partnerid", "stubpartner");
            req.put("prepayid", o.prepayId);
            req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.put("package", "Sign=WXPay");
            // The sign covers the TreeMap's toString form, keys sorted inside braces and joined by
            // ", ". WeChat Pay instead signs the sorted key=value pairs joined by "&", with
            // "&key=" and the merchant key appended.
            req.put("sign", sign(req.toString()));
            return reply(1, new JSONObject(req).toString());
        }
        return reply(2, "不支持的支付类型");
    }

    private String verify(Map<String, String> form) throws JSONException {
        Order o = null;
        if ("2".equals(form.get("type"))) {
            JSONObject data = new JSONObject(form.getOrDefault("data", "{}"));
            o = orders.get(data.optString("out_trade_no"));
            if (o != null && (!"2".equals(o.type) || o.amount.compareTo(new BigDecimal(data.optString("total_amount", "0"))) != 0)) {
                return reply(1, "订单金额不符");
            }
        } else if ("1".equals(form.get("type"))) {
            for (Order each : orders.values()) {
                if (each.prepayId != null && each.prepayId.equals(form.get("transaction"))) {
                    o = each;
                }
            }
            if (o != null && !o.notified) {
                return reply(1, "订单尚未支付");
            }
        }
        if (o == null) {
            return reply(1, "订单不存在");
        }
        if (o.paid) {
            return reply(1, "订单已处理");
        }
        o.paid = true;
        balances.put(o.username, balance(o.username).add(o.amount));
        return reply(0, "充值成功，余额" + balance(o.username).setScale(2).toPlainString() + "元");
    }

    private boolean loggedIn(Map<String, String> form) {
        return sessions.contains(form.get("username") + " " + form.get("logintime"));
    }

    private static String reply(int msg, String msgbox) {
        try {
            return new JSONObject().put("msg", msg).put("msgbox", msgbox).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This gives the uppercase hex SHA-256 of the text with SIGN_KEY appended, so only this class
     * can check it. A real Alipay app order string is signed with the merchant's RSA key, and
     * WeChat Pay uses MD5 or HMAC-SHA256, so neither would accept these signatures.
     */
    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new TreeMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
