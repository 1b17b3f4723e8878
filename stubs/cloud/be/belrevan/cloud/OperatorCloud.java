// Stand-in for the operator's cloud, which cannot be reached here: a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) that serves the web service (token refresh, eligibility),
// the network list, the reporting URL and, as the JVM's HTTP proxy, the connectivity check.
// Every answer is computed from the request and the state its caller gives it.
package be.belrevan.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns caller-seeded state into HTTP answers: a refresh token registered with addCustomer is
 * swapped for a new refresh and access token pair, unless its customer is marked for migration. An
 * eligibility check passes only when the customer is in the eligible set and sends an access token
 * issued to that same customer. The network and report lists are the live lists the caller reads
 * and edits. A posted report is kept only while the report status is 200.
 */
public class OperatorCloud implements AutoCloseable {

    /** The inttype values that the web service routes by. */
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String ELIGIBILITY_CHECK = "eligibilityCheck";

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Refresh token and access token, each to the customer it was issued for. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> eligibleCustomers = ConcurrentHashMap.newKeySet();
    private final Set<String> migratingCustomers = ConcurrentHashMap.newKeySet();
    private final List<String> networks = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile int reportStatus = 200;

    public OperatorCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ws", this::webService);
        server.createContext("/networks", this::networkList);
        server.createContext("/report", this::report);
        server.createContext("/generate_204", this::connectivityCheck);
        server.start();
    }

    /** The address of a path on this server, e.g. url("/ws"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Makes this server the JVM's HTTP proxy, so the connectivity check reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void addCustomer(String customerNumber, String refreshToken, boolean eligible) {
        refreshTokens.put(refreshToken, customerNumber);
        if (eligible) {
            eligibleCustomers.add(customerNumber);
        } else {
            eligibleCustomers.remove(customerNumber);
        }
    }

    public void markForMigration(String customerNumber) {
        migratingCustomers.add(customerNumber);
    }

    /** The network configs (JSON text) that the network list serves, in order. */
    public List<String> networks() {
        return networks;
    }

    /** The reports received, each as the JSON text that was posted. */
    public List<String> reports() {
        return reports;
    }

    public void setReportStatus(int status) {
        reportStatus = status;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void webService(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(formField(exchange, "data"));
            String intType = request.optString("inttype");
            if (REFRESH_TOKEN.equals(intType)) {
                respond(exchange, 200, refresh(request).toString());
            } else if (ELIGIBILITY_CHECK.equals(intType)) {
                respond(exchange, 200, eligibility(request).toString());
            } else {
                respond(exchange, 400, "");
            }
        } catch (JSONException e) {
            respond(exchange, 400, "");
        }
    }

    private JSONObject refresh(JSONObject request) throws JSONException {
        String customerNumber = refreshTokens.get(request.optString("refreshTokenEncrypted"));
        JSONObject response = new JSONObject();
        if (customerNumber == null) {
            return response.put("Result", "401");
        }
        if (migratingCustomers.contains(customerNumber)) {
            return response.put("Result", "nok").put("ErrorCode", "IS_202")
                    .put("ExtraInfo", new JSONObject().put("redirect_url", url("/migrate/" + customerNumber)).toString());
        }
        refreshTokens.remove(request.optString("refreshTokenEncrypted"));
        String refreshToken = newToken();
        String accessToken = newToken();
        refreshTokens.put(refreshToken, customerNumber);
        accessTokens.put(accessToken, customerNumber);
        return response.put("Result", "ok")
                .put("isRefreshed", true)
                .put("expires", Long.toString(System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS))
                .put("expiresIn", Long.toString(TOKEN_LIFETIME_SECONDS))
                .put("accessTokenEncrypted", accessToken)
                .put("idTokenEncrypted", newToken())
                .put("refreshTokenEncrypted", refreshToken)
                .put("customerNumber", customerNumber);
    }

    private JSONObject eligibility(JSONObject request) throws JSONException {
        String customerNumber = request.optString("customerNumber");
        boolean eligible = eligibleCustomers.contains(customerNumber)
                && customerNumber.equals(accessTokens.get(request.optString("accessTokenEncrypted")));
        return new JSONObject().put("conn_mgr_info", new JSONObject().put("eligible", eligible ? 1 : 0));
    }

    private void networkList(HttpExchange exchange) throws IOException {
        JSONArray modules = new JSONArray();
        for (String network : networks) {
            modules.put(new JSONObject(Map.of("description", network)));
        }
        respond(exchange, 200, new JSONObject(Map.of("modules", modules)).toString());
    }

    private void report(HttpExchange exchange) throws IOException {
        String report = formField(exchange, "data");
        if (reportStatus == 200) {
            reports.add(report);
        }
        respond(exchange, reportStatus, "");
    }

    private void connectivityCheck(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Length", "0");
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /** A field of a form-encoded body, e.g. data from data=%7B...%7D. */
    private static String formField(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
