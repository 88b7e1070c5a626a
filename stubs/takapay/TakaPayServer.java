/*
 * Stand-in for the app's TAkaPay PHP server, which cannot be had here: a small working replacement written from
 * the app's own calls, JDK only. It keeps users, banks, business packages and exchange rates in memory, moves
 * balances on withdraw and bill payment, keeps what every insert call and notice sends, and serves a placeholder
 * PNG for image paths; fail(path) makes a call answer with a server error, as the tests of error paths need.
 * Run it by hand with `java stubs/takapay/TakaPayServer.java [port]` (default 8080, the port of MAIN_URL); the
 * tests start the same class in process.
 */
package takapay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every request under the root path goes to one synchronized handler, so balances, records,
 * notices and the failing set change one call at a time. The path after the root picks the answer,
 * and a path marked by fail gets a bodiless 500 only after its form body has been read. The
 * withdraw and bill calls lower the same balances that the user list later reports, and the
 * accessors hand tests new lists of what was recorded. JSON is built by hand as an array of flat
 * objects whose values are all strings.
 */
public class TakaPayServer {
    private static final String ROOT = "/TAkaPay/";

    private final HttpServer server;
    private final Map<String, BigDecimal> balances = new LinkedHashMap<>();
    private final List<Map<String, String>> banks = new ArrayList<>();
    private final List<Map<String, String>> packages = new ArrayList<>();
    private final List<Map<String, String>> rates = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private final List<Map<String, String>> notices = new ArrayList<>();
    private final Set<String> failing = new HashSet<>();

    public TakaPayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port + ROOT;
        balances.put("01711111111", new BigDecimal("100000"));
        balances.put("01822222222", new BigDecimal("100"));
        banks.add(row("id", "1", "bankName", "Sonali Bank", "holName", "NC Money", "acNo", "1001", "ibnNo", "BD01SONA1001",
                "brunchName", "Motijheel", "counName", "Bangladesh", "img", "sonali.png"));
        banks.add(row("id", "2", "bankName", "Dutch-Bangla Bank", "holName", "NC Money", "acNo", "2002", "ibnNo", "BD02DBBL2002",
                "brunchName", "Gulshan", "counName", "Bangladesh", "img", "dbbl.png"));
        packages.add(row("id", "1", "name", "Gold", "description", "Monthly profit share", "price", "1000", "cashback", "50",
                "pricebd", "6 months", "imgUrl", base + "Buissnessactive/gold.png"));
        packages.add(row("id", "2", "name", "Silver", "description", "Starter offer", "price", "500", "cashback", "20",
                "pricebd", "3 months", "imgUrl", ""));
        rates.add(row("id", "1", "img", "sa.png", "counName", "Saudi Arabia", "exRate", "32.5", "exhar", "SAR", "currName", "Riyal"));
        rates.add(row("id", "2", "img", "ae.png", "counName", "UAE", "exRate", "33.25", "exhar", "AED", "currName", "Dirham"));
        server.createContext(ROOT, this::handle);
    }

    public static TakaPayServer start(int port) throws IOException {
        TakaPayServer stub = new TakaPayServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized BigDecimal balance(String mobNum) {
        return balances.get(mobNum);
    }

    public synchronized List<Map<String, String>> records(String path) {
        return new ArrayList<>(records.getOrDefault(path, List.of()));
    }

    public synchronized List<Map<String, String>> notices() {
        return new ArrayList<>(notices);
    }

    /** From now on answers path with a server error (HTTP 500), as a PHP script that fails would. */
    public synchronized void fail(String path) {
        failing.add(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (failing.contains(path)) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        switch (path) {
            case "accountlist/getUserDetails.php": {
                List<Map<String, String>> users = new ArrayList<>();
                balances.forEach((mobNum, balance) -> users.add(row("mobNum", mobNum, "balance", balance.toPlainString())));
                send(exchange, "application/json", json(users).getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "WithdrawAddBankList/getData.php":
                send(exchange, "application/json", json(banks).getBytes(StandardCharsets.UTF_8));
                return;
            case "Buissnessactive/getData.php":
                send(exchange, "application/json", json(packages).getBytes(StandardCharsets.UTF_8));
                return;
            case "ExchangeRate/getExchange.php":
                send(exchange, "application/json", json(rates).getBytes(StandardCharsets.UTF_8));
                return;
            case "Calculation/withdraw.php":
                text(exchange, debit(params, "Withdraw successful!"));
                return;
            case "Calculation/payBill.php":
                text(exchange, debit(params, "Bill paid successfully!"));
                return;
            case "Firebase/firebase.php":
                notices.add(params);
                System.out.println("notice: " + shown(params));
                text(exchange, "Notification sent");
                return;
            case "Withdraw/insertData.php":
            case "BankTransfer/insertData.php":
            case "Remitence/insertData.php":
            case "Paybill/addData.php":
            case "Buissnessactive/reqOffer.php":
                records.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
                System.out.println(path + ": " + shown(params));
                text(exchange, "Data inserted successfully");
                return;
            default:
                if (path.endsWith(".png")) {
                    send(exchange, "image/png", PLACEHOLDER_PNG);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
        }
    }

    // Takes amount from user_id's balance; the balance stays as it was when the user is unknown or it is short
    private String debit(Map<String, String> params, String success) {
        String userId = params.getOrDefault("user_id", "");
        BigDecimal balance = balances.get(userId);
        if (balance == null) {
            return "User not found!";
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(params.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return "Invalid amount!";
        }
        if (amount.signum() <= 0 || balance.compareTo(amount) < 0) {
            return "Insufficient balance!";
        }
        balances.put(userId, balance.subtract(amount));
        System.out.println(userId + " paid " + amount.toPlainString() + ", balance " + balances.get(userId).toPlainString());
        return success;
    }

    // What a call sent, for the console: a long value such as a Base64 image is given by its length
    private static Map<String, String> shown(Map<String, String> params) {
        Map<String, String> shown = new LinkedHashMap<>(params);
        shown.replaceAll((key, value) -> value.length() > 80 ? "(" + value.length() + " characters)" : value);
        return shown;
    }

    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String json(List<Map<String, String>> rows) {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            out.append(out.length() > 1 ? ",{" : "{");
            String sep = "";
            for (Map.Entry<String, String> field : row.entrySet()) {
                out.append(sep).append('"').append(field.getKey()).append("\":\"")
                        .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                sep = ",";
            }
            out.append('}');
        }
        return out.append(']').toString();
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A 16 x 16 solid grey PNG, the one image every logo, flag and package picture gets here
    private static final byte[] PLACEHOLDER_PNG = solidPng(16, 0x808080);

    private static byte[] solidPng(int side, int rgb) {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("TAkaPay stand-in listening on http://127.0.0.1:" + port + ROOT);
    }
}
