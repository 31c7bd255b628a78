// Stand-in for the maker's order server behind https://pay.example/api/... (which can't be had).
// Start it with: java stubs/server/orderserver/OrderServer.java [port]   (default 8090, on 127.0.0.1)
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers POST /api/wxpay with WeChat app-pay data as JSON, and POST /api/alipay with an Alipay
 * order string, both made from the form fields user_id, content and price and signed with MD5
 * over the sorted fields and the merchant key. A request without those fields, or with a price
 * that is not a positive number, gets 400.
 */
public class OrderServer {
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String WECHAT_PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
    static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";
    static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";

    private static final AtomicLong orders = new AtomicLong();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("order server on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Starts the server on this machine; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/wxpay", exchange -> answer(exchange, true));
        server.createContext("/api/alipay", exchange -> answer(exchange, false));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, boolean wechat) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userId = form.get("user_id");
        String content = form.get("content");
        BigDecimal price;
        try {
            price = new BigDecimal(form.get("price"));
        } catch (RuntimeException e) {
            price = BigDecimal.ZERO;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || userId == null || userId.isEmpty()
                || content == null || price.signum() <= 0) {
            send(exchange, 400, "bad order request");
            return;
        }
        String orderNo = System.currentTimeMillis() + "" + orders.incrementAndGet();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> fields = new TreeMap<>();
        if (wechat) {
            fields.put("appid", WECHAT_APP_ID);
            fields.put("partnerid", WECHAT_PARTNER_ID);
            // The prepay id is built here from the local order number, whereas WeChat Pay gives
            // out real prepay ids only from its own unified-order call, so the WeChat app will not
            // accept one made this way.
            fields.put("prepayid", "wx" + orderNo);
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", nonce());
            fields.put("timestamp", timestamp);
            fields.put("sign", sign(fields));
            StringBuilder json = new StringBuilder("{");
            fields.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":\"").append(v).append('"'));
            send(exchange, 200, json.append('}').toString());
        } else {
            fields.put("app_id", ALIPAY_APP_ID);
            fields.put("biz_content", "{\"out_trade_no\":\"" + orderNo + "\",\"total_amount\":\"" + price.setScale(2, RoundingMode.HALF_UP)
                    + "\",\"subject\":\"" + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"passback_params\":\""
                    + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}");
            fields.put("charset", "utf-8");
            fields.put("method", "alipay.trade.app.pay");
            // Alipay's open platform signs alipay.trade.app.pay with RSA or RSA2 keys, not MD5
            // with a shared key, so Alipay will reject an order string signed here.
            fields.put("sign_type", "MD5");
            fields.put("timestamp", timestamp);
            fields.put("version", "1.0");
            fields.put("sign", sign(fields));
            StringBuilder order = new StringBuilder();
            fields.forEach((k, v) -> order.append(order.length() > 0 ? "&" : "").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            send(exchange, 200, order.toString());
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

    private static String nonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    /** MD5 of "k1=v1&k2=v2...&key=MERCHANT_KEY" over the sorted fields, upper case. */
    static String sign(Map<String, String> sortedFields) {
        StringBuilder text = new StringBuilder();
        sortedFields.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        text.append("key=").append(MERCHANT_KEY);
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
