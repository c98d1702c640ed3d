package com.jx.http;

import com.jx.util.JingxinDesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the park server and the vendor's update server, which cannot be had here: one HTTP
 * server on 127.0.0.1 that decodes the DES "p" field with the app's key and keeps its terminals,
 * tickets, entries and counts in memory.
 */
public class ParkServer {
    /** The newest request the server decoded: the park's JSON, or the update's form fields. */
    public volatile JSONObject received;
    /** The count each terminal reported last. */
    public final Map<String, String> counts = new HashMap<>();

    private final HttpServer server;
    private final Map<String, String> tickets;
    private final int newestVersion;
    private final Map<String, String> terminals = new HashMap<>();
    private final Map<String, Integer> entries = new HashMap<>();
    private int transactions;

    /** tickets: each ticket code the park sold, with its product id. */
    public ParkServer(Map<String, String> tickets, int newestVersion) throws IOException {
        this.tickets = tickets;
        this.newestVersion = newestVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(URLs.HOST, exchange -> handle(exchange, true));
        server.createContext("/appserives/Services.aspx", exchange -> handle(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean park) throws IOException {
        JSONObject answer;
        try {
            JSONObject form = new JSONObject();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
            received = park ? new JSONObject(decode(form.getString("p"))) : form;
            answer = park ? park(received, exchange.getRemoteAddress().getAddress().getHostAddress()) : version(form);
        } catch (Exception e) {
            answer = error(String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String decode(String p) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(JingxinDesUtil.KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(p)), StandardCharsets.UTF_8);
    }

    private JSONObject park(JSONObject request, String address) throws JSONException {
        JSONObject in = request.getJSONObject("Parameter");
        switch (request.getString("Method")) {
            case "CTerminal": {
                String code = in.getString("rct_code");
                terminals.putIfAbsent(code, String.valueOf(terminals.size() + 1));
                return ok().put("rct_id", terminals.get(code));
            }
            case "CheckTicket": {
                String code = in.getString("rct_code");
                if (!tickets.containsKey(code)) {
                    return ok().put("valid", false);
                }
                return ok().put("valid", true).put("barcode", code).put("ticketcode", code).put("identity", "")
                        .put("medium", in.getString("rct_type")).put("productid", tickets.get(code))
                        .put("projectid", request.getString("AppID")).put("terminalid", in.getString("rct_id"))
                        .put("terminalip", address).put("transaction", String.valueOf(++transactions))
                        .put("splitType", "0").put("splitcode", "").put("intwo", "0");
            }
            case "InRecord": {
                String code = in.getString("ticketcode");
                if (!tickets.containsKey(code)) {
                    return error("ticket " + code + " is not valid");
                }
                entries.merge(code, Integer.parseInt(in.getString("num")), Integer::sum);
                return ok().put("count", entries.get(code));
            }
            case "DaqAccessResourceTotal":
                counts.put(in.getString("rct_id"), in.getString("push_number"));
                return ok();
            default:
                return error("unknown method " + request.getString("Method"));
        }
    }

    private JSONObject version(JSONObject form) throws JSONException {
        if (!"AppVersion".equals(form.optString("Method"))) {
            return error("unknown method " + form.optString("Method"));
        }
        return ok().put("update", Integer.parseInt(form.getString("VersionCode")) < newestVersion)
                .put("VersionCode", newestVersion);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Success", true);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("Success", false).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
