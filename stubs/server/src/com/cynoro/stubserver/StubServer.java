// Stand-in for the app's backend (the loyalty/wallet/promotions REST API under /api/v1/, its sponsors
// list, images and web pages), written from shared/ref/server-contract.md. Devices, sessions, accounts,
// points, cards, invites and preferences live in memory; content comes from data.json. device/verify
// prints the PIN to stdout (the SMS stand-in). Run alone: java com.cynoro.stubserver.StubServer [port] [data.json]
package com.cynoro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] KINDS = {"event", "store", "category", "promotion", "product", "region", "sponsor"};
    static final String[] PUBLIC = {"phone", "cardType", "firstName", "lastName", "email", "registeredOn",
            "envoyStatus", "scanCode", "cardNumber", "cardImageUrl", "imageUrl", "country", "state", "city",
            "birthDate", "skype", "linkedInUrl", "twitterUrl", "facebookUrl", "altPhone"};
    static final String[] NOTIFY = {"notifyEnvoyPoints", "notifyEvents", "notifyPoints", "notifyProducts",
            "notifyPromotions", "notifyPurchases"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Random random = new Random();
    private long seq = 1000;

    private final Map<String, JSONArray> content = new HashMap<>();
    private JSONObject redeem;                                                 // ratios and limits
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();   // phone -> live account
    private final Map<String, String[]> pins = new HashMap<>();              // phone -> {verificationId, pin}
    private final Map<String, String[]> devices = new HashMap<>();           // deviceId -> {deviceKey, phone}
    private final Map<String, String> sessions = new HashMap<>();            // sessionId -> phone
    private final Map<String, String> pushTokens = new LinkedHashMap<>();    // phone -> last push token
    private final Map<String, byte[]> images = new HashMap<>();              // uploaded and generated images

    // ---------------------------------------------------------------- test-facing API

    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    public static StubServer start(int port, String dataPath) throws IOException {
        return new StubServer(port, dataPath);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : null);
        System.out.println("Stub server at " + s.url() + " (sponsors: " + s.base + "/api/v1/sponsors?format=json)");
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The API base the app needs in R.string.url_api_kure. */
    public String url() {
        return base + "/api/v1/";
    }

    /** The PIN issued by the last device/verify for this phone (as the app sends it, "+52..."), or null. */
    public synchronized String lastPin(String phone) {
        String[] p = pins.get(phone);
        return p == null ? null : p[1];
    }

    /** The live list of "event", "store", "category", "promotion", "product", "region" or "sponsor". */
    public synchronized JSONArray content(String kind) {
        return content.get(kind);
    }

    /** The live account of a phone (public fields plus pointsBalance, envoyBalance, prefs, cards,
     *  activities, envoyActivities, invites, recruits, actions), or null. */
    public synchronized JSONObject account(String phone) {
        return accounts.get(phone);
    }

    /** The (dataId, type) pairs posted to action by this phone's account (live), or null. */
    public synchronized JSONArray actions(String phone) {
        JSONObject a = accounts.get(phone);
        return a == null ? null : a.optJSONArray("actions");
    }

    /** phone -> last push token sent to device/push. */
    public synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    // ---------------------------------------------------------------- set-up

    private StubServer(int port, String dataPath) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        File f = new File(dataPath != null ? dataPath : "stubs/server/data.json");
        if (!f.exists() && dataPath == null) f = new File("data.json");
        try {
            load(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad " + f + ": " + e.getMessage(), e);
        }
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private void load(String raw) throws JSONException {
        raw = raw.replace("{base}", base);
        // "@<days>[T<time>]": a date relative to today (UTC); "@M<months>/<day>[T<time>]": a day of a relative month.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Matcher m = Pattern.compile("\"@(M(-?\\d+)/(\\d+)|(-?\\d+))(T[0-9:]{8})?\"").matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            LocalDate d = m.group(2) != null
                    ? today.withDayOfMonth(1).plusMonths(Long.parseLong(m.group(2))).withDayOfMonth(Integer.parseInt(m.group(3)))
                    : today.plusDays(Long.parseLong(m.group(4)));
            m.appendReplacement(sb, "\"" + d + (m.group(5) != null ? m.group(5) : "T00:00:00") + "\"");
        }
        m.appendTail(sb);
        JSONObject data = new JSONObject(sb.toString());
        for (String k : KINDS) content.put(k, data.optJSONArray(k) != null ? data.getJSONArray(k) : new JSONArray());
        redeem = data.getJSONObject("redeem");
        JSONArray acc = data.optJSONArray("accounts");
        for (int i = 0; acc != null && i < acc.length(); i++) {
            JSONObject a = acc.getJSONObject(i);
            complete(a);
            accounts.put(a.getString("phone"), a);
        }
    }

    /** Fills what every account needs. */
    private void complete(JSONObject a) throws JSONException {
        if (!a.has("cardNumber")) a.put("cardNumber", String.valueOf(100000 + next()));
        String card = a.optString("cardNumber");
        if (!a.has("scanCode")) a.put("scanCode", new JSONObject().put("cardNumber", card).toString());
        if (!a.has("cardImageUrl")) a.put("cardImageUrl", base + "/img/card_" + card + ".png");
        if (!a.has("imageUrl")) a.put("imageUrl", base + "/img/photo_" + card + ".png");
        if (!a.has("cardType")) a.put("cardType", "Member");
        if (!a.has("envoyStatus")) a.put("envoyStatus", 0);
        if (!a.has("registeredOn")) a.put("registeredOn", now());
        for (String k : new String[]{"pointsBalance", "envoyBalance"}) if (!a.has(k)) a.put(k, 0);
        for (String k : new String[]{"cards", "activities", "envoyActivities", "invites", "recruits", "actions"}) {
            if (!a.has(k)) a.put(k, new JSONArray());
        }
        if (!a.has("prefs")) {
            JSONObject p = new JSONObject();
            for (String n : NOTIFY) p.put(n, true);
            a.put("prefs", p);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String path = r.path;
            Object out;
            synchronized (this) {
                if (path.startsWith("/img/")) {
                    send(ex, 200, "image/png", image(path.substring(5)));
                    return;
                } else if (path.equals("/terms") || path.equals("/privacy") || path.startsWith("/share/")) {
                    String title = path.equals("/terms") ? "Terms and conditions" : path.equals("/privacy") ? "Privacy notice" : "Shared item";
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                            + "</h1><p>Placeholder page of the stand-in server (" + path + ").</p></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (path.startsWith("/api/v1/")) {
                    out = api(path.substring(8), r);
                } else {
                    out = err("NotFound", "No such path: " + path);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    ("{\"responseStatus\":{\"errorCode\":\"ServerError\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}")
                            .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private Object api(String p, Req r) throws Exception {
        boolean post = r.method.equals("POST");
        switch (p) {
            case "device/verify": return verify(r);
            case "device/register": return register(r);
            case "device/auth": return auth(r);
            case "sponsors": return content.get("sponsor");
            case "category": return results(content.get("category"));
            case "event": return results(content.get("event"));
            case "store": return results(content.get("store"));
            case "region": return results(content.get("region"));
            case "product/new": return results(content.get("product"));
            case "promotion":
                if (!post) {
                    JSONObject o = results(since(content.get("promotion"), "updatedOn", r));
                    return o.put("until", until());
                }
                break;
            case "account":
                if (post) return accountPost(r);
                break;
            default:
        }
        String phone = sessions.get(r.sid);
        if (phone == null) return err("Unauthorized", "Unknown or missing ss-id session");
        if (p.equals("device/push")) {
            pushTokens.put(phone, r.p("pushToken") == null ? "" : r.p("pushToken"));
            return new JSONObject().put("result", "ok");
        }
        JSONObject a = accounts.get(phone);
        if (a == null) return err("AccountNotFound", "No account for " + phone);
        switch (p) {
            case "account":
                return new JSONObject().put("account", view(a));
            case "account/pref":
                return post ? prefPost(a, r) : new JSONObject().put("result", a.getJSONObject("prefs"));
            case "account/giftcard":
                if (post) return r.p("code") != null && r.p("amount") == null ? claim(a, r) : redeemPoints(a, r);
                return new JSONObject().put("until", until()).put("results", since(a.getJSONArray("cards"), "updatedOn", r));
            case "account/envoy/invites":
                return new JSONObject().put("until", until())
                        .put("results", since(a.getJSONArray("invites"), "updatedOn", r))
                        .put("recruits", a.getJSONArray("recruits"));
            case "account/envoy/apply":
                a.put("envoyStatus", 3);
                return new JSONObject().put("result", new JSONObject().put("envoyStatus", 3));
            case "activity":
                return activity(a, r);
            case "promotion":
                return addPromotion(r);
            case "action":
                a.getJSONArray("actions").put(new JSONObject().put("dataId", String.valueOf(r.p("dataId"))).put("type", String.valueOf(r.p("type"))));
                return new JSONObject().put("affectsPoints", false);
            default:
                return err("NotFound", "No such endpoint: " + p);
        }
    }

    // ---------------------------------------------------------------- device and session

    private Object verify(Req r) throws JSONException {
        String phone = r.p("phone");
        if (!validPhone(phone)) return err("InvalidPhoneNumber", "Invalid phone number");
        String id = String.valueOf(next());
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, new String[]{id, pin});
        System.out.println("[stub-server] SMS to " + phone + ": your PIN is " + pin);
        return new JSONObject().put("verificationId", id);
    }

    private static boolean validPhone(String phone) {
        if (phone == null) return false;
        String d = phone.startsWith("+") ? phone.substring(1) : phone;
        return d.matches("[0-9]+");
    }

    private Object register(Req r) throws JSONException {
        String phone = r.p("phone");
        if (!validPhone(phone)) return err("InvalidPhoneNumber", "Invalid phone number");
        String[] p = pins.get(phone);
        if (p == null || !p[0].equals(r.p("verificationId")) || !p[1].equals(r.p("verificationPin"))) {
            return err("InvalidPin", "Wrong verification PIN");
        }
        String deviceId = "dev" + next();
        String deviceKey = UUID.randomUUID().toString();
        devices.put(deviceId, new String[]{deviceKey, phone});
        return new JSONObject().put("deviceId", deviceId).put("deviceKey", deviceKey)
                .put("sessionId", newSession(phone)).put("requiresAccountSetup", !accounts.containsKey(phone));
    }

    private Object auth(Req r) throws JSONException {
        String[] d = devices.get(r.p("deviceId"));
        if (d == null || !d[0].equals(r.p("deviceKey"))) return err("InvalidDevice", "Unknown device");
        return new JSONObject().put("sessionId", newSession(d[1])).put("requiresNotificationSetup", false);
    }

    private String newSession(String phone) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, phone);
        return sid;
    }

    // ---------------------------------------------------------------- account

    private Object accountPost(Req r) throws JSONException {
        String phone = sessions.get(r.sid);
        if (phone == null) return err("Unauthorized", "Unknown or missing ss-id session");
        JSONObject a = accounts.get(phone);
        if (a == null) {
            a = new JSONObject().put("phone", phone).put("firstName", "").put("lastName", "").put("email", "");
            complete(a);
            accounts.put(phone, a);
        }
        for (String k : new String[]{"firstName", "lastName", "email"}) {
            if (r.p(k) != null && !r.p(k).isEmpty()) a.put(k, r.p(k));
        }
        byte[] photo = r.files.get("imagen");
        if (photo != null && photo.length > 0) {
            String name = "photo_" + a.optString("cardNumber") + "_" + next() + ".png";
            images.put(name, photo);
            a.put("imageUrl", base + "/img/" + name);
        }
        return new JSONObject().put("account", view(a));
    }

    /** The account as the app sees it: public fields only. */
    private static JSONObject view(JSONObject a) throws JSONException {
        JSONObject v = new JSONObject();
        for (String k : PUBLIC) if (a.has(k)) v.put(k, a.get(k));
        return v;
    }

    private Object prefPost(JSONObject a, Req r) throws JSONException {
        JSONObject p = a.getJSONObject("prefs");
        for (String n : NOTIFY) {
            if (r.p(n) != null) p.put(n, r.p(n).equals("1") || r.p(n).equalsIgnoreCase("true"));
        }
        if (r.has("regionIds")) p.put("regionIds", ids(r.p("regionIds")));
        else p.remove("regionIds");
        return new JSONObject().put("result", p);
    }

    private Object activity(JSONObject a, Req r) throws JSONException {
        JSONObject o = new JSONObject().put("until", until())
                .put("pointsBalance", a.optInt("pointsBalance")).put("envoyBalance", a.optInt("envoyBalance"));
        for (String k : new String[]{"pointRedeemRatio", "pointRedeemLimit", "envoyPointRedeemRatio",
                "envoyPointRedeemLimit", "minRedeemLimit"}) {
            o.put(k, redeem.get(k));
        }
        return o.put("activities", since(a.getJSONArray("activities"), "date", r))
                .put("envoyActivities", since(a.getJSONArray("envoyActivities"), "date", r));
    }

    // ---------------------------------------------------------------- cards

    private Object redeemPoints(JSONObject a, Req r) throws JSONException {
        int amount;
        try {
            amount = (int) Double.parseDouble(r.p("amount"));
        } catch (Exception e) {
            return err("InvalidAmount", "amount must be a number");
        }
        if (amount <= 0) return err("InvalidAmount", "amount must be positive");
        boolean envoy = "1".equals(r.p("pointsType"));
        String balanceKey = envoy ? "envoyBalance" : "pointsBalance";
        int points = (int) Math.ceil(amount * redeem.getDouble(envoy ? "envoyPointRedeemRatio" : "pointRedeemRatio"));
        if (a.optInt(balanceKey) < points) return err("NotEnoughPoints", "Not enough points");
        a.put(balanceKey, a.optInt(balanceKey) - points);
        String type = "1".equals(r.p("type")) ? "1" : "0";
        String code = "GC" + (500000 + next());
        String now = now();
        JSONObject card = new JSONObject().put("code", code)
                .put("scanCode", new JSONObject().put("code", code).toString()).put("type", type)
                .put("amountTotal", amount).put("amountUsed", 0).put("status", "2")
                .put("createdOn", now).put("updatedOn", now)
                .put("expiresOn", LocalDateTime.now(ZoneOffset.UTC).plusYears(1).format(TS));
        if (type.equals("1")) card.put("shareableUrl", base + "/share/giftcard/" + code);
        a.getJSONArray("cards").put(card);
        return new JSONObject().put("result", card);
    }

    /** Takes over a gift card (type "1") of another account by its code, as this account's own card. */
    private Object claim(JSONObject a, Req r) throws JSONException {
        String code = r.p("code").trim();
        JSONArray mine = a.getJSONArray("cards");
        for (JSONObject other : accounts.values()) {
            if (other == a) continue;
            JSONArray cards = other.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject c = cards.getJSONObject(i);
                if (code.equals(c.optString("code")) && "1".equals(c.optString("type"))) {
                    for (int j = 0; j < mine.length(); j++) {   // taken already: the same card again
                        if (code.equals(mine.getJSONObject(j).optString("code"))) return new JSONObject().put("result", mine.get(j));
                    }
                    JSONObject copy = new JSONObject(c.toString()).put("type", "0").put("updatedOn", now());
                    copy.remove("shareableUrl");
                    mine.put(copy);
                    return new JSONObject().put("result", copy);
                }
            }
        }
        return err("InvalidCode", "No gift card with code " + code);
    }

    // ---------------------------------------------------------------- promotions

    private Object addPromotion(Req r) throws JSONException {
        JSONArray list = content.get("promotion");
        int id = 0;
        for (int i = 0; i < list.length(); i++) id = Math.max(id, list.getJSONObject(i).optInt("id"));
        id++;
        String coupon = r.p("couponCode") == null ? "" : r.p("couponCode").trim();
        if (!coupon.startsWith("{")) coupon = new JSONObject().put("code", coupon).toString();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        JSONObject promo = new JSONObject().put("id", id).put("updatedOn", now.format(TS))
                .put("title", r.p("title") == null ? "" : r.p("title"))
                .put("description", r.p("description") == null ? "" : r.p("description"))
                .put("status", "1").put("imageUrl", base + "/img/promo_" + id + "_" + next() + ".png")
                .put("displayAfter", now.minusHours(1).format(TS)).put("displayUntil", now.plusDays(30).format(TS))
                .put("couponCode", coupon).put("shareableUrl", base + "/share/promotion/" + id);
        if (r.p("storeIds") != null && !r.p("storeIds").trim().isEmpty()) promo.put("storeIds", ids(r.p("storeIds")));
        list.put(promo);
        return new JSONObject().put("result", promo);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject err(String code, String message) {
        try {
            return new JSONObject().put("responseStatus", new JSONObject().put("errorCode", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject results(JSONArray rows) throws JSONException {
        return new JSONObject().put("results", rows);
    }

    private long next() {
        return ++seq;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TS);
    }

    /** The until of a sync: now in epoch ms, cut to the second (row times have seconds only). */
    static long until() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    /** "[3,7]", "3,7" or "" as a numeric array. */
    static JSONArray ids(String s) {
        JSONArray a = new JSONArray();
        for (String part : s.replace("[", "").replace("]", "").split(",")) {
            part = part.trim().replace("\"", "");
            if (part.isEmpty()) continue;
            try {
                a.put(Long.parseLong(part));
            } catch (NumberFormatException e) {
                // not a number: left out
            }
        }
        return a;
    }

    /** The rows whose time field is at or after since (0, 00, 0<until> or now-ms, read as epoch ms). */
    static JSONArray since(JSONArray rows, String key, Req r) throws JSONException {
        long since = 0;
        String s = r.p("since") == null ? "" : r.p("since").replaceAll("[^0-9]", "");
        try {
            if (!s.isEmpty()) since = Long.parseLong(s.length() > 18 ? s.substring(s.length() - 18) : s);
        } catch (NumberFormatException e) {
            since = 0;
        }
        if (since <= 0) return rows;
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            String t = rows.getJSONObject(i).optString(key);
            long ms;
            try {
                ms = LocalDateTime.parse(t.substring(0, 19), TS).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception e) {
                ms = Long.MAX_VALUE;
            }
            if (ms >= since) out.put(rows.get(i));
        }
        return out;
    }

    /** A stored upload, or a plain PNG in one colour per name (card images 700x466, others 200x200). */
    private byte[] image(String name) throws IOException {
        byte[] b = images.get(name);
        if (b != null) return b;
        boolean card = name.startsWith("card");
        BufferedImage img = new BufferedImage(card ? 700 : 200, card ? 466 : 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = name.hashCode();
        g.setColor(Color.getHSBColor((h & 0xffff) / 65535f, 0.45f + ((h >>> 16) & 0xff) / 1020f, 0.8f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        b = out.toByteArray();
        images.put(name, b);
        return b;
    }
}
