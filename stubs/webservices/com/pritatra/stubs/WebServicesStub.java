package com.pritatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's web services, which cannot be had here: an HTTPS server on localhost:443
 * (JDK HttpsServer, self-signed certificate localhost.p12 for localhost and 127.0.0.1) that holds
 * accounts, VPN locations, the version range and a geo answer in memory, seeded from seed.txt, and
 * answers the REST client's JSON calls with the result codes its callers act on. No mail can be
 * read here, so "sending" a verification marks the account verified. Each request body is kept
 * for tests (received(path)).
 * Alone: java -cp target/test-classes com.pritatra.stubs.WebServicesStub (from the checkout; as
 * root, port 443). The app's JVM then needs -Djavax.net.ssl.trustStore=stubs/webservices/localhost.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. The certificate was made with: keytool -genkeypair
 * -alias localhost -keyalg RSA -startdate 2020/01/01 -validity 36500 -dname CN=localhost
 * -ext SAN=dns:localhost,ip:127.0.0.1 -keystore localhost.p12 -storetype PKCS12 -storepass changeit
 */
public final class WebServicesStub {
    /** Folder of seed.txt and localhost.p12; the checkout's stubs/webservices unless set. */
    public static final String DIR = System.getProperty("webservices.dir", "stubs/webservices");
    private static final String PASS = "changeit";
    private static final String SERVER_KEY = "com.pritatra.stubs.WebServicesStub.server";

    /** The version range answered; reset() reloads it from the seed, a test may set it. */
    public static volatile String minVersion, maxVersion;

    private static HttpsServer server;
    private static final Map<String, String[]> tiers = new HashMap<>();      // id -> {max bytes, name}
    private static final Map<String, Acct> accounts = new LinkedHashMap<>(); // lower-case name -> account
    private static final Set<String> deviceHashes = new HashSet<>();
    private static final List<Map<String, Object>> locations = new ArrayList<>();
    private static final Map<String, Object> geo = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> received = new HashMap<>();

    private static class Acct {
        String name, password, email, tier, renewal, radius = UUID.randomUUID().toString();
        long used;
        boolean locked, reverify, tos;
    }

    /**
     * Starts the server once (later calls do nothing) from the seed and makes this JVM trust its
     * certificate (javax.net.ssl.trustStore); call it before the first HTTPS request.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            reset();
            String store = new File(DIR, "localhost.p12").getAbsolutePath();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // A server started from another class loader (another Robolectric sandbox) gives up the port.
            Object old = System.getProperties().get(SERVER_KEY);
            if (old instanceof HttpServer) {
                ((HttpServer) old).stop(0);
            }
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", WebServicesStub::handle);
            server.start();
            System.getProperties().put(SERVER_KEY, server);
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            // Also for a JVM whose default SSL context was made before this call.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("web services stand-in did not start", e);
        }
    }

    /** Reloads the seed: forgets registrations, changes and received requests. */
    public static synchronized void reset() {
        tiers.clear();
        accounts.clear();
        deviceHashes.clear();
        locations.clear();
        geo.clear();
        received.clear();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(DIR, "seed.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.split("\\s+")[0];
            String[] f = line.split("\\s+", kind.equals("account") ? 8 : kind.equals("location") ? 7 : kind.equals("tier") ? 4 : 3);
            if (kind.equals("tier")) {
                tiers.put(f[1], new String[] {f[2].equals("-") ? null : f[2], f[3]});
            } else if (kind.equals("account")) {
                Acct a = add(f[1], f[2], f[3].equals("-") ? null : f[3], f[4]);
                a.used = Long.parseLong(f[5]);
                a.renewal = f[6];
                a.locked = f[7].contains("locked");
                a.reverify = f[7].contains("reverify");
            } else if (kind.equals("location")) {
                locations.add(put(new LinkedHashMap<>(), "node_name", f[1], "host_name", f[6],
                        "lat", Double.valueOf(f[2]), "lng", Double.valueOf(f[3]), "port", f[4],
                        "client_config_param", f[5], "ip_address", "127.0.0.1", "dns_name", f[1] + ".localhost",
                        "selected", true));
            } else if (kind.equals("version")) {
                minVersion = f[1];
                maxVersion = f[2];
            } else if (kind.equals("geo")) {
                String[] g = f[2].split("\\|");
                put(geo, "ip", f[1], "city", g[0], "region", g[1], "country", g[2]);
            }
        }
    }

    /** The request bodies that arrived at a path (e.g. "/api/stats/log"), oldest first. */
    public static synchronized List<Map<String, Object>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    public static void main(String[] args) {
        start();
        System.out.println("Web services stand-in on https://localhost:443/ (seed " + DIR + "/seed.txt)");
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> request = body.isBlank() ? new HashMap<>() : (Map<String, Object>) new Json(body).value();
        Map<String, Object> reply;
        synchronized (WebServicesStub.class) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
            reply = answer(path, request);
        }
        byte[] out = (reply == null ? "{}" : toJson(reply)).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static Map<String, Object> answer(String path, Map<String, Object> q) {
        Map<String, Object> r = new LinkedHashMap<>();
        String user = str(q, "username"), pw = str(q, "password"), email = str(q, "email");
        Acct a = user == null ? null : accounts.get(user.toLowerCase());
        boolean auth = a != null && (a.password.equals(pw) || a.radius.equals(pw));  // the app sends the radius password after login
        int rc;
        switch (path) {
            case "/api/login":
                rc = !auth ? 2 : a.locked ? 7 : a.email == null ? 26 : a.reverify ? 8 : 0;
                return rc == 0 ? login(r, a) : put(r, "rc", rc, "login_name", user);
            case "/api/login/anonymous":  // the anonymous account is made on first use
                if (a == null && user != null && pw != null) {
                    a = add(user, pw, null, "1");
                    auth = true;
                }
                return auth ? login(r, a) : put(r, "rc", 2);
            case "/api/register":
                String hash = str(q, "device_hash");
                rc = user == null || !user.matches("[A-Za-z0-9._@-]+") || user.toLowerCase().startsWith("anonymous") ? 1
                        : pw == null || pw.length() < 6 ? 2 : email == null || !email.contains("@") ? 5
                        : a != null ? 6 : emailTaken(email) ? 7 : hash != null && deviceHashes.contains(hash) ? 19 : 0;
                if (rc == 0) {
                    add(user, pw, email, "1");
                    if (hash != null) {
                        deviceHashes.add(hash);
                    }
                }
                return put(r, "rc", rc);
            case "/api/account/email":
                rc = !auth ? 2 : a.email != null ? 27 : email == null || !email.contains("@") ? 28 : emailTaken(email) ? 29 : 0;
                if (rc == 0) {
                    a.email = email;
                }
                return put(r, "rc", rc);
            case "/api/account/reverify":
                rc = !auth ? 2 : a.email == null ? 26 : !a.reverify ? 30 : 0;
                if (rc == 0) {
                    a.reverify = false;  // no mail to read here: sending verifies
                }
                return put(r, "rc", rc);
            case "/api/account/tos":
                if (auth) {
                    a.tos = true;
                }
                return put(r, "rc", auth ? 0 : 2);
            case "/api/account/details":
            case "/api/account/status":
                if (!auth) {
                    return put(r, "rc", 2);
                }
                String[] tier = tiers.get(a.tier);
                long max = tier[0] == null ? 0 : Long.parseLong(tier[0]), left = Math.max(0, max - a.used);
                put(r, "rc", 0, "login_name", a.name, "email", a.email, "tier", a.tier, "tier_name", tier[1],
                        "tier_max_data_bytes", tier[0], "current_cycle_data_used_bytes", String.valueOf(a.used),
                        "percent_remaining", String.valueOf(max == 0 ? 100 : left * 100 / max),
                        "data_remaining", max == 0 ? "Unlimited" : left / 1000000 + " MB", "renewal_date", a.renewal,
                        "limit_reached", max > 0 && a.used >= max, "tos_accepted", a.tos);
                return path.endsWith("status") ? put(r, "locations", locations) : r;
            case "/api/version":
                return put(r, "rc", 0, "min_version", minVersion, "max_version", maxVersion);
            case "/api/geo":
                r.putAll(geo);
                return r;
            case "/api/nodes":
                List<Object> nodes = new ArrayList<>();
                for (Map<String, Object> l : locations.subList(0, Math.min(2, locations.size()))) {
                    nodes.add(put(new LinkedHashMap<>(), "id", l.get("node_name"), "port", l.get("port")));
                }
                return put(r, "rc", 0, "nodes", nodes);
            case "/api/stats/attempts":
            case "/api/stats/log":
            case "/api/stats/device":
                return put(r, "rc", 0);
            default:
                return null;
        }
    }

    private static Map<String, Object> login(Map<String, Object> r, Acct a) {
        return put(r, "rc", 0, "rank", 0, "login_name", a.name, "ws_token", UUID.randomUUID().toString(),
                "radius_password", a.radius, "active", true);
    }

    private static Acct add(String name, String password, String email, String tier) {
        Acct a = new Acct();
        a.name = name;
        a.password = password;
        a.email = email;
        a.tier = tier;
        a.renewal = LocalDate.now().withDayOfMonth(1).plusMonths(1) + "T00:00:00Z";
        accounts.put(name.toLowerCase(), a);
        return a;
    }

    private static boolean emailTaken(String email) {
        for (Acct a : accounts.values()) {
            if (email.equalsIgnoreCase(a.email)) {
                return true;
            }
        }
        return false;
    }

    private static String str(Map<String, Object> q, String key) {
        Object v = q.get(key);
        return v == null ? null : v.toString();
    }

    /** Puts key/value pairs, leaving out null values. */
    private static Map<String, Object> put(Map<String, Object> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    private static String toJson(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        StringBuilder b = new StringBuilder();
        if (o instanceof String) {
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return "\"" + b + "\"";
        }
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return "{" + b + "}";
        }
        for (Object e : (Collection<?>) o) {
            b.append(b.length() == 0 ? "" : ",").append(toJson(e));
        }
        return "[" + b + "]";
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != (c == '{' ? '}' : ']')) {
                    if (c == '{') {
                        String key = (String) value();
                        skip();
                        i++;  // ':'
                        m.put(key, value());
                    } else {
                        l.add(value());
                    }
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else {
                            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                        }
                    }
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            if (w.equals("null")) {
                return null;
            }
            if (w.equals("true") || w.equals("false")) {
                return Boolean.valueOf(w);
            }
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}
