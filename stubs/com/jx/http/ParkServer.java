package com.jx.http;

import com.jx.util.JingxinDesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the park server and the vendor's update server, which cannot be had here: an HTTP
 * server on 127.0.0.1 that decodes the DES "p" field with the app's key and keeps its terminals,
 * tickets, entries and counts in memory, and an HTTPS update server for UPDATE_HOST, reached through
 * a CONNECT proxy on 127.0.0.1 (the JVM's https.proxyHost and https.proxyPort).
 */
public class ParkServer {
    /** The newest request the server decoded: the park's JSON, or the update's form fields. */
    public volatile JSONObject received;
    /** The count each terminal reported last. */
    public final Map<String, String> counts = new HashMap<>();
    /** The update server's key and certificate, made once a run; a client that trusts them reaches it. */
    public final SSLContext tls;
    private static SSLContext selfSigned;

    private static final String UPDATE_HOST = "app.vendor.example";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpServer server;
    private final HttpsServer updates;
    private final ServerSocket proxy;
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
        server.start();
        tls = selfSigned();
        updates = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updates.setHttpsConfigurator(new HttpsConfigurator(tls));
        updates.createContext("/appserives/Services.aspx", exchange -> handle(exchange, false));
        updates.start();
        proxy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        daemon(this::tunnel);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port of the CONNECT proxy in front of the update server. */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        updates.stop(0);
        proxy.close();
    }

    private static synchronized SSLContext selfSigned() throws IOException {
        if (selfSigned != null) {
            return selfSigned;
        }
        File store = new File(System.getProperty("java.io.tmpdir"), "update-server-" + ProcessHandle.current().pid() + ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", UPDATE_HOST, "-keyalg", "RSA", "-dname", "CN=" + UPDATE_HOST,
                    "-ext", "SAN=dns:" + UPDATE_HOST, "-validity", "2").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return selfSigned = context;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    /** The proxy: each CONNECT to UPDATE_HOST:443 is joined to the update server, byte for byte. */
    private void tunnel() {
        while (true) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    head.append((char) c);
                }
                if (!head.toString().startsWith("CONNECT " + UPDATE_HOST + ":443 ")) {
                    client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    client.close();
                    continue;
                }
                Socket upstream = new Socket("127.0.0.1", updates.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, upstream);
                pipe(upstream.getInputStream(), client);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        daemon(() -> {
            try (Socket out = to) {
                from.transferTo(out.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            }
        });
    }

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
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
