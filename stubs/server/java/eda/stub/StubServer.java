// Stands in for the Eda backend in tests and local runs: a loopback HTTP server (JDK HttpServer + Gson)
// serving every call of shared/API.md under /eda/200 (BASE_URL) and /users (AUTH_URL), the gateway
// lookup /eda-urls, the /android/ probe, generated images under /img/, and the web pages the app opens
// (address form, payment page, delivery-zone map). Logic and state: State; seed data: Catalog.
package eda.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public final class StubServer {
    static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String API = "/eda/200";

    /** One request as the handlers see it: query and form (or multipart text) fields merged in params. */
    public static final class Req {
        public final String method, path, query, guid, hc;
        public final Map<String, String> params;
        public final Map<String, Part> files;
        Req(String method, String path, String query, Map<String, String> params, Map<String, Part> files, Map<String, String> cookies) {
            this.method = method; this.path = path; this.query = query; this.params = params; this.files = files;
            this.guid = cookies.getOrDefault("guid", "");
            this.hc = cookies.get("hc");
        }
        public String p(String key) { return params.get(key); }
        public String p(String key, String dflt) { return params.getOrDefault(key, dflt); }
        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query); }
    }

    /** An uploaded file of a multipart body. */
    public record Part(String fileName, String contentType, byte[] bytes) {}

    public final State state;
    /** Every request received, in order; safe to read while the server thread appends. */
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    private StubServer(HttpServer http) {
        this.http = http;
        this.state = new State(Catalog.load(), "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }
    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return state.base; }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- read access for tests

    /** "METHOD /raw/path?query" of every request so far. */
    public List<String> paths() { return requests.stream().map(Req::toString).collect(Collectors.toList()); }
    /** The last code sent to a phone (any form: 9991234567, +79991234567). */
    public String lastSmsCode(String phone) { synchronized (state) { return state.smsCodes.get(State.normalizePhone(phone)); } }
    public List<State.Line> cartOf(String guid) { synchronized (state) { return new ArrayList<>(state.session(guid).cart); } }
    /** Orders of the account the guid is signed in to, newest first (hidden ones included); empty when signed out. */
    public List<State.Order> ordersOf(String guid) {
        synchronized (state) {
            State.User u = state.userOf(guid);
            List<State.Order> list = state.orders.values().stream().filter(o -> u != null && o.owner.equals(u.phone)).collect(Collectors.toList());
            Collections.reverse(list);
            return list;
        }
    }
    /** Phone of the account linked to the guid, or null. */
    public String userOf(String guid) { synchronized (state) { State.User u = state.userOf(guid); return u == null ? null : u.phone; } }
    public String lastPushToken() { synchronized (state) { return state.lastPushToken; } }
    /** Signs the guid in to the account of phone, as request_code + validate_code + sign_in_by_token would. */
    public void signIn(String guid, String phone) { synchronized (state) { state.signIn(guid, State.normalizePhone(phone)); } }
    /** Moves an order to a status, as the place would: accepted, cooking, delivered, done, canceled, proposed_cancel... */
    public void setOrderStatus(String orderId, String status) { synchronized (state) { state.setOrderStatus(orderId, status); } }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Part> files = new LinkedHashMap<>();
            parseUrlEncoded(rawQuery, params, false);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) parseMultipart(body, boundary.group(1), params, files);
            else if (body.length > 0) parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params, true);
            Map<String, String> cookies = new HashMap<>();
            for (String c : Objects.toString(ex.getRequestHeaders().getFirst("Cookie"), "").split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
            Req r = new Req(method, ex.getRequestURI().getRawPath(), rawQuery, params, files, cookies);
            requests.add(r);
            synchronized (state) { route(ex, r, decode(r.path, false)); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Req r, String path) throws IOException {
        if (path.startsWith(API + "/")) {
            String api = path.substring(API.length()).replaceAll("(.)/+$", "$1");
            if (api.equals("/user_addresses/addressForm")) { html(ex, 200, addressForm(r)); return; }
            json(ex, r, r.method + " " + api);
        } else if (path.startsWith("/users/100/phoneauth/")) {
            json(ex, r, r.method + " " + path);
        } else if (path.equals("/eda-urls")) {
            JsonObject j = new JsonObject();
            j.add("response", State.o("base_url", state.base));
            send(ex, 200, "application/json; charset=utf-8", OUT.toJson(j).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/android") || path.equals("/android/")) {
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/u/")) {
            String[] parts = path.substring(7).split("/");
            State.Image i = state.images.get(parts[0]);
            if (i == null || i.bytes == null) { html(ex, 404, page("Нет фото", "")); return; }
            byte[] b = parts.length > 1 ? i.preview : i.bytes;
            send(ex, 200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
        } else if (path.startsWith("/pay/")) {
            payPage(ex, r, path.substring(5));
        } else if (path.equals("/pages/zones")) {
            html(ex, 200, zonesPage(r.p("place_id", "")));
        } else if (path.startsWith("/pages/")) {
            html(ex, 200, page(esc(path.substring(7)), "<p>Страница «" + esc(path.substring(7)) + "» сервиса доставки.</p>"));
        } else {
            send(ex, 404, "text/plain", ("no route: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs one API call: {"response": result}, or {"error": message} (HTTP 200) when the call is refused. */
    private void json(HttpExchange ex, Req r, String route) throws IOException {
        JsonObject out = new JsonObject();
        try {
            Object result = call(route, r);
            if (result == NO_ROUTE) { send(ex, 404, "text/plain", ("no route: " + route).getBytes(StandardCharsets.UTF_8)); return; }
            out.add("response", State.json(result));
        } catch (State.ApiError e) {
            out.addProperty("error", e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", OUT.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static final Object NO_ROUTE = new Object();

    private Object call(String route, Req r) {
        State s = state;
        return switch (route) {
            case "POST /users/set_notification_id" -> s.setPushToken(r);
            case "GET /geo/city_list" -> s.cityList(r);
            case "POST /geo/change_city" -> s.changeCity(r);
            case "GET /geo/determine_city" -> s.determineCity(r);
            case "GET /main/index" -> s.mainPage(r);
            case "GET /search/page" -> s.searchPage(r);
            case "POST /news/log_follower" -> s.logFollower(r);
            case "GET /cuisines/list" -> s.cuisineList(r);
            case "GET /places/list_with_discounts" -> s.discountPlaces(r);
            case "GET /push_announcements/get" -> s.announcement(r);
            case "GET /places/get" -> s.placeDetails(r);
            case "GET /places/schedule" -> s.placeSchedule(r);
            case "GET /menu/categories_for_place" -> s.categories(r);
            case "GET /places/list_by_cuisine", "GET /places/list_by_rating" -> s.placeList(r);
            case "GET /places/list_favorite_places" -> s.favoritePlaces(r);
            case "POST /favorites/add_place" -> s.favorite(r, true, true);
            case "POST /favorites/remove_place" -> s.favorite(r, true, false);
            case "POST /favorites/add_dish" -> s.favorite(r, false, true);
            case "POST /favorites/remove_dish" -> s.favorite(r, false, false);
            case "GET /dishes/list_dish_ids_from_same_category" -> s.dishIds(r);
            case "GET /dishes/get" -> s.dishDetails(r);
            case "GET /menu/dish_list" -> s.dishList(r);
            case "GET /search/hints" -> s.hints(r);
            case "GET /search/all" -> s.searchAll(r);
            case "GET /search/dishes" -> s.searchDishes(r);
            case "GET /search/places" -> s.searchPlaces(r);
            case "GET /cart/get" -> s.cart(r);
            case "POST /cart/add" -> s.cartAdd(r);
            case "POST /cart/remove" -> s.cartRemove(r);
            case "POST /cart/clear" -> s.cartClear(r);
            case "POST /cart/validate" -> s.cartValidate(r);
            case "GET /checkout/prepare_form" -> s.checkoutForm(r);
            case "GET /checkout/resolve_prices" -> s.resolvePrices(r);
            case "POST /checkout/checkout" -> s.checkout(r);
            case "GET /user_addresses/list" -> s.addresses(r);
            case "POST /user_addresses/add" -> s.addAddress(r);
            case "POST /user_addresses/remove" -> s.removeAddress(r);
            case "GET /payment_cards/list" -> s.cards(r);
            case "POST /payment_cards/remove" -> s.removeCard(r);
            case "GET /orders/list" -> s.orderList(r);
            case "GET /orders/filters_by_place" -> s.placeFilters(r);
            case "GET /orders/filters_by_date" -> s.dateFilters(r);
            case "GET /orders/get" -> s.orderGet(r);
            case "POST /orders/cancel" -> s.orderCancel(r);
            case "POST /orders/done" -> s.orderDone(r);
            case "POST /orders/claim" -> s.orderClaim(r);
            case "POST /orders/repeat" -> s.orderRepeat(r);
            case "POST /orders/clear" -> s.orderClear(r);
            case "GET /reviews/list_for_place" -> s.placeReviews(r);
            case "GET /reviews/list_for_dish" -> s.dishReviews(r);
            case "POST /votes/vote_for_place_review" -> s.vote(r);
            case "GET /reviews/my_list" -> s.myReviews(r);
            case "GET /reviews/by_order" -> s.reviewByOrder(r);
            case "POST /reviews/post" -> s.postReview(r);
            case "POST /review_images/delete_one" -> s.deleteImage(r);
            case "POST /review_images/upload_one" -> s.uploadImage(r);
            case "GET /review_images/list_for_place" -> s.placeImages(r);
            case "GET /review_images/list_for_dish" -> s.dishImages(r);
            case "POST /users/100/phoneauth/request_code" -> s.requestCode(r);
            case "POST /users/100/phoneauth/validate_code" -> s.validateCode(r);
            case "POST /users/sign_in_by_token" -> s.signInByToken(r);
            case "GET /users/logout" -> s.logout(r);
            case "GET /users/destroy" -> s.destroy(r);
            default -> NO_ROUTE;
        };
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
    static void html(HttpExchange ex, int status, String page) throws IOException {
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decodes; '+' means a space only in form bodies (the app pastes most query values unencoded). */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) out.write(' ');
            else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }
    static void parseUrlEncoded(String s, Map<String, String> into, boolean plusIsSpace) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace), eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace));
        }
    }
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Part> files) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = attr(headers, "name"), fileName = attr(headers, "filename");
            Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (fileName != null) files.put(name, new Part(fileName, ct.find() ? ct.group(1) : "", content));
            else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }
    static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- images

    /** A 32×32 PNG of one colour picked from the name, so different pictures look different. */
    static byte[] png(String name) {
        int w = 32, rgb = name.hashCode() & 0x7F7F7F | 0x404040;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++) {
                int at = y * (1 + w * 3) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16); raw[at + 1] = (byte) (rgb >> 8); raw[at + 2] = (byte) rgb;
            }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        try {
            DataOutputStream o = new DataOutputStream(out);
            CRC32 crc = new CRC32();
            crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
            crc.update(data);
            o.writeInt(data.length);
            o.writeBytes(type);
            o.write(data);
            o.writeInt((int) crc.getValue());
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /** A JPEG at most 320 px wide or high; the original bytes when they are not a picture ImageIO reads. */
    static byte[] preview(byte[] original) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(original));
            if (src == null) return original;
            double k = Math.min(1.0, 320.0 / Math.max(src.getWidth(), src.getHeight()));
            BufferedImage dst = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
            dst.createGraphics().drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, "jpg", out) ? out.toByteArray() : original;
        } catch (Exception | Error e) {
            return original;
        }
    }

    // ---------------------------------------------------------------- web pages (API.md section 4)

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:16px}input,select,button{display:block;"
                + "width:100%;margin:6px 0;padding:8px;box-sizing:border-box}.err{color:#c00}</style></head><body><h2>" + title
                + "</h2>" + body + "</body></html>";
    }

    /** 4.1: the form posts to /user_addresses/add with the WebView's cookies, then hands the saved address to the app. */
    private String addressForm(Req r) {
        String city = state.city(r);
        String cities = state.cat.cities.stream().map(c -> "<option value=\"" + c.key + "\"" + (c.key.equals(city) ? " selected" : "")
                + ">" + esc(c.name) + "</option>").collect(Collectors.joining());
        String districts = state.cat.places.stream().flatMap(p -> p.zones.stream()).map(z -> z.name).distinct()
                .map(z -> "<option value=\"" + esc(z) + "\">").collect(Collectors.joining());
        return page("Новый адрес", "<form id=\"f\"><input name=\"name\" placeholder=\"Название: Дом, Работа\">"
                + "<select name=\"city\">" + cities + "</select>"
                + "<input name=\"subcity\" list=\"d\" placeholder=\"Район\"><datalist id=\"d\">" + districts + "</datalist>"
                + "<input name=\"address\" required placeholder=\"Улица, дом\">"
                + "<input name=\"additional\" placeholder=\"Подъезд, этаж, квартира\">"
                + "<button type=\"submit\">Сохранить</button></form><p class=\"err\" id=\"err\"></p><script>"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "fetch('add',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                + "body:new URLSearchParams(new FormData(this)).toString()}).then(function(r){return r.json()}).then(function(j){"
                + "if(j.error){document.getElementById('err').textContent=j.error;return}"
                + "window.AndroidEdaApp.onAddressAdded(JSON.stringify(j.response))})"
                + ".catch(function(){document.getElementById('err').textContent='Не удалось сохранить адрес'})};</script>");
    }

    /** 4.2: GET shows the order and a card form; POST pays it (card, save=1) or gives up (action=fail). */
    private void payPage(HttpExchange ex, Req r, String orderId) throws IOException {
        State.Order o = state.orders.get(orderId);
        if (o == null) { html(ex, 404, page("Заказ не найден", "")); return; }
        state.fresh(o);
        int total = state.orderSum(o) + o.deliveryPrice;
        String title = "Оплата заказа №" + o.id, bridge = "";
        String body;
        if (r.method.equals("POST") && "fail".equals(r.p("action"))) {
            body = "<p class=\"err\">Оплата не прошла. Заказ ждёт оплаты.</p>";
            bridge = "onPaymentFailed('" + o.id + "')";
        } else if (r.method.equals("POST") && !r.p("card", "").replaceAll("\\D", "").matches("\\d{16,19}")) {
            body = "<p class=\"err\">Проверьте номер карты</p>" + payForm(o, total);
        } else if (r.method.equals("POST")) {
            try {
                state.pay(o, r.p("card"), "1".equals(r.p("save")) || "on".equals(r.p("save")));
                body = "<p>Оплачено " + total + " ₽. Спасибо!</p>";
                bridge = "onPaymentSuccess('" + o.id + "')";
            } catch (State.ApiError e) {
                body = "<p class=\"err\">" + esc(e.getMessage()) + "</p>";
            }
        } else if (o.status.equals("awaiting_payment")) {
            body = payForm(o, total);
        } else {
            body = "<p>" + ("paid".equals(o.paymentStatus) ? "Заказ уже оплачен." : "Заказ нельзя оплатить: " + esc(o.cancellationReason)) + "</p>";
        }
        if (!bridge.isEmpty()) body += "<script>if(window.AndroidEdaApp)window.AndroidEdaApp." + bridge + ";</script>";
        html(ex, 200, page(title, body));
    }
    private String payForm(State.Order o, int total) {
        Catalog.Place p = state.cat.place(o.place);
        return "<p>" + esc(p.name) + ": " + state.orderSum(o) + " ₽" + (o.deliveryPrice > 0 ? " + доставка " + o.deliveryPrice + " ₽" : "")
                + "</p><form method=\"post\"><input name=\"card\" inputmode=\"numeric\" placeholder=\"Номер карты\">"
                + "<label><input type=\"checkbox\" name=\"save\" value=\"1\" style=\"display:inline;width:auto\">Запомнить карту</label>"
                + "<button type=\"submit\">Оплатить " + total + " ₽</button></form>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"fail\"><button type=\"submit\">Отказаться</button></form>";
    }

    /** 4.3: the place's delivery zones as rings, innermost first, with price and minimum order. */
    private String zonesPage(String placeId) {
        Catalog.Place p = state.cat.place(placeId);
        if (p == null) return page("Заведение не найдено", "");
        StringBuilder svg = new StringBuilder("<svg viewBox=\"0 0 300 300\" width=\"100%\">");
        List<Catalog.Zone> zones = p.zones;
        for (int i = zones.size() - 1; i >= 0; i--)
            svg.append("<circle cx=\"150\" cy=\"150\" r=\"").append(40 + 100 * (i + 1) / Math.max(1, zones.size()))
                    .append("\" fill=\"").append(esc(zones.get(i).color)).append("\" fill-opacity=\"0.5\"/>");
        svg.append("<circle cx=\"150\" cy=\"150\" r=\"5\" fill=\"#000\"/></svg>");
        String legend = zones.stream().map(z -> "<li><span style=\"color:" + esc(z.color) + "\">●</span> " + esc(z.name) + ": доставка "
                + z.price + " ₽, заказ от " + z.minimalOrder + " ₽</li>").collect(Collectors.joining());
        return page("Зоны доставки — " + esc(p.name), zones.isEmpty() ? "<p>Заведение не доставляет.</p>" : svg + "<ul>" + legend + "</ul>");
    }
}
