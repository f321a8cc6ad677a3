// Stand-in for the app's backend (the scripts named in constants/WebUrls on www.server.example), for
// the tests and the start command: every reply is computed from the request and the state kept here,
// starting from the catalogue in stubs/backend/data. It stands in for the SMS and mail gateways too:
// what it "sends" is kept for lastSms / lastSmsText / lastMail. The scripts themselves are in Scripts.java.
//
// Catalogue users (data/users.json), email / mobile / password:
//   1 asha@example.com    9876543210 (+91) asha123     Indian, verified, balance 50
//   2 ravi@example.com    9123456780 (+91) ravi123     Indian, mobile not verified (login: 2)
//   3 banned@example.com  9000000001 (+91) banned123   banned (login: 3)
//   4 pending@example.com 9000000002 (+91) pending123  email not confirmed (login: 5)
//   5 john@example.com    2025550143 (+1)  john123     US user, verified, balance 20
package co.raldalin.backend;

import co.raldalin.app.constants.WebUrls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** One account; tests read these fields. */
    public static class User {
        public String id, name, email, mobile, countryCode, country, password, gender, referer = "";
        public boolean verified, banned, emailConfirmed = true;
        public double balance;
        public int points;
        public Integer lastLoginDay;
        public String code;                                                // last SMS code sent
        public final Map<String, String> profile = new HashMap<>();        // dob, occupation, income, city
        public final Map<String, Integer> settings = new LinkedHashMap<>(); // notification toggles
        public final Map<Integer, Integer> clicks = new LinkedHashMap<>();  // off_id -> event number
        public final Map<String, int[]> installs = new LinkedHashMap<>();   // package -> {event number, day}
        public final List<String> uninstalls = new ArrayList<>();
        public final Set<Integer> credited = new HashSet<>();               // offers paid
        public final List<JSONObject> wallet = new ArrayList<>();           // credits
        public final List<JSONObject> redemptions = new ArrayList<>();      // redeem / recharge
        public final Set<String> quizAnswered = new HashSet<>();            // "day:quiz_id"
        public final Set<String> contestTasks = new HashSet<>();            // share, install, like, rate
        public int videoDay, videosWatched, spinDay, spinsUsed, spinsTotal;

        User() {
            for (String s : new String[]{"daily_credits", "offers_credit", "new_offers", "referal_credits"})
                settings.put(s, 1);
        }
    }

    static final Object LOCK = new Object();
    static HttpServer server;
    static JSONObject app, operators, contest;
    static JSONArray countries, offers, quiz;
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> sms = new HashMap<>(), mail = new HashMap<>();
    static final Map<String, Object[]> broken = new HashMap<>();
    static int nextId, events, txCount, dayOffset;

    private Backend() {
    }

    /**
     * Starts the server once per JVM, with the catalogue loaded, over HTTPS on port 443 where the app's host
     * resolves (stubs/hosts). Its certificate is the key store the build makes (javax.net.ssl.keyStore), which
     * the test JVM also trusts (javax.net.ssl.trustStore).
     */
    public static void start() {
        synchronized (LOCK) {
            if (server != null) return;
            try {
                reset();
                URL url = new URL(WebUrls.LOGIN_URL);
                char[] pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getDefaultPort()), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                server = https;
                server.createContext("/", Backend::handle);
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Clears all state back to the catalogue. */
    public static void reset() {
        synchronized (LOCK) {
            try {
                app = new JSONObject(read("app.json"));
                operators = new JSONObject(read("operators.json"));
                contest = new JSONObject(read("contest.json"));
                countries = new JSONArray(read("countries.json"));
                offers = new JSONArray(read("offers.json"));
                quiz = new JSONArray(read("quiz.json"));
                users.clear();
                sms.clear();
                mail.clear();
                broken.clear();
                events = txCount = dayOffset = 0;
                nextId = 100;
                JSONArray list = new JSONArray(read("users.json"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    User u = new User();
                    u.id = o.getString("id");
                    u.name = o.getString("name");
                    u.email = o.getString("email");
                    u.mobile = o.getString("mobile");
                    u.countryCode = o.getString("country_code");
                    u.country = country(u.countryCode).getString("name");
                    u.password = o.getString("password");
                    u.gender = o.getString("gender");
                    u.balance = o.getDouble("balance");
                    u.verified = o.getBoolean("verified");
                    u.banned = o.optBoolean("banned");
                    u.emailConfirmed = o.optBoolean("email_confirmed", true);
                    users.put(u.id, u);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The last code sent by SMS to this number, or null. */
    public static String lastSms(String mobile) {
        synchronized (LOCK) {
            return sms.containsKey(mobile) ? sms.get(mobile).substring(0, 4) : null;
        }
    }

    /** The whole text of the last SMS sent to this number, or null. */
    public static String lastSmsText(String mobile) {
        synchronized (LOCK) {
            return sms.get(mobile);
        }
    }

    /** The last mail sent to this address, or null. */
    public static String lastMail(String email) {
        synchronized (LOCK) {
            return mail.get(email.toLowerCase(Locale.US));
        }
    }

    /** The user with this email (any case), or null. */
    public static User user(String email) {
        synchronized (LOCK) {
            for (User u : users.values())
                if (u.email.equalsIgnoreCase(email)) return u;
            return null;
        }
    }

    /** Makes a script answer this status and body until the next reset: a server error or a broken reply, for tests. */
    public static void breakScript(String script, int status, String body) {
        synchronized (LOCK) {
            broken.put(script, new Object[]{status, body});
        }
    }

    /** Moves the backend's calendar one day on (daily quiz, videos, spins, popups, retention days). */
    public static void nextDay() {
        synchronized (LOCK) {
            dayOffset++;
        }
    }

    // ---- helpers shared with Scripts ----

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend/data", name)), StandardCharsets.UTF_8);
    }

    static int today() {
        return (int) LocalDate.now().toEpochDay() + dayOffset;
    }

    static String date() {
        return LocalDate.ofEpochDay(today()).toString();
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static JSONObject country(String code) throws Exception {
        for (int i = 0; i < countries.length(); i++)
            if (countries.getJSONObject(i).getString("code").equals(code)) return countries.getJSONObject(i);
        return countries.getJSONObject(0);
    }

    static JSONObject offer(int id) throws Exception {
        for (int i = 0; i < offers.length(); i++)
            if (offers.getJSONObject(i).getInt("off_id") == id) return offers.getJSONObject(i);
        return null;
    }

    static void credit(User u, double amount, String what) throws Exception {
        u.balance = Math.round((u.balance + amount) * 100) / 100.0;
        u.wallet.add(0, new JSONObject().put("txid", "TX" + (++txCount)).put("offer_name", what)
                .put("amount", money(amount)).put("today", date()));
    }

    static void sendSms(User u) {
        u.code = String.valueOf(1000 + (int) (Math.random() * 9000));
        sms.put(u.mobile, u.code + " is your Raldalin verification code.");
    }

    static void sendMail(String email, String text) {
        mail.put(email.toLowerCase(Locale.US), text);
    }

    /** The user whose id and password the Basic Authorization header carries, or null. */
    static User auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String[] idPass = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        User u = users.get(idPass[0]);
        return u != null && idPass.length == 2 && u.password.equals(idPass[1]) ? u : null;
    }

    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            // list values (apps[0]=..., apps[]=...) are joined under their base name
            String k = URLDecoder.decode(kv[0], "UTF-8").replaceAll("\\[.*", "");
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            p.merge(k, v, (a, b) -> a + "," + b);
        }
        return p;
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            int status = 200;
            String type = "application/json; charset=utf-8", text;
            synchronized (LOCK) {
                Scripts.Route r = Scripts.ROUTES.get(script);
                if (broken.containsKey(script)) {
                    status = (Integer) broken.get(script)[0];
                    text = (String) broken.get(script)[1];
                } else if (r == null) {
                    text = "backend stand-in is up";
                    type = "text/plain; charset=utf-8";
                } else {
                    Map<String, String> p = params(ex);
                    User u = auth(ex);
                    if (r.auth() && u == null) {
                        status = 401;
                        text = "{\"success\":0,\"msg\":\"Unauthorized\"}";
                        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"app\"");
                    } else {
                        text = r.handler().run(p, u).toString();
                    }
                }
            }
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }
}
