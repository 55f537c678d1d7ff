// Stand-in for the app's API server (ApiConnector.BASE_URL(), every path under api/v1/) and for the
// image server ImageHelper builds its URLs for. It keeps its state in memory, seeded from
// stand/seed.json. Each answer is worked out from that state and the request: JSON bodies on every
// method, the token in the body, {"data": ...} or {"error": {"code", "message"}}. Order status
// changes go out on the Pusher stand-in. The store's side of an order is a control call:
// POST /control/orders/{uuid}/{confirm|dispatch|conclude|cancel|pix|chat} (or store(...)). The
// operator's side: POST /control/config (publish config keys), /control/listings (a store joins),
// /control/banners (publish a banner).
// Run alone: main() starts it on 8080 and the Pusher stand-in on 8081.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Answers the app's API calls over HTTP on the loopback address from JSON state held only in
 * memory, so every start begins again from seed.json and counts ids up from 100 and order
 * references up from 1000. serve() hands each path under /api/v1/ or /control/ to answer().
 * answer() tries the routes registered in routes() in order: a {} part is taken as an argument,
 * and a trailing ** takes the rest of the path. A handler's result is wrapped as data, and a Fail
 * is wrapped as an error, still with HTTP status 200; only a body that cannot be parsed as JSON
 * gets status 400. Requests, call(), store() and the card gateway's timer callback all run under
 * the instance lock, so the handlers share listings, accounts, orders and codes without further
 * locking. Changes to an order made from the store's side or by the gateway go out through the
 * pusher, when one was given.
 */
public class ApiStandIn {

    static final int PAGE = 20;
    static final long DAY = 24L * 3600 * 1000;

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, String[] parts, Handler h) { }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    class Req {
        final List<String> args;
        final JSONObject body;
        Req(List<String> args, JSONObject body) { this.args = args; this.body = body; }
        String arg(int i) { return args.get(i); }
        long id(int i) {
            try { return Long.parseLong(args.get(i)); } catch (NumberFormatException e) { throw new Fail(404, "Não encontrado"); }
        }
        JSONObject userOrNull() {
            String token = body.optString("token", "");
            for (JSONObject a : accounts) if (token.length() > 0 && has(a.optJSONArray("_tokens"), token)) return a;
            return null;
        }
        JSONObject user() {
            JSONObject u = userOrNull();
            if (u == null) throw new Fail(403, "Sua sessão expirou. Entre novamente.");
            return u;
        }
        int page() { return Math.max(1, body.optInt("page", 1)); }
    }

    public final PusherStandIn pusher;
    public int gatewayDelayMs = 1500;
    public boolean verbose;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Timer timer = new Timer("api-stand-in-gateway", true);
    private final Random random = new Random();
    private final long startedAt = System.currentTimeMillis();
    private final JSONObject seed;
    private final List<JSONObject> listings, accounts, orders = new ArrayList<>(), support = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private int seq = 100, reference = 1000;

    /** Starts on the loopback address; port 0 takes a free one (see port()). pusher may be null. */
    public static ApiStandIn start(int port, PusherStandIn pusher) throws Exception {
        return new ApiStandIn(port, pusher);
    }

    public static void main(String[] args) throws Exception {
        PusherStandIn pusher = PusherStandIn.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        ApiStandIn api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, pusher);
        api.verbose = true;
        System.out.println("API stand-in    http://127.0.0.1:" + api.port() + "/api/v1/   -Dapi.url=http://127.0.0.1:" + api.port() + "/api/v1/");
        System.out.println("Pusher stand-in ws://127.0.0.1:" + pusher.port() + "   -Dpusher.host=127.0.0.1 -Dpusher.port=" + pusher.port());
        System.out.println("Store actions   POST http://127.0.0.1:" + api.port() + "/control/orders/{uuid}/{confirm|dispatch|conclude|cancel|pix|chat}");
        Thread.currentThread().join();
    }

    ApiStandIn(int port, PusherStandIn pusher) throws Exception {
        this.pusher = pusher;
        try (InputStream in = ApiStandIn.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        listings = list(seed.getJSONArray("listings"));
        accounts = new ArrayList<>();
        for (JSONObject a : list(seed.getJSONArray("accounts"))) accounts.add(account(a));
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        timer.cancel();
    }

    /** The SMS code last sent to a phone (runs and tests read it here instead of from an SMS). */
    public synchronized String codeFor(String phone) { return codes.get(digits(phone)); }

    /** The push token the server holds for the account with this e-mail (runs and tests read it here). */
    public synchronized String pushTokenOf(String email) {
        JSONObject a = find("email", email);
        return a == null ? null : a.optString("_pushToken", null);
    }

    /** One API call in-process, answered as the HTTP envelope. path is relative to api/v1/. */
    public synchronized JSONObject call(String method, String path, JSONObject body) throws JSONException {
        String res = answer(method, path, body == null ? new JSONObject() : body).toString();
        return new JSONObject(res.replace("@IMG@", "http://127.0.0.1:" + port() + "/images"));
    }

    // region HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/images/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                InputStream in = name.matches("[\\w.-]+") ? ApiStandIn.class.getResourceAsStream("img/" + name) : null;
                if (in == null) {
                    status = 404;
                    out = "not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    try (in) { out = in.readAllBytes(); }
                    // Every file found under img/ is sent as image/png, whatever its contents.
                    type = "image/png";
                }
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                String rel = path.startsWith("/api/v1/") ? path.substring(8) : path.startsWith("/control/") ? path.substring(1) : "?";
                JSONObject res;
                synchronized (this) { res = answer(ex.getRequestMethod(), rel, body); }
                String host = ex.getRequestHeaders().getFirst("Host");
                out = res.toString().replace("@IMG@", "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/images")
                        .getBytes(StandardCharsets.UTF_8);
                if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " -> " + (res.has("error") ? res.opt("error") : "ok"));
            }
        } catch (Exception e) {
            status = 400;
            out = ("{\"code\":400,\"error\":" + JSONObject.quote("Requisição inválida: " + e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONObject answer(String method, String rel, JSONObject body) {
        try {
            String[] p = rel.split("/");
            for (Route rt : routes) {
                String[] q = rt.parts;
                boolean rest = q[q.length - 1].equals("**");
                if (!rt.method.equals(method) || (rest ? p.length < q.length : p.length != q.length)) continue;
                List<String> args = new ArrayList<>();
                boolean ok = true;
                for (int i = 0; i < q.length && ok; i++) {
                    if (q[i].equals("**")) args.add(String.join("/", Arrays.copyOfRange(p, i, p.length)));
                    else if (q[i].equals("{}")) args.add(p[i]);
                    else ok = q[i].equals(p[i]);
                }
                if (ok) return o("data", rt.h.handle(new Req(args, body)));
            }
            throw new Fail(404, "Caminho desconhecido: " + method + " " + rel);
        } catch (Fail f) {
            return o("error", o("code", f.code, "message", f.getMessage()));
        } catch (Exception e) {
            return o("error", o("code", 400, "message", "Dados inválidos: " + e.getMessage()));
        }
    }

    private void on(String method, String path, Handler h) { routes.add(new Route(method, path.split("/"), h)); }

    // endregion

    private void routes() {
        on("POST", "accounts/sendVerificationCode", this::sendCode);
        on("POST", "accounts/validadeCode", this::checkCode);
        on("POST", "accounts/login", this::login);
        on("POST", "accounts/facebookLogin", this::facebookLogin);
        on("POST", "accounts/reminder", this::reminder);
        on("POST", "accounts", this::signUp);
        on("PUT", "accounts", this::updateAccount);
        on("POST", "accounts/updateStatistics", this::statistics);
        on("POST", "accounts/deleteAccount", r -> { accounts.remove(r.user()); return new JSONObject(); });
        on("GET", "accounts/timeline", r -> timeline(r.user()));
        on("POST", "accounts/removeFacebookLogin", this::removeFacebook);
        on("POST", "accounts/unbindAccount", this::unbind);
        on("POST", "accounts/validateReferral", this::referral);
        on("GET", "accounts/cards", r -> cards(r.user()));
        on("POST", "accounts/cards", this::addCard);
        on("DELETE", "accounts/cards/{}", r -> remove(r.user().getJSONArray("_cards"), r.id(0), "Cartão não encontrado"));
        on("GET", "addresses", this::addresses);
        on("POST", "addresses", r -> saveAddress(r, -1));
        on("PUT", "addresses/{}", r -> saveAddress(r, r.id(0)));
        on("DELETE", "addresses/{}", r -> remove(r.user().getJSONArray("_addresses"), r.id(0), "Endereço não encontrado"));
        on("GET", "bannerSearch/forCityWithProductsVideos", this::banners);
        on("GET", "bannerSearch/**", this::bannerSearch);
        on("GET", "payments/cashbackBalance", this::balance);
        on("GET", "payments/cashbackBalanceForListing/{}", r -> o("balanceInCents", specialAt(r.user(), r.id(0))));
        on("GET", "payments/cashbackStatement", this::statement);
        on("GET", "payments/cashbackSpecialStatement", this::specialStatement);
        on("GET", "chat/messagesForOrder/{}", r -> chat(myOrder(r.user(), r.arg(0)), true));
        on("POST", "chat/sendMessageForOrder", this::sendChat);
        on("POST", "favorites", this::addFavorite);
        on("DELETE", "favorites/{}", r -> remove(r.user().getJSONArray("_favorites"), r.id(0), "Favorito não encontrado"));
        on("GET", "favorites/check/{}", r -> o("favorite", has(r.user().getJSONArray("_favorites"), r.id(0)) ? 1 : 0));
        on("GET", "listings/favorites", this::favorites);
        on("GET", "listings/filters", this::filters);
        on("GET", "listings/filtersPromotions", r -> o("dynamic_filter", seed.getJSONArray("promotionFilters")));
        on("GET", "listings/fastFilters", this::fastFilters);
        on("GET", "listings/paymentMethods/{}", this::paymentMethods);
        on("GET", "listings", this::listingsNear);
        on("GET", "listings/{}", this::menu);
        on("GET", "reviews/pendent", this::pendingReviews);
        on("GET", "reviews/{}", this::listingReviews);
        on("GET", "reviews", this::doneReviews);
        on("POST", "reviews", this::sendReview);
        on("DELETE", "reviews/{}", this::deleteReview);
        on("GET", "config", this::config);
        on("GET", "inAppNotification", this::notification);
        on("POST", "inAppNotification/saw/{}", this::sawNotification);
        on("GET", "newsLetter", this::news);
        on("POST", "newsLetter/read/{}", this::readNews);
        on("GET", "newsLetter/open", this::openNews);
        on("POST", "orders", r -> order(r.user(), r.body));
        on("GET", "orders", this::orderList);
        on("GET", "orders/active", this::activeOrder);
        on("GET", "orders/orderFinish", this::orderFinish);
        on("GET", "orders/lastRedo", this::lastRedo);
        on("GET", "orders/{}", r -> out(myOrder(r.user(), r.arg(0)), false));
        on("POST", "orders/retry/{}", this::retry);
        on("POST", "orders/changePayment/{}", this::changePayment);
        on("GET", "products", r -> products(r, false));
        on("GET", "products/promotions", r -> products(r, true));
        on("POST", "support/sendNoContact", this::noContact);
        on("POST", "control/orders/{}/{}", r -> store(r.arg(0), r.arg(1), r.body.optString("message", null)));
        on("GET", "control/codes/{}", r -> o("code", codes.getOrDefault(digits(r.arg(0)), "")));
        on("POST", "control/config", this::setConfig);
        on("POST", "control/listings", this::addListing);
        on("POST", "control/banners", this::addBanner);
    }

    // region Accounts

    private JSONObject account(JSONObject a) throws JSONException {
        for (String k : new String[] {"_tokens", "_addresses", "_cards", "_favorites", "_read", "_seen"})
            if (!a.has(k)) a.put(k, new JSONArray());
        return a;
    }

    private JSONObject user(JSONObject a, String token) {
        return o("accessToken", token, "uuid", a.optString("uuid"), "email", a.optString("email"), "phone", a.optString("phone"),
                "contact", o("fullName", a.optString("fullName")), "affiliate_id", a.optString("affiliate_id"));
    }

    private String token(JSONObject a) throws JSONException {
        String t = UUID.randomUUID().toString().replace("-", "");
        a.getJSONArray("_tokens").put(t);
        return t;
    }

    private JSONObject find(String key, String value) {
        for (JSONObject a : accounts) if (a.optString(key).equalsIgnoreCase(value)) return a;
        return null;
    }

    private Object sendCode(Req r) {
        String phone = digits(r.body.optString("phone"));
        if (phone.length() < 6) throw new Fail(400, "Telefone inválido");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // No SMS is sent. The six-digit code is only kept in codes, where codeFor() and GET
        // control/codes/{phone} read it back, and it is printed when verbose is set.
        if (verbose) System.out.println("SMS to " + phone + ": code " + code);
        return o("message", "Enviamos um código por SMS para " + phone);
    }

    private Object checkCode(Req r) {
        String phone = digits(r.body.optString("phone"));
        if (!r.body.optString("code").equals(codes.get(phone))) throw new Fail(400, "Código incorreto. Confira o SMS e tente de novo.");
        codes.remove(phone);
        return o("message", "Telefone confirmado");
    }

    private Object signUp(Req r) throws Exception {
        JSONObject b = r.body, contact = b.optJSONObject("contact");
        String name = contact == null ? "" : contact.optString("full_name").trim(), email = b.optString("email").trim();
        checkCredentials(email, b.optString("password"), null);
        if (name.isEmpty()) throw new Fail(400, "Informe seu nome");
        String phone = digits(b.optString("phone"));
        if (phone.length() < 6) throw new Fail(400, "Telefone inválido");
        JSONObject inviter = null;
        String code = b.optString("affiliateId").trim();
        if (code.length() > 0 && (inviter = find("affiliate_id", code)) == null) throw new Fail(400, "Código de convite não encontrado");
        String first = Normalizer.normalize(name.split(" ")[0], Normalizer.Form.NFD).replaceAll("[^A-Za-z]", "").toUpperCase();
        JSONObject a = account(o("uuid", UUID.randomUUID().toString(), "email", email, "password", b.optString("password"),
                "phone", phone, "fullName", name, "affiliate_id", (first.isEmpty() ? "AMIGO" : first.substring(0, Math.min(6, first.length()))) + (seq++),
                "_pushToken", b.optString("pushToken", null)));
        if (inviter != null) a.put("_referredBy", inviter.getString("affiliate_id")).put("_referredAt", now());
        accounts.add(a);
        return user(a, token(a));
    }

    private void checkCredentials(String email, String password, JSONObject self) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "E-mail inválido");
        if (password.length() < 6) throw new Fail(400, "A senha precisa ter ao menos 6 caracteres");
        JSONObject other = find("email", email);
        if (other != null && other != self) throw new Fail(409, "Este e-mail já está cadastrado");
    }

    private Object login(Req r) throws Exception {
        JSONObject a = find("email", r.body.optString("email").trim());
        if (a == null || a.optString("password").isEmpty() || !a.optString("password").equals(r.body.optString("password")))
            throw new Fail(401, "E-mail ou senha incorretos");
        String phone = digits(r.body.optString("phone"));
        if (phone.length() >= 6) a.put("phone", phone);
        if (r.body.has("pushToken")) a.put("_pushToken", r.body.getString("pushToken"));
        return user(a, token(a));
    }

    /** A Facebook sign-in: the seed gives an account that signed up through Facebook the token its SDK would hand over. */
    private Object facebookLogin(Req r) throws Exception {
        String fbToken = r.body.optString("fbToken");
        JSONObject a = fbToken.isEmpty() ? null : find("_fbToken", fbToken);
        if (a == null || a.optInt("facebook") != 1) throw new Fail(400, "Entrar pelo Facebook não está disponível. Use e-mail e senha.");
        return user(a, token(a));
    }

    private Object reminder(Req r) {
        String email = r.body.optString("email").trim();
        if (find("email", email) == null) throw new Fail(404, "Não encontramos uma conta com este e-mail");
        // No e-mail is sent. The call only checks that the account exists and, when verbose is
        // set, prints a line.
        if (verbose) System.out.println("Password reminder to " + email);
        return o("message", "Enviamos as instruções para " + email);
    }

    private Object updateAccount(Req r) throws Exception {
        JSONObject a = r.user(), b = r.body, contact = b.optJSONObject("contact");
        if (b.has("phone")) {
            if (digits(b.getString("phone")).length() < 6) throw new Fail(400, "Telefone inválido");
            a.put("phone", digits(b.getString("phone")));
        }
        if (contact != null) {
            if (contact.optString("full_name").trim().isEmpty()) throw new Fail(400, "Informe seu nome");
            a.put("fullName", contact.optString("full_name").trim());
        }
        if (b.has("pushToken")) a.put("_pushToken", b.getString("pushToken"));
        return user(a, b.getString("token"));
    }

    private Object statistics(Req r) throws Exception {
        JSONObject a = r.userOrNull();
        if (a != null) {
            a.put("_city", r.body.optString("cidade", null)).put("_state", r.body.optString("estado", null));
            if (r.body.has("pushToken")) a.put("_pushToken", r.body.getString("pushToken"));
        }
        return new JSONObject();
    }

    private Object removeFacebook(Req r) throws Exception {
        JSONObject a = r.user();
        String email = r.body.optString("email").trim();
        checkCredentials(email, r.body.optString("password"), a);
        a.put("email", email).put("password", r.body.optString("password")).put("facebook", 0);
        return user(a, r.body.getString("token"));
    }

    private Object unbind(Req r) throws Exception {
        JSONObject a = r.user();
        if (!a.optString("password").equals(r.body.optString("password"))) throw new Fail(401, "Senha incorreta");
        a.put("_tokens", new JSONArray());
        return user(a, token(a));
    }

    private Object referral(Req r) throws Exception {
        JSONObject a = r.user(), inviter = find("affiliate_id", r.body.optString("code").trim());
        if (a.has("_referredBy")) throw new Fail(400, "Você já usou um código de convite");
        if (inviter == null) throw new Fail(404, "Código de convite não encontrado");
        if (inviter == a) throw new Fail(400, "Este é o seu próprio código");
        if (!ordersOf(a).isEmpty()) throw new Fail(400, "O código de convite vale só antes do primeiro pedido");
        a.put("_referredBy", inviter.getString("affiliate_id")).put("_referredAt", now());
        return user(a, r.body.getString("token"));
    }

    private Object timeline(JSONObject a) throws Exception {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        Map<String, int[]> byListing = new LinkedHashMap<>(), byCategory = new LinkedHashMap<>(), months = new LinkedHashMap<>(), years = new LinkedHashMap<>();
        for (JSONObject ord : ordersOf(a)) {
            if (ord.getInt("orderStatus") != 9) continue;
            JSONObject l = listing(ord.getLong("_listing"));
            cal.setTime(new Date(time(ord.getString("created_at"))));
            int saved = ord.getInt("discountValueInCents") + ord.getInt("listingCupomValueInCents")
                    + ord.getInt("cashbackAmountInCents") + ord.getInt("cashbackSpecialAmountInCents");
            count(byListing, "" + l.getInt("id"), 0);
            for (int i = 0; i < l.getJSONArray("_categories").length(); i++) count(byCategory, l.getJSONArray("_categories").getString(i), 0);
            count(cal.get(Calendar.YEAR) == year ? months : years, "" + (cal.get(Calendar.YEAR) == year ? cal.get(Calendar.MONTH) + 1 : cal.get(Calendar.YEAR)), saved);
        }
        if (byListing.isEmpty()) throw new Fail(404, "Ainda não há pedidos concluídos para a retrospectiva");
        JSONArray ls = new JSONArray(), cs = new JSONArray(), ms = new JSONArray(), ys = new JSONArray();
        for (Map.Entry<String, int[]> e : byListing.entrySet()) {
            JSONObject l = listing(Long.parseLong(e.getKey()));
            ls.put(o("title", l.getString("title"), "path", l.getJSONObject("image").getString("path"), "domain", "@IMG@", "count", e.getValue()[0]));
        }
        JSONArray titles = seed.getJSONArray("filters").getJSONObject(0).getJSONArray("items");
        for (Map.Entry<String, int[]> e : byCategory.entrySet())
            for (JSONObject t : list(titles)) if (t.getString("id").equals(e.getKey()))
                cs.put(o("id", Long.parseLong(e.getKey()), "title", t.getString("title"), "pedidos", e.getValue()[0]));
        for (Map.Entry<String, int[]> e : months.entrySet()) ms.put(o("ano", Integer.parseInt(e.getKey()), "pedidos", e.getValue()[0], "total_discount", e.getValue()[1]));
        for (Map.Entry<String, int[]> e : years.entrySet()) ys.put(o("ano", Integer.parseInt(e.getKey()), "pedidos", e.getValue()[0], "total_discount", e.getValue()[1]));
        return o("year", year, "listing", ls, "categories", cs, "thisYear", ms, "oldYears", ys);
    }

    private static void count(Map<String, int[]> m, String key, int value) {
        int[] c = m.computeIfAbsent(key, k -> new int[2]);
        c[0]++;
        c[1] += value;
    }

    private Object config(Req r) throws Exception {
        JSONObject a = r.userOrNull(), c = new JSONObject(seed.getJSONObject("config").toString());
        c.put("can_refer", a != null && !a.has("_referredBy") && ordersOf(a).isEmpty() ? 1 : 0);
        c.put("facebook_user", a == null ? 0 : a.optInt("facebook", 0));
        return c;
    }

    // endregion

    // region Cards, addresses, favorites

    private Object cards(JSONObject a) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(a.getJSONArray("_cards"))) out.put(strip(c).put("isExpiredCreditCard", expired(c) ? 1 : 0));
        return out;
    }

    private static boolean expired(JSONObject card) {
        Calendar now = Calendar.getInstance();
        int y = 2000 + card.optInt("_year"), m = card.optInt("_month");
        return y < now.get(Calendar.YEAR) || (y == now.get(Calendar.YEAR) && m < now.get(Calendar.MONTH) + 1);
    }

    private Object addCard(Req r) throws Exception {
        JSONObject a = r.user(), b = r.body, brand = null;
        for (JSONObject x : list(seed.getJSONArray("cardBrands"))) if (x.getString("name").equalsIgnoreCase(b.optString("creditCardBrand"))) brand = x;
        if (brand == null) throw new Fail(400, "Bandeira não aceita");
        String number = digits(b.optString("creditCardNumber"));
        if (!Arrays.asList(brand.getString("length").split(":")).contains("" + number.length()) || !luhn(number))
            throw new Fail(400, "Número do cartão inválido");
        int month = b.optInt("creditCardExpMonth"), year = b.optInt("creditCardExpYear");
        if (month < 1 || month > 12 || year < 0 || year > 99) throw new Fail(400, "Validade inválida");
        if (!b.optString("creditCardSecurityCode").matches("\\d{3,4}")) throw new Fail(400, "Código de segurança inválido");
        if (b.optString("creditCardHolderName").trim().isEmpty()) throw new Fail(400, "Informe o nome impresso no cartão");
        String doc = digits(b.optString("CPF", b.optString("CNPJ")));
        if (doc.length() != 11 && doc.length() != 14) throw new Fail(400, "CPF ou CNPJ inválido");
        // The full card number is not stored, only its last four digits in the mask. _declines
        // records whether the number ends in 0002, which gateway() later reads to refuse the
        // charge.
        JSONObject card = o("id", seq++, "maskedCreditCardNumber", "**** **** **** " + number.substring(number.length() - 4),
                "instantBuyKey", UUID.randomUUID().toString(), "creditCardBrand", brand.getString("name"), "creditCardBrandId", brand.getLong("id"),
                "name", b.optString("name", null), "_month", month, "_year", year, "_declines", number.endsWith("0002"));
        if (expired(card)) throw new Fail(400, "Cartão vencido");
        a.getJSONArray("_cards").put(card);
        return o("message", "Cartão cadastrado");
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return n.length() > 0 && sum % 10 == 0;
    }

    private Object addresses(Req r) throws Exception {
        JSONObject l = r.body.optLong("listing_id", -1) > 0 ? listing(r.body.getLong("listing_id")) : null;
        JSONArray out = new JSONArray();
        for (JSONObject ad : list(r.user().getJSONArray("_addresses"))) out.put(address(ad, l, r.body.optInt("order_value", 0)));
        return out;
    }

    /** The address as the app reads it; with a listing, shipping.value is its fee there (null: not served). */
    private JSONObject address(JSONObject ad, JSONObject l, int orderCents) throws Exception {
        JSONObject out = strip(ad);
        if (l != null) {
            Object fee = fee(l, ad.getDouble("latitude"), ad.getDouble("longitude"));
            if (fee != JSONObject.NULL && l.has("shippingFreeValue") && orderCents >= l.getJSONObject("shippingFreeValue").getInt("value")) fee = 0.0;
            out.put("shipping", o("value", fee));
        }
        return out;
    }

    private Object saveAddress(Req r, long id) throws Exception {
        JSONArray mine = r.user().getJSONArray("_addresses");
        if (id >= 0) return address(fillAddress((JSONObject) find(mine, id, "Endereço não encontrado"), r.body), null, 0);
        JSONObject ad = fillAddress(o("id", -1), r.body).put("id", seq++);
        mine.put(ad);
        return address(ad, null, 0);
    }

    private JSONObject fillAddress(JSONObject ad, JSONObject b) throws Exception {
        for (String k : new String[] {"logradouro", "cidade", "estado"})
            if (b.optString(k).trim().isEmpty()) throw new Fail(400, "Endereço incompleto: informe " + k);
        if (Double.isNaN(b.optDouble("latitude")) || Double.isNaN(b.optDouble("longitude"))) throw new Fail(400, "Endereço sem localização");
        for (String k : new String[] {"logradouro", "cidade", "estado", "bairro", "complemento", "reference"}) ad.put(k, b.optString(k, ""));
        if (ad.getString("bairro").isEmpty()) ad.put("bairro", ad.getString("cidade"));
        return ad.put("numero", b.optInt("numero", -1)).put("latitude", b.getDouble("latitude")).put("longitude", b.getDouble("longitude"));
    }

    private Object addFavorite(Req r) throws Exception {
        JSONObject a = r.user();
        long id = listing(r.body.optLong("listing_id")).getLong("id");
        if (!has(a.getJSONArray("_favorites"), id)) a.getJSONArray("_favorites").put(id);
        return new JSONObject();
    }

    private Object favorites(Req r) throws Exception {
        JSONObject f = r.body.optJSONObject("dynamic_filter");
        if (f == null) f = new JSONObject();
        f.put("favorites", new JSONArray().put(1));
        return page(findListings(r, f, null, true), r.page());
    }

    // endregion

    // region Listings, products, banners, filters

    private JSONObject listing(long id) {
        for (JSONObject l : listings) if (l.optLong("id") == id) return l;
        throw new Fail(404, "Estabelecimento não encontrado");
    }

    /** The listing as the app reads it, with delivery worked out for the place (lat, lng) (NaN: unknown). */
    private JSONObject pub(JSONObject l, double lat, double lng, JSONObject user, boolean ads) throws Exception {
        JSONObject p = strip(l), s = l.getJSONObject("_ship"), ship = new JSONObject();
        p.remove("menu");
        p.put("deliveryOpen", l.getInt("_open"));
        ship.put("shipping", o("label", s.getString("label"), "time", s.getInt("time"), "value", Double.isNaN(lat) ? JSONObject.NULL : fee(l, lat, lng)));
        if (l.has("_pickup")) ship.put("pickup", l.getJSONObject("_pickup"));
        p.put("shipping", ship);
        JSONArray hours = new JSONArray();
        for (int d = 1; d <= 7; d++) hours.put(o("day", d, "opening", l.getJSONArray("_hours").getString(0), "closing", l.getJSONArray("_hours").getString(1)));
        p.put("listingHours", hours);
        List<JSONObject> reviews = reviewsOf(l.getLong("id"));
        double sum = 0;
        for (JSONObject rv : reviews) sum += rv.getDouble("score");
        if (!reviews.isEmpty()) p.put("listingRating", o("total", reviews.size(), "score", Math.round(sum * 10 / reviews.size()) / 10.0));
        if (user != null && l.has("cashbackSpecial")) p.put("cashbackSpecialAmount", o("valueInCents", specialAt(user, l.getLong("id"))));
        if (!ads && p.has("advertisement")) p.put("advertisement", 0);
        return p;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** Delivery fee in reais (base + per km, rounded to R$ 0,50), or JSON null beyond the listing's radius. */
    private static Object fee(JSONObject l, double lat, double lng) throws JSONException {
        JSONObject s = l.getJSONObject("_ship");
        double d = km(l.getDouble("latitude"), l.getDouble("longitude"), lat, lng);
        if (d > s.getDouble("radiusKm")) return JSONObject.NULL;
        return Math.round((s.getDouble("base") + s.getDouble("perKm") * d) * 2) / 2.0;
    }

    private static boolean near(JSONObject l, JSONObject b) {
        double lat = b.optDouble("latitude"), lng = b.optDouble("longitude");
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) return km(l.optDouble("latitude"), l.optDouble("longitude"), lat, lng) <= 30;
        return !b.has("cidade") || b.optString("cidade").equalsIgnoreCase(l.optString("_city"));
    }

    private boolean matches(JSONObject l, JSONObject p, JSONObject filter, JSONObject user) throws Exception {
        if (filter == null) return true;
        for (String key : keys(filter)) {
            JSONArray ids = filter.optJSONArray(key);
            boolean any = false, some = false;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.getString(i);
                if (id.equals("-1")) continue;
                some = true;
                any |= key.equals("categories") ? has(l.getJSONArray("_categories"), id)
                        : key.equals("offline_payment_methods") ? has(l.getJSONArray("_payments"), id)
                        : key.equals("favorites") ? user != null && has(user.getJSONArray("_favorites"), l.getLong("id"))
                        : feature(l, p, id);
            }
            if (some && !any) return false;
        }
        return true;
    }

    private static boolean feature(JSONObject l, JSONObject p, String id) {
        switch (id) {
            case "aberto": return l.optInt("_open") == 1;
            case "retirada": return l.has("_pickup");
            case "pix": return l.optInt("hasPix") == 1;
            case "cupom": return l.has("listingCupomAvailable");
            case "cashback": return l.has("cashbackSpecial");
            case "promo": return p != null && p.optDouble("valueOriginal", 0) > p.optDouble("value");
            default: return false;
        }
    }

    private static String plain(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static boolean found(String search, String... texts) {
        for (String t : texts) if (plain(t).contains(plain(search).trim())) return true;
        return false;
    }

    private List<JSONObject> findListings(Req r, JSONObject filter, String search, boolean anywhere) throws Exception {
        JSONObject b = r.body, user = r.userOrNull();
        List<String> skip = Arrays.asList(b.optString("exclude_list").split(","));
        boolean ads = String.valueOf(b.opt("highlight")).matches("true|1");
        double lat = b.optDouble("latitude"), lng = b.optDouble("longitude");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : listings) {
            if ((!anywhere && !near(l, b)) || !matches(l, null, filter, user)) continue;
            boolean hit = search == null || found(search, l.getString("title"), l.getString("info"));
            for (JSONObject c : list(l.getJSONArray("menu")))
                for (JSONObject p : list(c.getJSONArray("products"))) hit |= found(search, p.getString("title"), p.getString("description"));
            // An excluded listing (an ad the app already shows) keeps its place, so the pages after it do not shift; page() leaves it out.
            if (hit) out.add(skip.contains(l.getString("id")) ? pub(l, lat, lng, user, ads).put("_shown", true) : pub(l, lat, lng, user, ads));
        }
        out.sort((x, y) -> x.optInt("deliveryOpen") != y.optInt("deliveryOpen") ? y.optInt("deliveryOpen") - x.optInt("deliveryOpen")
                : x.optInt("advertisement") != y.optInt("advertisement") ? y.optInt("advertisement") - x.optInt("advertisement")
                : Double.compare(km(x.optDouble("latitude"), x.optDouble("longitude"), lat, lng), km(y.optDouble("latitude"), y.optDouble("longitude"), lat, lng)));
        return out;
    }

    private Object listingsNear(Req r) throws Exception {
        String search = r.body.optString("search", "").trim();
        return page(findListings(r, r.body.optJSONObject("dynamic_filter"), search.isEmpty() ? null : search, false), r.page());
    }

    private Object menu(Req r) throws Exception {
        JSONObject l = listing(r.id(0)), p = pub(l, r.body.optDouble("latitude"), r.body.optDouble("longitude"), r.userOrNull(), true);
        p.put("menu", l.getJSONArray("menu"));
        return payments(l, p);
    }

    private JSONObject payments(JSONObject l, JSONObject p) throws Exception {
        JSONArray pay = new JSONArray(), online = new JSONArray();
        for (JSONObject m : list(seed.getJSONArray("paymentMethods"))) if (has(l.getJSONArray("_payments"), m.getLong("id"))) pay.put(m);
        for (JSONObject m : list(seed.getJSONArray("cardBrands"))) if (has(l.optJSONArray("_brands"), m.getLong("id"))) online.put(m);
        return p.put("listingPayment", pay).put("onlinePayment", online.length() > 0 ? online : JSONObject.NULL);
    }

    private Object paymentMethods(Req r) throws Exception {
        JSONObject a = r.user(), l = listing(r.id(0));
        return o("listing", payments(l, pub(l, Double.NaN, Double.NaN, a, true)), "cards", cards(a));
    }

    private Object products(Req r, boolean promotions) throws Exception {
        String search = r.body.optString("search", "").trim();
        return page(findProducts(r, promotions ? r.body.optJSONObject("dynamic_filter") : null, search.isEmpty() ? null : search, promotions), r.page());
    }

    private List<JSONObject> findProducts(Req r, JSONObject filter, String search, boolean promoOnly) throws Exception {
        JSONObject b = r.body, user = r.userOrNull();
        List<String> skip = Arrays.asList(b.optString("exclude_list").split(","));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : listings) {
            if (!near(l, b)) continue;
            JSONObject pl = null;
            for (JSONObject c : list(l.getJSONArray("menu")))
                for (JSONObject p : list(c.getJSONArray("products"))) {
                    if ((promoOnly && !feature(l, p, "promo")) || skip.contains(p.getString("id")) || !matches(l, p, filter, user)
                            || (search != null && !found(search, p.getString("title"), p.getString("description")))) continue;
                    if (pl == null) pl = pub(l, b.optDouble("latitude"), b.optDouble("longitude"), user, true);
                    out.add(new JSONObject(p.toString()).put("listing", pl));
                }
        }
        out.sort((x, y) -> x.optJSONObject("listing").optInt("deliveryOpen") != y.optJSONObject("listing").optInt("deliveryOpen")
                ? y.optJSONObject("listing").optInt("deliveryOpen") - x.optJSONObject("listing").optInt("deliveryOpen")
                : y.optInt("advertisement") - x.optInt("advertisement"));
        return out;
    }

    private JSONObject banner(JSONObject b) throws Exception {
        JSONObject out = strip(b);
        if (b.has("_hours")) out.put("time_to_end", (int) ((startedAt + b.getLong("_hours") * 3600000 - System.currentTimeMillis()) / 60000));
        return out;
    }

    private Object banners(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject b : list(seed.getJSONArray("banners")))
            if ((!b.has("_city") || b.getString("_city").equalsIgnoreCase(r.body.optString("cidade"))) && banner(b).optInt("time_to_end", 1) > 0) out.put(banner(b));
        return out;
    }

    /** bannerSearch/{id}, bannerSearch/{endpoint} and bannerSearch/{endpoint}/{couponValueCents}. */
    private Object bannerSearch(Req r) throws Exception {
        String rest = r.arg(0);
        for (JSONObject b : list(seed.getJSONArray("banners"))) {
            String ep = b.getString("endpoint").replaceFirst("^/", "");
            if (rest.equals(b.getString("id"))) return banner(b);
            if (rest.equals(ep) && b.getInt("product") == 1) return page(findProducts(r, b.getJSONObject("_match"), null, false), r.page());
            if (rest.equals(ep)) return page(findListings(r, b.optJSONObject("_match"), null, false), r.page());
            if (b.getInt("listingCupom") == 1 && rest.startsWith(ep + "/")) {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject l : findListings(r, null, null, false))
                    if (l.has("listingCupomAvailable")
                            && (l.getJSONObject("listingCupomAvailable").getInt("valueInCents") + "").equals(rest.substring(ep.length() + 1))) out.add(l);
                return page(out, r.page());
            }
        }
        throw new Fail(404, "Banner não encontrado");
    }

    /** The seed's filters plus the pay-on-delivery methods, from the payment methods the listings take. */
    private Object filters(Req r) throws Exception {
        JSONArray out = new JSONArray(seed.getJSONArray("filters").toString()), items = new JSONArray();
        for (JSONObject m : list(seed.getJSONArray("paymentMethods"))) items.put(o("id", m.getString("id"), "title", m.getString("title")));
        return o("dynamic_filter", out.put(o("name", "offline_payment_methods", "header", "Pagamento na entrega", "quantity", 0, "items", items)));
    }

    /** The operator's side of config: each key of the body replaces the one published (JSON null removes it). */
    private Object setConfig(Req r) throws Exception {
        JSONObject c = seed.getJSONObject("config");
        for (String k : keys(r.body)) if (r.body.isNull(k)) c.remove(k); else c.put(k, r.body.get(k));
        return c;
    }

    /** A store joins: a copy of listing "from" under a new id, with the body's other keys over it. */
    private Object addListing(Req r) throws Exception {
        JSONObject l = new JSONObject(listing(r.body.getLong("from")).toString());
        for (String k : keys(r.body)) if (!k.equals("from")) l.put(k, r.body.get(k));
        listings.add(l.put("id", seq++).put("uuid", UUID.randomUUID().toString()));
        return strip(l);
    }

    /** The operator publishes a banner: the body, under a new id. */
    private Object addBanner(Req r) throws Exception {
        JSONObject b = new JSONObject(r.body.toString()).put("id", seq++);
        seed.getJSONArray("banners").put(b);
        return banner(b);
    }

    private Object fastFilters(Req r) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < seed.getJSONArray("fastFilters").length(); i++) {
            JSONObject row = new JSONObject();
            JSONArray names = seed.getJSONArray("fastFilters").getJSONArray(i);
            for (int k = 0; k < names.length(); k++) {
                JSONObject h = null;
                if (names.get(k) instanceof JSONObject) {
                    h = new JSONObject(names.get(k).toString());
                    JSONArray items = new JSONArray();
                    for (JSONObject b : list(seed.getJSONArray("banners"))) if (has(h.getJSONArray("banners"), b.getLong("id"))) items.put(banner(b));
                    h.remove("banners");
                    h.put("items", items);
                } else for (JSONObject f : list(seed.getJSONArray("filters"))) if (f.getString("name").equals(names.getString(k))) h = new JSONObject(f.toString());
                row.put((String) h.remove("name"), h);
            }
            rows.put(row);
        }
        return o("fast_filter", rows);
    }

    // endregion

    // region Orders

    private List<JSONObject> ordersOf(JSONObject a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).optString("_account").equals(a.optString("uuid"))) out.add(orders.get(i));
        return out;
    }

    private JSONObject myOrder(JSONObject a, String uuid) {
        for (JSONObject ord : ordersOf(a)) if (ord.optString("uuid").equals(uuid)) return ord;
        throw new Fail(404, "Pedido não encontrado");
    }

    private JSONObject out(JSONObject ord, boolean simple) throws Exception {
        JSONObject out = strip(ord);
        out.put("chatStatus", ord.optInt("_unread") > 0 ? 1 : 0);
        if (ord.getInt("orderStatus") == 9) out.put("redo", 1);
        if (simple) out.remove("orderProducts");
        return out;
    }

    private static int cents(double reais) { return (int) Math.round(reais * 100); }

    private static int due(JSONObject ord) {
        return cents(ord.optDouble("subtotal")) + cents(ord.optDouble("shipping")) + ord.optInt("extraTax")
                - ord.optInt("discountValueInCents") - ord.optInt("listingCupomValueInCents")
                - ord.optInt("cashbackAmountInCents") - ord.optInt("cashbackSpecialAmountInCents");
    }

    /** POST orders: prices the sent cart; with simulate "true" only answers the priced order. */
    private Object order(JSONObject a, JSONObject b) throws Exception {
        boolean simulate = "true".equals(b.optString("simulate"));
        JSONObject l = listing(b.optLong("listing_id")), ad, op = b.optJSONObject("onlinePayment");
        if (op == null) op = new JSONObject();
        if (l.getInt("_open") != 1) throw new Fail(400, "O estabelecimento está fechado agora");
        if (b.has("address_id")) ad = (JSONObject) find(a.getJSONArray("_addresses"), b.getLong("address_id"), "Endereço não encontrado");
        else ad = fillAddress(o("id", -1), b.getJSONObject("address"));
        boolean pickup = "pickup".equals(b.optString("shipping_type"));
        if (pickup && !l.has("_pickup")) throw new Fail(400, "Este estabelecimento não faz retirada no local");

        JSONArray lines = b.optJSONArray("products"), orderProducts = new JSONArray();
        if (lines == null || lines.length() == 0) throw new Fail(400, "O carrinho está vazio");
        Map<Long, Integer> promoUsed = new HashMap<>();
        int subtotal = 0, items = 0;
        for (JSONObject line : list(lines)) {
            JSONObject p = null;
            for (JSONObject c : list(l.getJSONArray("menu"))) for (JSONObject x : list(c.getJSONArray("products"))) if (x.getLong("id") == line.optLong("product_id")) p = x;
            if (p == null) throw new Fail(400, "Um produto do carrinho não está mais disponível");
            int qty = line.optInt("qty");
            if (qty < 1) throw new Fail(400, "Quantidade inválida");
            items += qty;
            JSONObject chosen = line.optJSONObject("product_extra"), qtys = line.optJSONObject("product_extra_qty");
            JSONArray orderExtras = new JSONArray();
            int extras = 0;
            for (JSONObject cat : list(p.optJSONArray("productExtraCategories"))) {
                JSONArray ids = chosen == null ? null : chosen.optJSONArray(cat.getString("id"));
                int n = 0, sum = 0, max = 0, split = Math.max(1, cat.getInt("split"));
                for (JSONObject e : list(cat.optJSONArray("productsExtras"))) {
                    if (!has(ids, e.getLong("id"))) continue;
                    int q = qtys == null ? 1 : qtys.optInt(e.getString("id"), 1);
                    n += q;
                    sum += cents(e.getDouble("value")) * q;
                    max = Math.max(max, cents(e.getDouble("value")));
                    JSONObject pc = new JSONObject(cat.toString());
                    pc.remove("productsExtras");
                    orderExtras.put(o("qty", q, "productExtra", new JSONObject(e.toString()).put("productExtraCategory", pc)));
                }
                String where = " em " + cat.getString("title") + " (" + p.getString("title") + ")";
                if (n < cat.getInt("minItens")) throw new Fail(400, "Escolha ao menos " + cat.getInt("minItens") + where);
                if (n > cat.getInt("maxItens") * split) throw new Fail(400, "Escolha no máximo " + cat.getInt("maxItens") * split + where);
                extras += split == 1 ? sum : cat.optInt("splitType") == 0 ? max : sum / split;
            }
            int promo = p.getInt("maxItens") > 0 ? Math.min(qty, Math.max(0, p.getInt("maxItens") - promoUsed.getOrDefault(p.getLong("id"), 0))) : qty;
            promoUsed.merge(p.getLong("id"), promo, Integer::sum);
            subtotal += promo * cents(p.getDouble("value")) + (qty - promo) * cents(p.getDouble("valueExtra")) + qty * extras;
            JSONObject prod = new JSONObject(p.toString());
            prod.remove("productExtraCategories");
            orderProducts.put(o("qty", qty, "observation", line.optString("observation", ""), "product", prod, "orderExtras", orderExtras));
        }
        if (l.has("cart_limit") && l.getInt("cart_limit") > 0 && items > l.getInt("cart_limit"))
            throw new Fail(400, "Este estabelecimento aceita até " + l.getInt("cart_limit") + " itens por pedido");

        int shipping = 0;
        if (!pickup) {
            Object fee = fee(l, ad.getDouble("latitude"), ad.getDouble("longitude"));
            if (fee == JSONObject.NULL) throw new Fail(400, "O estabelecimento não entrega neste endereço");
            boolean free = l.has("shippingFreeValue") && subtotal >= l.getJSONObject("shippingFreeValue").getInt("value");
            shipping = free ? 0 : cents((Double) fee);
        }
        JSONObject tax = seed.getJSONObject("config").getJSONObject("extra_tax");
        int cost = subtotal + shipping, min = tax.getInt("minOrder"), max = tax.getInt("maxOrder");
        int extraTax = min == max || (cost >= min && (max == 0 || cost <= max)) ? tax.getInt("value") : 0;
        int gross = cost + extraTax, discount = 0, listingCupom = 0;
        // The app's rule: the total before discounts, shipping and extra tax included, and never for pickup.
        if (!pickup && gross < cents(l.getDouble("minOrder"))) throw new Fail(400, "O pedido mínimo é de " + money(cents(l.getDouble("minOrder"))));

        String code = op.optString("couponCode", "").trim().toUpperCase();
        if (code.length() > 0) {
            JSONObject c = null;
            for (JSONObject x : list(seed.getJSONArray("coupons"))) if (x.getString("code").equals(code)) c = x;
            if (c == null) throw new Fail(400, "Cupom inválido ou expirado");
            if (subtotal < c.getInt("minOrderInCents"))
                throw new Fail(400, "Este cupom vale para pedidos a partir de " + money(c.getInt("minOrderInCents")));
            for (JSONObject ord : ordersOf(a))
                if (c.getBoolean("once") && code.equals(ord.optString("_coupon")) && ord.getInt("orderStatus") != 0) throw new Fail(400, "Você já usou este cupom");
            discount = Math.min(c.getInt("valueInCents"), gross);
        }
        if (op.has("listingCupom")) {
            JSONObject lc = l.optJSONObject("listingCupomAvailable");
            if (lc == null || lc.getInt("id") != op.getInt("listingCupom")) throw new Fail(310, "Este cupom não vale para este estabelecimento");
            if (subtotal < l.getInt("_cupomMin")) throw new Fail(310, "Este cupom vale para pedidos a partir de " + money(l.getInt("_cupomMin")));
            for (JSONObject ord : ordersOf(a))
                if (ord.optInt("_listingCupom", -1) == lc.getInt("id") && ord.getInt("orderStatus") != 0) throw new Fail(310, "Você já usou este cupom");
            listingCupom = Math.min(lc.getInt("valueInCents"), gross - discount);
        }
        int cashback = op.optInt("cashbackAmountInCents"), special = op.optInt("cashbackSpecialAmountInCents");
        if (cashback < 0 || cashback > wallet(a)[0]) throw new Fail(400, "Saldo de cashback insuficiente");
        if (special < 0 || special > specialAt(a, l.getLong("id"))) throw new Fail(400, "Saldo de cashback especial insuficiente");
        if (gross - discount - listingCupom - cashback - special < 0) throw new Fail(400, "Os descontos passam do valor do pedido");

        JSONObject cfg = seed.getJSONObject("config");
        JSONObject ord = o("uuid", simulate ? "" : UUID.randomUUID().toString(), "reference", simulate ? 0 : reference,
                "change", 0.0, "shipping", shipping / 100.0, "subtotal", subtotal / 100.0, "extraTax", extraTax,
                "shippingTime", (pickup ? l.getJSONObject("_pickup") : l.getJSONObject("_ship")).getInt("time"),
                "orderStatus", 1, "shippingType", pickup ? "Retirada" : "Entrega", "shippingTypeId", pickup ? 1 : 2, "created_at", now(),
                "listing", pub(l, ad.getDouble("latitude"), ad.getDouble("longitude"), a, true), "address", strip(ad),
                "orderProducts", orderProducts, "discountValueInCents", discount, "listingCupomValueInCents", listingCupom,
                "cashbackAmountInCents", cashback, "cashbackSpecialAmountInCents", special, "cashbackDonate", b.optInt("cashbackDonate"),
                "paymentStatus", 2, "isPix", 0, "paymentMethod", o("method", ""), "qr", "",
                "_account", a.getString("uuid"), "_listing", l.getLong("id"), "_coupon", code, "_listingCupom", op.optInt("listingCupom", -1), "_chat", new JSONArray());
        int paid = due(ord);
        boolean noCashback = cfg.getInt("cupomCashbackOff") == 1 && discount + listingCupom > 0;
        ord.put("cashbackCreditReceivedInCents", noCashback ? 0 : paid * l.getInt("cashbackPercentage") / 100);
        ord.put("cashbackSpecialCreditReceivedInCents", l.has("cashbackSpecial")
                ? (cfg.getInt("fullCashbackSpecial") == 1 ? gross : paid) * l.getJSONObject("cashbackSpecial").getInt("value") / 100 : 0);
        if (simulate) return out(ord, false);
        pay(ord, l, a, b);
        reference++;
        if (ad.getLong("id") < 0) {
            a.getJSONArray("_addresses").put(ad.put("id", seq++));
            ord.put("address", strip(ad));
        }
        orders.add(ord);
        return out(ord, false);
    }

    /** Takes payment p (pay_method_id, onlinePayment, change) for what the order still owes; a refused payment leaves the order as it was. */
    private void pay(JSONObject ord, JSONObject l, JSONObject a, JSONObject p) throws Exception {
        JSONObject op = p.optJSONObject("onlinePayment");
        if (op == null) op = new JSONObject();
        String method = p.optString("pay_method_id", "");
        int due = due(ord);
        JSONObject set = o("qr", "", "isPix", 0, "change", 0.0, "paymentStatus", 2), card = null;
        if (due <= 0) {
            set.put("paymentMethod", o("method", "Cashback e descontos"));
        } else if (op.optInt("isPix") == 1) {
            if (l.optInt("hasPix") != 1 || seed.getJSONObject("config").getInt("pixOn") != 1) throw new Fail(400, "Este estabelecimento não aceita Pix");
            String doc = digits(op.optString("document"));
            if (doc.length() != 11 && doc.length() != 14) throw new Fail(400, "Informe um CPF ou CNPJ válido para o Pix");
            // The Pix code is built here from the listing and the order, and the order waits in
            // paymentStatus 3. Nothing reports a payment until the store's side posts the pix
            // action to control/orders/{uuid}/pix, which sets status 2 and publishes
            // order_pix_processed.
            set.put("isPix", 1).put("paymentMethod", o("method", "Pix")).put("paymentStatus", 3).put("changePayment", 1).put("qr", pix(l, ord, due));
        } else if (op.has("accountCreditCardId")) {
            card = (JSONObject) find(a.getJSONArray("_cards"), op.getLong("accountCreditCardId"), "Cartão não encontrado");
            if (!has(l.optJSONArray("_brands"), card.getLong("creditCardBrandId")))
                throw new Fail(400, "Este estabelecimento não aceita " + card.getString("creditCardBrand") + " online");
            set.put("paymentMethod", o("method", "Pagamento Online", "accountCreditCard", o("maskedCreditCardNumber", card.getString("maskedCreditCardNumber"))));
            set.put("paymentStatus", 1).put("_card", card.getLong("id"));
        } else {
            JSONObject m = null;
            for (JSONObject x : list(seed.getJSONArray("paymentMethods"))) if (x.getString("id").equals(method) && has(l.getJSONArray("_payments"), x.getLong("id"))) m = x;
            if (m == null) throw new Fail(400, "Selecione uma forma de pagamento aceita por este estabelecimento");
            double change = p.optDouble("change", 0);
            if (m.getString("group").equals("cash") && change > 0 && cents(change) < due) throw new Fail(400, "O troco precisa ser para um valor maior que o total do pedido");
            set.put("paymentMethod", o("method", m.getString("title"), "image", m.getString("image"))).put("change", change);
        }
        ord.remove("canRetry");
        ord.remove("changePayment");
        for (String k : keys(set)) ord.put(k, set.get(k));
        ord.put("_pay", p);
        if (card != null) {
            String uuid = ord.getString("uuid");
            JSONObject charged = card;
            // No charge goes anywhere. After gatewayDelayMs, gateway() decides the outcome from
            // the stored card alone, and only if the order is still waiting on that same card at
            // status 1.
            timer.schedule(new TimerTask() { public void run() { gateway(uuid, charged); } }, gatewayDelayMs);
        }
    }

    /** The card gateway's answer, a moment after the order: a card that is expired or ends in 0002 is declined. */
    private synchronized void gateway(String uuid, JSONObject card) {
        // Every charge is accepted except one on an expired card or a card whose number ended in
        // 0002. A refused charge sets canRetry and changePayment, so that retry() or
        // changePayment() can take another payment.
        for (JSONObject ord : orders) {
            if (!ord.optString("uuid").equals(uuid) || ord.optInt("paymentStatus") != 1 || ord.optLong("_card") != card.optLong("id")) continue;
            boolean declined = expired(card) || card.optBoolean("_declines");
            try {
                if (declined) ord.put("paymentStatus", 0).put("canRetry", 1).put("changePayment", 1);
                else ord.put("paymentStatus", 2);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // A declined payment goes out as order_canceled, whose handler reloads the order.
            publish(ord, declined ? "order_canceled" : "order_payment_processed");
        }
    }

    /** A Pix "copia e cola" code (EMV BR Code) for the amount due, ending in its CRC16. */
    private static String pix(JSONObject l, JSONObject ord, int due) {
        String s = f("00", "01") + f("26", f("00", "br.gov.bcb.pix") + f("01", l.optString("uuid"))) + f("52", "0000") + f("53", "986")
                + f("54", String.format("%.2f", due / 100.0).replace(',', '.')) + f("58", "BR")
                + f("59", plain(l.optString("title")).toUpperCase()) + f("60", plain(l.optString("_city")).toUpperCase())
                + f("62", f("05", "PED" + ord.optInt("reference"))) + "6304";
        int crc = 0xFFFF;
        for (byte c : s.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (c & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return s + String.format("%04X", crc);
    }

    private static String f(String id, String value) { return id + String.format("%02d", value.length()) + value; }

    private void publish(JSONObject ord, String event) {
        if (pusher != null)
            pusher.publish(ord.optString("uuid"), event,
                    o("uuid", ord.optString("uuid"), "orderStatus", ord.optInt("orderStatus"), "paymentStatus", ord.optInt("paymentStatus")).toString());
    }

    /**
     * The store's side of an order: confirm, dispatch, conclude, cancel, pix (the Pix payment came
     * in) or chat (a message from the store). Publishes what OrderDetailActivity listens for.
     */
    public synchronized JSONObject store(String uuid, String action, String message) throws Exception {
        JSONObject ord = null;
        for (JSONObject x : orders) if (x.optString("uuid").equals(uuid)) ord = x;
        if (ord == null) throw new Fail(404, "Pedido não encontrado");
        int st = ord.getInt("orderStatus");
        switch (action) {
            case "confirm":
                if (st != 1 || ord.getInt("paymentStatus") != 2) throw new Fail(409, "O pedido não está aguardando confirmação");
                ord.put("orderStatus", 2).put("confirmed_at", now());
                publish(ord, "order_confirmed");
                break;
            case "dispatch":
                if (st != 2) throw new Fail(409, "Só um pedido confirmado sai para entrega");
                ord.put("orderStatus", 3).put("shipped_at", now());
                break;
            case "conclude":
                if (st != 2 && st != 3) throw new Fail(409, "Só um pedido confirmado pode ser concluído");
                ord.put("orderStatus", 9).put("_concludedAt", System.currentTimeMillis()).put("_review", o("token", UUID.randomUUID().toString(), "state", "pending"));
                break;
            case "cancel":
                if (st == 0 || st == 9) throw new Fail(409, "Este pedido já foi encerrado");
                ord.put("orderStatus", 0).put("canceled_at", now()).put("cancelReason", message == null ? "Cancelado pelo estabelecimento" : message);
                ord.remove("canRetry");
                ord.remove("changePayment");
                publish(ord, "order_canceled");
                break;
            case "pix":
                if (ord.getInt("isPix") != 1 || ord.getInt("paymentStatus") != 3) throw new Fail(409, "O pedido não espera um Pix");
                ord.put("paymentStatus", 2);
                ord.remove("changePayment");
                publish(ord, "order_pix_processed");
                break;
            case "chat":
                if (message == null || message.isBlank()) throw new Fail(400, "Mensagem vazia");
                ord.getJSONArray("_chat").put(o("message", message, "fromUser", 0, "created_at", now()));
                ord.put("_unread", ord.optInt("_unread") + 1);
                break;
            default:
                throw new Fail(404, "Ação desconhecida: " + action);
        }
        return out(ord, false);
    }

    private Object orderList(Req r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject ord : ordersOf(r.user())) out.add(out(ord, r.body.optBoolean("simple")));
        return page(out, r.page());
    }

    private Object activeOrder(Req r) throws Exception {
        for (JSONObject ord : ordersOf(r.user())) if (ord.getInt("orderStatus") >= 1 && ord.getInt("orderStatus") <= 5) return out(ord, false);
        throw new Fail(404, "Nenhum pedido em andamento");
    }

    private Object orderFinish(Req r) throws Exception {
        JSONObject res = new JSONObject();
        List<JSONObject> mine = ordersOf(r.user());
        if (mine.isEmpty()) return res;
        JSONObject last = mine.get(0);
        // The review offered is that of the customer's latest order still waiting for one (the app asks once an order is confirmed).
        for (JSONObject ord : mine)
            if (!res.has("review") && ord.has("_review") && ord.getJSONObject("_review").getString("state").equals("pending")) res.put("review", pending(ord));
        if (last.getInt("orderStatus") >= 2 && !last.optBoolean("_finishShown")) {
            res.put("banner", seed.getJSONObject("finishBanner"));
            last.put("_finishShown", true);
        }
        return res;
    }

    private Object lastRedo(Req r) throws Exception {
        JSONArray out = new JSONArray();
        List<Long> seen = new ArrayList<>();
        for (JSONObject ord : ordersOf(r.user()))
            if (ord.getInt("orderStatus") == 9 && !seen.contains(ord.getLong("_listing")) && out.length() < 3) {
                seen.add(ord.getLong("_listing"));
                out.put(out(ord, false));
            }
        return out;
    }

    private Object retry(Req r) throws Exception {
        JSONObject a = r.user(), old = myOrder(a, r.arg(0));
        if (old.optInt("canRetry") != 1) throw new Fail(409, "Este pedido não pode ser reenviado");
        JSONObject ord = new JSONObject(old.toString());
        ord.put("uuid", UUID.randomUUID().toString()).put("reference", reference).put("created_at", now()).put("orderStatus", 1).put("_chat", new JSONArray());
        for (String k : new String[] {"_unread", "_card", "_finishShown", "confirmed_at", "shipped_at", "canceled_at", "cancelReason"}) ord.remove(k);
        pay(ord, listing(ord.getLong("_listing")), a, r.body.has("pay_method_id") ? r.body : ord.getJSONObject("_pay"));
        reference++;
        old.put("orderStatus", 0).put("canceled_at", now()).put("cancelReason", "Reenviado como pedido #" + ord.getInt("reference"));
        old.remove("canRetry");
        old.remove("changePayment");
        orders.add(ord);
        return out(ord, false);
    }

    private Object changePayment(Req r) throws Exception {
        JSONObject a = r.user(), ord = myOrder(a, r.arg(0));
        if (!ord.has("changePayment") || ord.getInt("orderStatus") != 1) throw new Fail(409, "A forma de pagamento deste pedido não pode ser trocada");
        pay(ord, listing(ord.getLong("_listing")), a, r.body);
        return out(ord, false);
    }

    private Object noContact(Req r) throws Exception {
        JSONObject a = r.user(), ord = myOrder(a, r.body.optString("order"));
        support.add(o("account", a.getString("uuid"), "order", ord.getString("uuid"), "created_at", now()));
        return o("message", "Recebemos seu aviso sobre o pedido #" + ord.getInt("reference") + ". Vamos falar com o estabelecimento e retornamos em breve.");
    }

    private Object chat(JSONObject ord, boolean read) throws Exception {
        if (read) ord.remove("_unread");
        return ord.getJSONArray("_chat");
    }

    private Object sendChat(Req r) throws Exception {
        JSONObject ord = myOrder(r.user(), r.body.optString("uuid"));
        if (listing(ord.getLong("_listing")).optInt("hasIntegration") == 1) throw new Fail(400, "Este estabelecimento não atende pelo chat");
        if (r.body.optString("message").isBlank()) throw new Fail(400, "Escreva uma mensagem");
        ord.getJSONArray("_chat").put(o("message", r.body.getString("message").trim(), "fromUser", 1, "created_at", now()));
        return chat(ord, true);
    }

    // endregion

    // region Cashback

    /** balance, pending, debit, balanceSpecial, pendingSpecial, debitSpecial, in cents. */
    private int[] wallet(JSONObject a) throws Exception {
        int[] w = new int[6];
        for (JSONObject ord : ordersOf(a)) {
            int st = ord.getInt("orderStatus");
            if (st == 0) continue;
            w[2] += ord.getInt("cashbackAmountInCents");
            w[5] += ord.getInt("cashbackSpecialAmountInCents");
            if (ord.getInt("cashbackDonate") == 1) continue;
            if (st == 9) w[0] += ord.getInt("cashbackCreditReceivedInCents");
            else {
                w[1] += ord.getInt("cashbackCreditReceivedInCents");
                w[4] += ord.getInt("cashbackSpecialCreditReceivedInCents");
            }
        }
        for (JSONObject b : bonuses(a)) w[b.getInt("status") == 2 ? 0 : 1] += b.getInt("valueInCents");
        w[0] = Math.max(0, w[0] - w[2]);
        for (JSONObject l : listings) w[3] += specialAt(a, l.getLong("id"));
        return w;
    }

    /** Special cashback usable at one listing: credits of concluded orders there for 30 days, less what was used. */
    private int specialAt(JSONObject a, long listingId) throws Exception {
        int v = 0;
        for (JSONObject ord : ordersOf(a)) {
            if (ord.getLong("_listing") != listingId || ord.getInt("orderStatus") == 0) continue;
            v -= ord.getInt("cashbackSpecialAmountInCents");
            if (ord.getInt("orderStatus") == 9 && ord.getInt("cashbackDonate") != 1 && ord.getLong("_concludedAt") + 30 * DAY > System.currentTimeMillis())
                v += ord.getInt("cashbackSpecialCreditReceivedInCents");
        }
        return Math.max(0, v);
    }

    /** Invite rewards: the friend's credit at once, the inviter's once the friend's first order is concluded. */
    private List<JSONObject> bonuses(JSONObject a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject cfg = seed.getJSONObject("config");
        if (cfg.getInt("inviteMoney") != 1) return out;
        JSONObject inviter = a.has("_referredBy") ? find("affiliate_id", a.getString("_referredBy")) : null;
        if (inviter != null)
            out.add(o("type", 2, "status", 2, "valueInCents", cfg.getInt("inviteMoneyFriend"), "created_at", a.getString("_referredAt"),
                    "referenced", o("full_name", inviter.getString("fullName"), "picture", "")));
        for (JSONObject friend : accounts) {
            if (!a.getString("affiliate_id").equals(friend.optString("_referredBy"))) continue;
            boolean done = false;
            for (JSONObject ord : ordersOf(friend)) done |= ord.getInt("orderStatus") == 9;
            out.add(o("type", done ? 3 : 4, "status", done ? 2 : 1, "valueInCents", cfg.getInt("inviteMoneyQtd"),
                    "created_at", friend.getString("_referredAt"), "name", friend.getString("fullName")));
        }
        return out;
    }

    private Object balance(Req r) throws Exception {
        int[] w = wallet(r.user());
        return o("balanceInCents", w[0], "pendingCreditInCents", w[1], "debitInCents", w[2],
                "balanceSpecialInCents", w[3], "pendingSpecialInCents", w[4], "debitSpecialInCents", w[5]);
    }

    private Object statement(Req r) throws Exception {
        JSONObject a = r.user();
        List<JSONObject> out = new ArrayList<>(bonuses(a));
        for (JSONObject ord : ordersOf(a)) {
            JSONObject l = listing(ord.getLong("_listing"));
            JSONObject ref = o("uuid", ord.getString("uuid"), "reference", "" + ord.getInt("reference"), "created_at", ord.getString("created_at"));
            JSONObject ls = o("id", l.getInt("id"), "title", l.getString("title"), "image", l.getJSONObject("image"));
            int st = ord.getInt("orderStatus"), credit = ord.getInt("cashbackCreditReceivedInCents");
            if (ord.getInt("cashbackAmountInCents") > 0 && st != 0)
                out.add(o("type", 1, "status", 2, "valueInCents", ord.getInt("cashbackAmountInCents"), "order", ref, "listing", ls));
            if (credit > 0)
                out.add(o("type", st == 0 ? 6 : ord.getInt("cashbackDonate") == 1 ? 7 : 2, "status", st == 9 || st == 0 ? 2 : 1,
                        "valueInCents", credit, "order", ref, "listing", ls));
        }
        out.sort((x, y) -> date(y).compareTo(date(x)));
        return page(out, r.page());
    }

    private static String date(JSONObject entry) {
        return entry.has("order") ? entry.optJSONObject("order").optString("created_at") : entry.optString("created_at");
    }

    private Object specialStatement(Req r) throws Exception {
        JSONObject a = r.user();
        JSONArray out = new JSONArray();
        for (JSONObject l : listings) {
            int value = specialAt(a, l.getLong("id")), pending = 0;
            long expire = System.currentTimeMillis() + 30 * DAY;
            for (JSONObject ord : ordersOf(a)) {
                if (ord.getLong("_listing") != l.getLong("id") || ord.getInt("cashbackDonate") == 1) continue;
                int st = ord.getInt("orderStatus");
                if (st >= 1 && st <= 5) pending += ord.getInt("cashbackSpecialCreditReceivedInCents");
                if (st == 9 && ord.getInt("cashbackSpecialCreditReceivedInCents") > 0 && ord.getLong("_concludedAt") + 30 * DAY > System.currentTimeMillis())
                    expire = Math.min(expire, ord.getLong("_concludedAt") + 30 * DAY);
            }
            if (value > 0 || pending > 0)
                out.put(o("valueIncents", value, "pendent", pending, "expire", fmt(expire),
                        "listing", o("id", l.getInt("id"), "title", l.getString("title"), "image", l.getJSONObject("image"))));
        }
        return out;
    }

    // endregion

    // region Reviews

    private JSONObject pending(JSONObject ord) throws Exception {
        JSONObject l = listing(ord.getLong("_listing"));
        JSONObject ls = o("title", l.getString("title"), "image", l.getJSONObject("image"));
        return o("order", o("listing", ls, "reference", ord.getInt("reference"), "createdAt", ord.getString("created_at")),
                "orderUuid", ord.getString("uuid"), "token", ord.getJSONObject("_review").getString("token"), "shipping_type", ord.getInt("shippingTypeId") == 1 ? 0 : 1);
    }

    private Object pendingReviews(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject ord : ordersOf(r.user())) if (ord.has("_review") && ord.getJSONObject("_review").getString("state").equals("pending")) out.put(pending(ord));
        return out;
    }

    private Object doneReviews(Req r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject ord : ordersOf(r.user())) {
            JSONObject rv = ord.optJSONObject("_review");
            if (rv == null || !rv.getString("state").equals("done")) continue;
            JSONObject l = listing(ord.getLong("_listing")), c = new JSONObject(rv.toString());
            c.remove("token");
            c.remove("state");
            JSONObject ls = o("title", l.getString("title"), "image", l.getJSONObject("image"));
            out.add(c.put("order", o("listing", ls, "reference", ord.getLong("reference"), "orderUuid", ord.getString("uuid"))));
        }
        return page(out, r.page());
    }

    private Object sendReview(Req r) throws Exception {
        JSONObject b = r.body, ord = myOrder(r.user(), b.optString("orderUuid")), rv = ord.optJSONObject("_review");
        if (rv == null || !rv.getString("state").equals("pending") || !rv.getString("token").equals(b.optString("reviewToken")))
            throw new Fail(404, "Avaliação não encontrada");
        int score = b.optInt("score"), shipping = b.optInt("shipping");
        boolean delivery = ord.getInt("shippingTypeId") != 1;
        if (score < 1 || score > 5 || (delivery && (shipping < 1 || shipping > 5))) throw new Fail(400, "Dê uma nota de 1 a 5");
        JSONObject text = b.optJSONObject("review");
        rv.put("state", "done").put("uuid", UUID.randomUUID().toString()).put("createdAt", now()).put("score", score)
                .put("review", text == null ? "" : text.optString("review", "")).put("reply", "");
        if (delivery) rv.put("shippingScore", shipping).put("shippingReview", b.optString("shippingReview", "")).put("shippingReply", "");
        return new JSONObject();
    }

    private Object deleteReview(Req r) throws Exception {
        for (JSONObject ord : ordersOf(r.user())) {
            JSONObject rv = ord.optJSONObject("_review");
            if (rv != null && rv.getString("state").equals("done") && rv.optString("uuid").equals(r.arg(0))) {
                rv.put("state", "deleted");
                return new JSONObject();
            }
        }
        throw new Fail(404, "Avaliação não encontrada");
    }

    /** Public reviews of a listing, from the seed and from customers' reviews. */
    private List<JSONObject> reviewsOf(long listingId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list(seed.getJSONArray("reviews")))
            if (s.getLong("listing") == listingId)
                out.add(o("score", s.getDouble("score"), "review", s.getString("review"), "reply", s.getString("reply"),
                        "account", o("contact", o("firstName", s.getString("name"))), "orderDate", o("createdAt", s.getString("createdAt"))));
        for (JSONObject ord : orders) {
            JSONObject rv = ord.optJSONObject("_review");
            JSONObject who = find("uuid", ord.getString("_account"));
            if (ord.getLong("_listing") == listingId && rv != null && rv.getString("state").equals("done"))
                out.add(o("score", (double) rv.getInt("score"), "review", rv.getString("review"), "reply", rv.getString("reply"),
                        "account", o("contact", o("firstName", who == null ? "Cliente" : who.getString("fullName").split(" ")[0])),
                        "orderDate", o("createdAt", ord.getString("created_at"))));
        }
        out.sort((x, y) -> y.optJSONObject("orderDate").optString("createdAt").compareTo(x.optJSONObject("orderDate").optString("createdAt")));
        return out;
    }

    private Object listingReviews(Req r) throws Exception {
        return o("reviews", page(reviewsOf(listing(r.id(0)).getLong("id")), r.page()));
    }

    // endregion

    // region Messages

    private Object notification(Req r) throws Exception {
        JSONObject a = r.userOrNull();
        for (JSONObject n : list(seed.getJSONArray("notifications"))) {
            boolean here = n.optString("_city").equalsIgnoreCase(r.body.optString("cidade")) && n.optString("_state").equalsIgnoreCase(r.body.optString("estado"));
            if (n.has("_city") && !here) continue;
            if (a != null && n.getInt("unique") == 1 && has(a.getJSONArray("_seen"), n.getLong("id"))) continue;
            return strip(n);
        }
        return new JSONArray();
    }

    private Object sawNotification(Req r) throws Exception {
        JSONObject a = r.user();
        find(seed.getJSONArray("notifications"), r.id(0), "Aviso não encontrado");
        if (!has(a.getJSONArray("_seen"), r.id(0))) a.getJSONArray("_seen").put(r.id(0));
        return new JSONObject();
    }

    private Object news(Req r) throws Exception {
        JSONObject a = r.user();
        JSONArray city = new JSONArray();
        List<JSONObject> news = new ArrayList<>();
        for (JSONObject n : list(seed.getJSONArray("newsletters"))) {
            JSONObject item = strip(n).put("read", has(a.getJSONArray("_read"), n.getLong("id")) ? 1 : 0);
            if (n.has("_city")) city.put(item);
            else news.add(item);
        }
        news.sort((x, y) -> y.optString("created_at").compareTo(x.optString("created_at")));
        return o("city", city, "news", page(news, r.page()));
    }

    private Object readNews(Req r) throws Exception {
        JSONObject a = r.user();
        long id = r.id(0);
        if (id != 0) find(seed.getJSONArray("newsletters"), id, "Mensagem não encontrada");
        for (JSONObject n : list(seed.getJSONArray("newsletters")))
            if ((id == 0 || n.getLong("id") == id) && !has(a.getJSONArray("_read"), n.getLong("id"))) a.getJSONArray("_read").put(n.getLong("id"));
        return o("message", id == 0 ? "Todas as mensagens foram lidas" : "Mensagem lida");
    }

    private Object openNews(Req r) throws Exception {
        JSONObject a = r.user();
        int count = 0;
        JSONArray cityIds = new JSONArray();
        for (JSONObject n : list(seed.getJSONArray("newsletters"))) {
            if (n.has("_city")) cityIds.put(n.getLong("id"));
            else if (!has(a.getJSONArray("_read"), n.getLong("id"))) count++;
        }
        return o("count", count, "cityIds", cityIds);
    }

    // endregion

    // region JSON helpers

    static JSONObject o(Object... kv) {
        try {
            JSONObject j = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
            return j;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Money as the app writes it: R$15,00. */
    static String money(int cents) {
        return String.format("R$%d,%02d", cents / 100, cents % 100);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static List<String> keys(JSONObject j) {
        List<String> out = new ArrayList<>();
        j.keys().forEachRemaining(out::add);
        return out;
    }

    /** A copy without the server-only keys (those starting with _). */
    static JSONObject strip(JSONObject j) throws JSONException {
        JSONObject out = new JSONObject(j.toString());
        for (String k : keys(j)) if (k.startsWith("_")) out.remove(k);
        return out;
    }

    static boolean has(JSONArray a, Object value) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    static Object find(JSONArray a, long id, String missing) {
        for (JSONObject x : list(a)) if (x.optLong("id") == id) return x;
        throw new Fail(404, missing);
    }

    static Object remove(JSONArray a, long id, String missing) {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(id).equals(a.optJSONObject(i) != null ? a.optJSONObject(i).optString("id") : String.valueOf(a.opt(i)))) {
                a.remove(i);
                return new JSONObject();
            }
        throw new Fail(404, missing);
    }

    static JSONArray page(List<JSONObject> all, int page) {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) if (!all.get(i).optBoolean("_shown")) out.put(all.get(i));
        return out;
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static String fmt(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static String now() { return fmt(System.currentTimeMillis()); }

    static long time(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime(); } catch (Exception e) { return 0; }
    }

    // endregion
}
