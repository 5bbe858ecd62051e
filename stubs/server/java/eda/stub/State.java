// Stands in for the Eda backend's business logic in tests: per-guid sessions (cart, city, push token,
// sign-in codes), accounts (favourites, addresses, saved cards, orders, reviews, photos, votes) and the
// JSON the app parses (shared/API.md). Catalogue data comes from Catalog (stub-seed.json).
package eda.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import eda.stub.Catalog.Dish;
import eda.stub.Catalog.Item;
import eda.stub.Catalog.Modifier;
import eda.stub.Catalog.Place;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class State {
    static final int PAGE = 10;
    static final DateTimeFormatter REVIEW_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ORDER_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
            "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    static final Set<String> ACTIVE = Set.of("new", "accepted", "cooking", "awaiting_payment");

    /** An error the app shows to the user: sent as {"error": message} with HTTP 200. */
    public static final class ApiError extends RuntimeException {
        public ApiError(String message) { super(message); }
    }

    /** What one guid cookie holds, signed in or not. */
    public static final class Session {
        public final String guid;
        public String city, user, pushToken, codePhone, code;
        public int codeTries;
        public final List<Line> cart = new ArrayList<>();
        Session(String guid) { this.guid = guid; }
    }

    /** An account, keyed by its phone (+7XXXXXXXXXX). */
    public static final class User {
        public final String phone;
        public String name = "", discountCard = "";
        public final Set<String> favPlaces = new LinkedHashSet<>(), favDishes = new LinkedHashSet<>();
        public final Map<String, Address> addresses = new LinkedHashMap<>();
        public final Map<String, Card> cards = new LinkedHashMap<>();
        User(String phone) { this.phone = phone; }
    }

    public static final class Address { public String id, name, address, additional, city, subcity; }
    public static final class Card { public String id, card, paymentSystem; public boolean primary; }
    /** A chosen modifier: mod = modifier id, item = group/multi item id (null for unit/counter), qty for counters. */
    public record Sel(String mod, String item, int qty) {}
    /** A cart line: one dish with one modifier set. */
    public static final class Line {
        public final String id, dishId;
        public final List<Sel> mods;
        public int count;
        Line(String id, String dishId, List<Sel> mods) { this.id = id; this.dishId = dishId; this.mods = mods; }
    }
    /** An order line, priced when the order was placed. */
    public record OrderLine(String dishId, List<Sel> mods, int count, String name, String image, int price,
                            int discounted, String modsText) {}

    public static final class Order {
        public String id, owner, place, status, pay, paymentCard, paymentStatus, validUntil;
        public String phone, name, comment, discountCard, changeFrom, address, deliveryTime, cancellationReason;
        public boolean selfExport, silent, rated, hidden;
        public int personCount, deliveryPrice;
        public LocalDateTime created, updated;
        public final List<OrderLine> lines = new ArrayList<>();
        public final List<String> claims = new ArrayList<>();
    }

    public static final class Review {
        public String id, orderId, place, owner, name, comment = "", answer = "", date;
        public int rating, likes, dislikes;
        public final Map<String, Catalog.ReviewDish> dishes = new LinkedHashMap<>();
    }

    /** A review photo: uploaded bytes (with a preview) or a seed picture served from /img/<seed>.png. */
    public static final class Image {
        public String id, orderId, dishId, owner, review, seed, fileName;
        public byte[] bytes, preview;
    }

    public final Catalog cat;
    public final String base;
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, Review> reviews = new LinkedHashMap<>();
    public final Map<String, Image> images = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> votes = new HashMap<>();
    public final Map<Integer, Integer> follows = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public String lastPushToken;
    private final Random random = new SecureRandom();
    private int seq = 10000;

    State(Catalog cat, String base) {
        this.cat = cat;
        this.base = base;
        for (Catalog.Review s : cat.reviews) {
            Review r = new Review();
            r.id = s.id; r.orderId = s.orderId; r.place = s.place; r.name = s.name; r.comment = s.comment;
            r.answer = s.answer; r.date = s.date; r.rating = s.rating; r.likes = s.likes; r.dislikes = s.dislikes;
            s.dishes.forEach(d -> r.dishes.put(d.dish, d));
            reviews.put(r.id, r);
            for (Catalog.ReviewImage si : s.images) {
                Image i = new Image();
                i.id = nextId(); i.orderId = s.orderId; i.dishId = si.dish; i.review = s.id; i.seed = si.image;
                images.put(i.id, i);
            }
        }
    }

    String nextId() { return String.valueOf(++seq); }

    // ---------------------------------------------------------------- sessions and accounts

    public Session session(String guid) { return sessions.computeIfAbsent(guid, Session::new); }
    public User userOf(String guid) { Session s = sessions.get(guid); return s == null || s.user == null ? null : users.get(s.user); }
    User user(StubServer.Req r) {
        User u = userOf(r.guid);
        if (u == null) throw new ApiError("Войдите в аккаунт");
        return u;
    }
    /** City of the request: the hc cookie, else the city chosen with /geo/change_city, else the first city. */
    String city(StubServer.Req r) {
        if (r.hc != null && cat.city(r.hc) != null) return r.hc;
        String c = session(r.guid).city;
        return c != null ? c : cat.cities.get(0).key;
    }
    /** Links a guid to the account of a phone, creating the account. */
    public User signIn(String guid, String phone) {
        User u = users.computeIfAbsent(phone, User::new);
        session(guid).user = u.phone;
        return u;
    }
    static String normalizePhone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        if (d.length() == 11 && (d.startsWith("7") || d.startsWith("8"))) d = d.substring(1);
        if (d.length() != 10) throw new ApiError("Введите номер телефона из 10 цифр");
        return "+7" + d;
    }

    // ---------------------------------------------------------------- JSON helpers and catalogue views

    /** A JSON object from key/value pairs; values may be JSON elements, strings, numbers, booleans, null or seed objects. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], json(kv[i + 1]));
        return j;
    }
    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return Catalog.SEED.toJsonTree(v);
    }
    static <T> JsonArray arr(Collection<T> items, java.util.function.Function<T, Object> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(json(f.apply(t)));
        return a;
    }
    static <T> List<T> page(List<T> all, int offset) { return all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size())); }
    static double round(double v) { return Math.round(v * 10) / 10.0; }
    static String one(double v) { return String.format(Locale.US, "%.1f", v); }
    static int toInt(String s, int dflt) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; } }
    static boolean empty(String s) { return s == null || s.isEmpty() || s.equals("null") || s.equals("all"); }
    static boolean has(String text, String q) { return text != null && text.toLowerCase(Locale.ROOT).contains(q); }

    String img(String key) { return base + "/img/" + key + ".png"; }
    String cityName(String key) { Catalog.City c = cat.city(key); return c == null ? key : c.name; }
    Place place(String id) {
        Place p = id == null ? null : cat.place(id);
        if (p == null) throw new ApiError("Заведение не найдено");
        return p;
    }
    Dish dish(String id) {
        Dish d = id == null ? null : cat.dish(id);
        if (d == null) throw new ApiError("Блюдо не найдено");
        return d;
    }
    List<Review> reviewsOf(Place p) { return reviews.values().stream().filter(r -> r.place.equals(p.id)).collect(Collectors.toList()); }
    double rating(Place p) { return reviewsOf(p).stream().mapToInt(r -> r.rating).average().orElse(p.rating); }
    List<Review> reviewsOf(Dish d) {
        return reviews.values().stream().filter(r -> r.dishes.containsKey(d.id) && r.dishes.get(d.id).rating > 0).collect(Collectors.toList());
    }
    double rating(Dish d) { return reviewsOf(d).stream().mapToInt(r -> r.dishes.get(d.id).rating).average().orElse(d.rating); }

    /** Open when no close reason is set and the time of day is within hours ("HH:mm-HH:mm"). */
    boolean isOpen(Place p) {
        if (!p.closeReason.isEmpty()) return false;
        String[] h = p.hours.split("-");
        int now = LocalTime.now().toSecondOfDay() / 60, from = minutes(h[0]), to = minutes(h[1]);
        return from <= to ? now >= from && now < to : now >= from || now < to;
    }
    static int minutes(String hhmm) { String[] t = hhmm.trim().split(":"); return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]); }
    static String duty(Place p) {
        return p.hours.equals("00:00-24:00") ? "Круглосуточно" : "Ежедневно с " + p.hours.replace("-", " до ");
    }
    JsonObject placeJson(Place p) {
        boolean open = isOpen(p);
        String price = p.deliveryPrice == 0 ? "Бесплатно" : p.deliveryPrice + " ₽"
                + (p.freeDeliveryFrom > 0 ? ", бесплатно от " + p.freeDeliveryFrom + " ₽" : "");
        return o("id", p.id, "name", p.name, "name_ru", p.nameRu, "type", p.type, "image_url", img(p.image),
                "phone", p.phone, "rating", one(rating(p)), "card_pay_support", p.cardPaySupport,
                "qr_pay_support", p.qrPaySupport, "cash_pay_support", p.cashPaySupport, "self_export", p.selfExport,
                "review_count", reviewsOf(p).size(), "is_hidden", p.isHidden, "minimal_order", p.minimalOrder,
                "schedule", o("duty", duty(p), "is_open", open, "when_open", open ? "" : p.whenOpen),
                "delivery_info", o("duty", p.deliveryDuty, "price", price, "delivery_comment", p.deliveryComment,
                        "delivery_zones", base + "/pages/zones?place_id=" + p.id),
                "city", cityName(p.city));
    }
    /** The place's discount text, or one made from its discounted dishes ("" when none). */
    String discounts(Place p) {
        if (!p.discounts.isEmpty()) return p.discounts;
        int best = cat.dishes.stream().filter(d -> d.place.equals(p.id) && d.discountedPrice > 0)
                .mapToInt(State::percent).max().orElse(0);
        return best == 0 ? "" : "Скидки на блюда до " + best + "%";
    }
    static int percent(Dish d) { return d.discountedPrice > 0 ? Math.round(100f * (d.price - d.discountedPrice) / d.price) : 0; }
    JsonObject sharing(String text, String path) { return o("text", text, "url", base + path); }

    JsonObject dishJson(Dish d, Session s) {
        return o("id", d.id, "name", d.name, "price", d.price, "discounted_price", d.discountedPrice,
                "image_url", img(d.images.get(0)), "place_name", cat.place(d.place).name,
                "discount_text", percent(d) > 0 ? "−" + percent(d) + "%" : "", "weight", d.weight,
                "count_in_cart", countInCart(s, d.id), "spicy", d.spicy, "is_modifiable", !d.modifiers.isEmpty(),
                "description", d.description, "warning_text", d.warningText, "inform_text", d.informText);
    }
    JsonObject cuisineJson(Catalog.Cuisine c) { return o("id", c.id, "name", c.name, "image_url", img(c.image)); }

    Stream<Place> placesIn(String city) { return cat.places.stream().filter(p -> p.city.equals(city) && !p.isHidden); }
    Stream<Dish> dishesIn(String city) {
        return cat.dishes.stream().filter(d -> { Place p = cat.place(d.place); return p.city.equals(city) && !p.isHidden; });
    }
    Comparator<Place> byRating() { return Comparator.comparingDouble((Place p) -> -rating(p)).thenComparing(p -> p.name); }
    Comparator<Dish> dishByRating() { return Comparator.comparingDouble((Dish d) -> -rating(d)).thenComparing(d -> d.id); }

    // ---------------------------------------------------------------- start-up, city, main and search pages

    public Object setPushToken(StubServer.Req r) {
        String t = r.p("token");
        if (empty(t)) throw new ApiError("Пустой токен");
        session(r.guid).pushToken = t;
        lastPushToken = t;
        return "ok";
    }
    public Object cityList(StubServer.Req r) {
        String c = city(r);
        return arr(cat.cities, x -> o("key", x.key, "name", x.name, "selected", x.key.equals(c)));
    }
    public Object changeCity(StubServer.Req r) {
        if (cat.city(r.p("city")) == null) throw new ApiError("Город не найден");
        session(r.guid).city = r.p("city");
        return "ok";
    }
    /** The city nearest to lat/lng; null for 0,0 (position unknown). */
    public Object determineCity(StubServer.Req r) {
        double lat = Double.parseDouble(r.p("lat", "0").replace(',', '.')), lng = Double.parseDouble(r.p("lng", "0").replace(',', '.'));
        if (lat == 0 && lng == 0) return null;
        Catalog.City c = cat.cities.stream().min(Comparator.comparingDouble(x -> Math.hypot(x.lat - lat, x.lng - lng))).get();
        return o("key", c.key, "name", c.name, "selected", c.key.equals(city(r)));
    }

    static JsonObject section(String type, String title, String view, String params, String expandText, JsonArray items) {
        return o("type", type, "title", title, "expandable", expandText != null, "expandable_params", params,
                "expandable_text", expandText, "item_view_type", view, "items", items);
    }
    public Object mainPage(StubServer.Req r) {
        String city = city(r);
        Session s = session(r.guid);
        JsonArray out = new JsonArray();
        add(out, section("advert_section", "Акции", "list_horizontal", null, null, arr(
                cat.adverts.stream().filter(a -> a.city.equals(city)).collect(Collectors.toList()),
                a -> o("announce_id", a.announceId, "place_id", a.placeId, "title", a.title, "description", a.description,
                        "background_image_url", img(a.image), "adv", o("erid", a.erid, "url", a.ownerPage ? base + "/pages/adv?erid=" + a.erid : "")))));
        add(out, section("cuisines_list", "Кухни", "list_horizontal", null, "Все кухни", cuisines(city, false)));
        add(out, section("dishes_list", "Скидки на блюда", "list_horizontal", "discounted_only=1", "Все скидки",
                arr(dishesIn(city).filter(d -> d.discountedPrice > 0).collect(Collectors.toList()), d -> dishJson(d, s))));
        add(out, section("places_list", "Новые заведения", "list_horizontal", "show_new_places=1", "Все новые",
                arr(placesIn(city).filter(p -> p.isNew).collect(Collectors.toList()), this::placeJson)));
        add(out, section("places_list_by_rating", "Лучшие по рейтингу", "list_vertical", "sorting=rating", "Все заведения",
                arr(placesIn(city).sorted(byRating()).limit(5).collect(Collectors.toList()), this::placeJson)));
        add(out, section("social_section", "Мы в соцсетях", "list_horizontal", null, null,
                arr(cat.socials, x -> o("service", x.service, "url", base + "/pages/" + x.service, "icon_url", img(x.image)))));
        return out;
    }
    public Object searchPage(StubServer.Req r) {
        String city = city(r);
        Session s = session(r.guid);
        JsonArray out = new JsonArray();
        add(out, section("cuisines_list", "Что поесть", "grid", null, null, cuisines(city, false)));
        add(out, section("places_list_by_rating", "Популярные заведения", "list_vertical", "sorting=rating", "Все заведения",
                arr(placesIn(city).sorted(byRating()).limit(3).collect(Collectors.toList()), this::placeJson)));
        add(out, section("dishes_list", "Популярные блюда", "list_stream", "sorting=rating", "Все блюда",
                arr(dishesIn(city).sorted(dishByRating()).limit(6).collect(Collectors.toList()), d -> dishJson(d, s))));
        return out;
    }
    static void add(JsonArray sections, JsonObject s) { if (s.getAsJsonArray("items").size() > 0) sections.add(s); }

    public Object logFollower(StubServer.Req r) {
        int id = toInt(r.p("post_id"), -1);
        if (cat.adverts.stream().noneMatch(a -> a.announceId == id)) throw new ApiError("Акция не найдена");
        follows.merge(id, 1, Integer::sum);
        return "ok";
    }
    /** Cuisines of the city's places; discountedOnly: cuisines with discounted dishes. */
    JsonArray cuisines(String city, boolean discountedOnly) {
        Set<String> ids = discountedOnly
                ? dishesIn(city).filter(d -> d.discountedPrice > 0).map(cat::cuisineOf).collect(Collectors.toSet())
                : placesIn(city).flatMap(p -> p.cuisines.stream()).collect(Collectors.toSet());
        return arr(cat.cuisines.stream().filter(c -> ids.contains(c.id)).collect(Collectors.toList()), this::cuisineJson);
    }
    public Object cuisineList(StubServer.Req r) { return cuisines(city(r), "1".equals(r.p("discounted_only"))); }
    public Object discountPlaces(StubServer.Req r) {
        return arr(placesIn(city(r)).filter(p -> !discounts(p).isEmpty()).collect(Collectors.toList()), p -> {
            JsonObject j = placeJson(p);
            j.addProperty("discounts", discounts(p));
            return j;
        });
    }
    public Object announcement(StubServer.Req r) {
        Catalog.Announce a = cat.announce(r.p("id", ""));
        if (a == null) throw new ApiError("Новость не найдена");
        return o("title", a.title, "description", a.description, "content", a.content, "action", a.action,
                "button_text", a.buttonText, "extra", arr(a.extra, e -> o("key", e.get("key"), "value", e.get("value"))));
    }

    // ---------------------------------------------------------------- places, menus, dishes

    public Object placeDetails(StubServer.Req r) {
        Place p = place(r.p("id"));
        User u = userOf(r.guid);
        JsonObject j = placeJson(p);
        j.addProperty("review_count", String.valueOf(reviewsOf(p).size()));
        j.addProperty("minimal_order", String.valueOf(p.minimalOrder));
        j.addProperty("discounts", discounts(p));
        j.addProperty("online_pay_support", p.onlinePaySupport);
        j.addProperty("is_favorited", u != null && u.favPlaces.contains(p.id));
        j.addProperty("selected_cuisine_id", p.cuisines.isEmpty() ? "" : p.cuisines.get(0));
        j.addProperty("company_info", p.companyInfo);
        j.getAsJsonObject("schedule").addProperty("close_reason", p.closeReason);
        j.add("cuisines", arr(p.cuisines, c -> o("id", c, "name", cat.cuisine(c).name)));
        j.add("sharing", sharing(p.name + " — " + p.type.toLowerCase(Locale.ROOT) + ", " + cityName(p.city), "/places/" + p.slug));
        return j;
    }
    public Object placeSchedule(StubServer.Req r) {
        Place p = place(r.p("place_id"));
        boolean open = isOpen(p);
        return o("is_open", open, "duty", duty(p), "when_open", open ? "" : p.whenOpen, "close_reason", p.closeReason);
    }
    public Object categories(StubServer.Req r) {
        Place p = place(r.p("place_id"));
        String cuisine = r.p("cuisine_id");
        List<Catalog.Category> list = cat.categories.stream()
                .filter(c -> c.place.equals(p.id) && (empty(cuisine) || c.cuisine.equals(cuisine))).collect(Collectors.toList());
        return arr(list, c -> o("id", c.id, "name", c.name, "is_selected", c == list.get(0)));
    }
    /** Places of the city: cuisine_id, show_new_places=1 and card/self_export filters, sorting=rating|name. */
    List<Place> places(StubServer.Req r) {
        String cuisine = r.p("cuisine_id");
        Stream<Place> s = placesIn(city(r)).filter(p -> empty(cuisine) || p.cuisines.contains(cuisine));
        if ("1".equals(r.p("show_new_places"))) s = s.filter(p -> p.isNew);
        if ("1".equals(r.p("card"))) s = s.filter(p -> p.cardPaySupport);
        if ("1".equals(r.p("self_export"))) s = s.filter(p -> p.selfExport);
        return s.sorted("name".equals(r.p("sorting")) ? Comparator.comparing((Place p) -> p.name) : byRating()).collect(Collectors.toList());
    }
    public Object placeList(StubServer.Req r) { return arr(places(r), this::placeJson); }
    public Object favoritePlaces(StubServer.Req r) {
        return arr(user(r).favPlaces.stream().map(cat::place).collect(Collectors.toList()), this::placeJson);
    }
    public Object favorite(StubServer.Req r, boolean place, boolean add) {
        User u = user(r);
        String id = place ? place(r.p("placeId")).id : dish(r.p("dishId")).id;
        Set<String> set = place ? u.favPlaces : u.favDishes;
        if (add) set.add(id); else set.remove(id);
        return "ok";
    }
    public Object dishIds(StubServer.Req r) {
        Dish d = dish(r.p("dish_id"));
        return arr(cat.dishes.stream().filter(x -> x.category.equals(d.category)).collect(Collectors.toList()), x -> Integer.parseInt(x.id));
    }
    public Object dishDetails(StubServer.Req r) {
        Dish d = dish(r.p("id"));
        User u = userOf(r.guid);
        Place p = cat.place(d.place);
        return o("id", d.id, "name", d.name, "description", d.description, "place_id", p.id, "place_name", p.name,
                "weight", d.weight, "images_urls", arr(d.images, this::img), "rating", one(rating(d)), "price", d.price,
                "discounted_price", d.discountedPrice, "is_favorited", u != null && u.favDishes.contains(d.id),
                "discount_text", percent(d) > 0 ? "−" + percent(d) + "%" : "", "count_in_cart", countInCart(session(r.guid), d.id),
                "modifiers", d.modifiers, "energy", d.energy, "is_available", !d.soldOut,
                "sharing", sharing(d.name + " в " + p.name, "/places/" + p.slug + "/dishes/" + d.id), "spicy", d.spicy,
                "warning_text", d.warningText, "inform_text", d.informText);
    }
    /** Dishes of the city: category_id, place_id, cuisine_id, discounted_only=1, q, sorting=rating; paged by offset. */
    public Object dishList(StubServer.Req r) {
        String category = r.p("category_id"), place = r.p("place_id"), cuisine = r.p("cuisine_id"), q = r.p("q");
        Stream<Dish> s = empty(category) && empty(place) ? dishesIn(city(r)) : cat.dishes.stream();
        s = s.filter(d -> (empty(category) || d.category.equals(category)) && (empty(place) || d.place.equals(place))
                && (empty(cuisine) || cuisine.equals(cat.cuisineOf(d))) && (!"1".equals(r.p("discounted_only")) || d.discountedPrice > 0)
                && (empty(q) || has(d.name, q.toLowerCase(Locale.ROOT))));
        if ("rating".equals(r.p("sorting"))) s = s.sorted(dishByRating());
        List<Dish> all = s.collect(Collectors.toList());
        Session ss = session(r.guid);
        return o("dishes", arr(page(all, toInt(r.p("offset"), 0)), d -> dishJson(d, ss)), "total", all.size());
    }

    // ---------------------------------------------------------------- search

    List<Place> findPlaces(StubServer.Req r, String q) {
        return placesIn(city(r)).filter(p -> has(p.name, q) || has(p.nameRu, q) || has(p.type, q)
                || p.cuisines.stream().anyMatch(c -> has(cat.cuisine(c).name, q))).sorted(byRating()).collect(Collectors.toList());
    }
    List<Dish> findDishes(StubServer.Req r, String q) {
        return dishesIn(city(r)).filter(d -> has(d.name, q) || has(d.description, q) || has(cat.category(d.category).name, q))
                .collect(Collectors.toList());
    }
    static String q(StubServer.Req r) { return r.p("q", "").trim().toLowerCase(Locale.ROOT); }
    public Object hints(StubServer.Req r) {
        String q = q(r);
        if (q.isEmpty()) return new JsonArray();
        Set<String> out = new LinkedHashSet<>();
        cat.cuisines.stream().filter(c -> has(c.name, q)).forEach(c -> out.add(c.name));
        findPlaces(r, q).forEach(p -> out.add(p.name));
        findDishes(r, q).forEach(d -> out.add(d.name));
        return arr(out.stream().limit(10).collect(Collectors.toList()), x -> x);
    }
    <T> JsonObject result(String title, List<T> all, List<T> shown, java.util.function.Function<T, Object> f) {
        return o("results_found", all.size(), "expandable", all.size() > shown.size(), "title", title,
                "expandable_text", "Показать все (" + all.size() + ")", "results", arr(shown, f));
    }
    public Object searchAll(StubServer.Req r) {
        String q = q(r);
        List<Place> places = q.isEmpty() ? List.of() : findPlaces(r, q);
        List<Dish> dishes = q.isEmpty() ? List.of() : findDishes(r, q);
        Session s = session(r.guid);
        int n = places.size() + dishes.size();
        return o("common_title", n == 0 ? "" : "По запросу <b>«" + r.p("q").trim() + "»</b> найдено: " + n,
                "places", result("Заведения", places, places.subList(0, Math.min(3, places.size())), this::placeJson),
                "dishes", result("Блюда", dishes, dishes.subList(0, Math.min(4, dishes.size())), d -> dishJson(d, s)));
    }
    public Object searchPlaces(StubServer.Req r) {
        List<Place> all = q(r).isEmpty() ? List.of() : findPlaces(r, q(r));
        return result("Заведения", all, page(all, toInt(r.p("offset"), 0)), this::placeJson);
    }
    public Object searchDishes(StubServer.Req r) {
        List<Dish> all = q(r).isEmpty() ? List.of() : findDishes(r, q(r));
        Session s = session(r.guid);
        return result("Блюда", all, page(all, toInt(r.p("offset"), 0)), d -> dishJson(d, s));
    }

    // ---------------------------------------------------------------- cart

    static final Pattern MOD_KEY = Pattern.compile("modifiers\\[(\\d+)]\\[(\\w+)](?:\\[(\\d+)])?");

    /** The modifier set of a /cart/add/ form, checked against the dish; groups left out take their default item. */
    List<Sel> parseMods(Dish d, Map<String, String> form) {
        Map<Integer, Map<String, String>> byIndex = new TreeMap<>();
        Map<Integer, TreeMap<Integer, String>> multiIds = new TreeMap<>();
        form.forEach((k, v) -> {
            Matcher m = MOD_KEY.matcher(k);
            if (!m.matches()) return;
            int i = Integer.parseInt(m.group(1));
            if (m.group(3) != null) multiIds.computeIfAbsent(i, x -> new TreeMap<>()).put(Integer.parseInt(m.group(3)), v);
            else byIndex.computeIfAbsent(i, x -> new HashMap<>()).put(m.group(2), v);
        });
        List<Sel> sels = new ArrayList<>();
        Set<Integer> indexes = new TreeSet<>(byIndex.keySet());
        indexes.addAll(multiIds.keySet());
        for (int i : indexes) {
            Map<String, String> g = byIndex.getOrDefault(i, Map.of());
            String parent = g.get("parent_id");
            Modifier m = cat.modifier(d, parent != null ? parent : g.getOrDefault("id", ""));
            if (m == null) throw new ApiError("Добавка недоступна для блюда «" + d.name + "»");
            if (m.type.equals("Group") || m.type.equals("Multi")) {
                Collection<String> ids = multiIds.containsKey(i) ? multiIds.get(i).values() : List.of(g.getOrDefault("id", ""));
                if (m.type.equals("Group") && ids.size() != 1) throw new ApiError("Выберите один вариант: " + m.name);
                if (m.type.equals("Multi") && m.max != null && ids.size() > m.max) throw new ApiError(m.name + ": не больше " + m.max);
                for (String id : ids) {
                    if (m.items.stream().noneMatch(it -> it.id.equals(id))) throw new ApiError("Добавка недоступна для блюда «" + d.name + "»");
                    sels.add(new Sel(m.id, id, 1));
                }
            } else if (m.type.equals("Counter")) {
                int q = toInt(g.get("quantity"), 0);
                if (q < 1 || m.maxCount != null && q > m.maxCount) throw new ApiError(m.name + ": от 1 до " + m.maxCount);
                sels.add(new Sel(m.id, null, q));
            } else sels.add(new Sel(m.id, null, 1));
        }
        for (Modifier m : d.modifiers)
            if (m.type.equals("Group") && sels.stream().noneMatch(s -> s.mod().equals(m.id)))
                m.items.stream().filter(it -> it.isSelected).findFirst().ifPresent(it -> sels.add(new Sel(m.id, it.id, 1)));
        // canonical order (dish modifier order, then item order) so equal sets compare equal
        List<String> order = new ArrayList<>();
        for (Modifier m : d.modifiers) { order.add(m.id + "/null"); if (m.items != null) m.items.forEach(it -> order.add(m.id + "/" + it.id)); }
        sels.sort(Comparator.comparingInt(s -> order.indexOf(s.mod() + "/" + s.item())));
        return List.copyOf(new LinkedHashSet<>(sels));
    }
    int modsPrice(Dish d, List<Sel> sels) {
        int sum = 0;
        for (Sel s : sels) {
            Modifier m = cat.modifier(d, s.mod());
            sum += s.item() == null ? m.price * s.qty() : item(m, s.item()).price;
        }
        return sum;
    }
    static Item item(Modifier m, String id) { return m.items.stream().filter(it -> it.id.equals(id)).findFirst().orElseThrow(); }
    String modsText(Dish d, List<Sel> sels) {
        List<String> parts = new ArrayList<>();
        for (Modifier m : d.modifiers) {
            List<Sel> mine = sels.stream().filter(s -> s.mod().equals(m.id)).collect(Collectors.toList());
            if (mine.isEmpty()) continue;
            if (m.type.equals("Unit")) parts.add(m.name);
            else if (m.type.equals("Counter")) parts.add(m.name + " ×" + mine.get(0).qty());
            else parts.add(m.name + ": " + mine.stream().map(s -> item(m, s.item()).name).collect(Collectors.joining(", ")));
        }
        return String.join("; ", parts);
    }
    int unitPrice(Dish d, List<Sel> mods) { return d.price + modsPrice(d, mods); }
    int unitDiscounted(Dish d, List<Sel> mods) { return d.discountedPrice > 0 ? d.discountedPrice + modsPrice(d, mods) : 0; }
    int lineSum(Line l) {
        Dish d = cat.dish(l.dishId);
        return l.count * (d.discountedPrice > 0 ? unitDiscounted(d, l.mods) : unitPrice(d, l.mods));
    }
    int countInCart(Session s, String dishId) { return s.cart.stream().filter(l -> l.dishId.equals(dishId)).mapToInt(l -> l.count).sum(); }
    List<Line> linesOf(Session s, String placeId) {
        return s.cart.stream().filter(l -> cat.dish(l.dishId).place.equals(placeId)).collect(Collectors.toList());
    }
    Line line(Session s, String id) { return s.cart.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null); }

    public Object cart(StubServer.Req r) {
        Session s = session(r.guid);
        String city = city(r);
        List<String> notices = new ArrayList<>();
        JsonArray items = new JsonArray();
        s.cart.stream().map(l -> cat.dish(l.dishId).place).distinct().map(cat::place).filter(p -> p.city.equals(city)).forEach(p -> {
            List<Line> lines = linesOf(s, p.id);
            lines.stream().map(l -> cat.dish(l.dishId)).filter(d -> d.soldOut).forEach(d -> notices.add("Блюдо «" + d.name + "» закончилось"));
            if (!isOpen(p)) notices.add("«" + p.name + "» сейчас закрыто, заказ будет предварительным");
            Set<String> inCart = lines.stream().map(l -> l.dishId).collect(Collectors.toSet());
            items.add(o("place", placeJson(p), "dishes", arr(lines, this::lineJson), "recommended",
                    arr(cat.dishes.stream().filter(d -> d.place.equals(p.id) && !inCart.contains(d.id) && !d.soldOut)
                            .sorted(dishByRating()).limit(4).collect(Collectors.toList()), d -> dishJson(d, s))));
        });
        return o("items", items, "notice_message", String.join("<br>", notices));
    }
    JsonObject lineJson(Line l) {
        Dish d = cat.dish(l.dishId);
        return o("id", d.id, "cart_item_id", l.id, "name", d.name, "image_url", img(d.images.get(0)), "count", l.count,
                "price", unitPrice(d, l.mods), "discounted_price", unitDiscounted(d, l.mods), "is_modifiable", !d.modifiers.isEmpty(),
                "modifiers_text", modsText(d, l.mods), "warning_text", d.warningText, "inform_text", d.informText);
    }
    /** dish_id is a dish id (one more with that modifier set) or a cart_item_id (one more on that line). */
    public Object cartAdd(StubServer.Req r) {
        Session s = session(r.guid);
        Line l = line(s, r.p("dish_id"));
        Dish d = l != null ? cat.dish(l.dishId) : dish(r.p("dish_id"));
        if (d.soldOut) throw new ApiError("Блюдо «" + d.name + "» закончилось");
        if (l == null) {
            List<Sel> mods = parseMods(d, r.params);
            l = s.cart.stream().filter(x -> x.dishId.equals(d.id) && x.mods.equals(mods)).findFirst().orElse(null);
            if (l == null) s.cart.add(l = new Line(nextId(), d.id, mods));
        }
        l.count++;
        return o("dish_id", d.id, "quantity", countInCart(s, d.id), "quantity_with_modifiers", l.count);
    }
    /** One less on the line (cart_item_id) or on the dish's last added line (dish id); lines at 0 go. */
    public Object cartRemove(StubServer.Req r) {
        Session s = session(r.guid);
        Line l = line(s, r.p("dish_id"));
        Dish d = l != null ? cat.dish(l.dishId) : dish(r.p("dish_id"));
        if (l == null) for (Line x : s.cart) if (x.dishId.equals(d.id)) l = x;
        int left = 0;
        if (l != null) {
            left = --l.count;
            if (left <= 0) s.cart.remove(l);
        }
        return o("dish_id", d.id, "quantity", countInCart(s, d.id), "quantity_with_modifiers", Math.max(left, 0));
    }
    public Object cartClear(StubServer.Req r) {
        Session s = session(r.guid);
        String place = r.p("place_id", "-1");
        if (place.equals("-1")) s.cart.clear();
        else { String id = place(place).id; s.cart.removeIf(l -> cat.dish(l.dishId).place.equals(id)); }
        return "ok";
    }
    /** The error a checkout of this place's lines would meet, or null. */
    String cartProblem(Session s, Place p) {
        List<Line> lines = linesOf(s, p.id);
        if (lines.isEmpty()) return "Корзина пуста";
        if (p.isHidden) return "«" + p.name + "» сейчас не принимает заказы";
        for (Line l : lines) if (cat.dish(l.dishId).soldOut) return "Блюдо «" + cat.dish(l.dishId).name + "» закончилось. Уберите его из корзины";
        int sum = lines.stream().mapToInt(this::lineSum).sum();
        return sum < p.minimalOrder ? "Минимальная сумма заказа — " + p.minimalOrder + " ₽" : null;
    }
    public Object cartValidate(StubServer.Req r) {
        String problem = cartProblem(session(r.guid), place(r.p("place_id")));
        if (problem != null) throw new ApiError(problem);
        return "ok";
    }

    // ---------------------------------------------------------------- checkout, addresses, saved cards

    public Object checkoutForm(StubServer.Req r) {
        User u = user(r);
        Place p = place(r.p("place_id"));
        Session s = session(r.guid);
        if (linesOf(s, p.id).isEmpty()) throw new ApiError("Корзина пуста");
        JsonArray times = new JsonArray();
        times.add(o("label", "Как можно скорее", "value", null));
        LocalTime t = LocalTime.now().plusMinutes(60).truncatedTo(ChronoUnit.HOURS).plusMinutes(30);
        for (int i = 0; i < 4; i++, t = t.plusMinutes(30)) {
            String hhmm = t.format(DateTimeFormatter.ofPattern("HH:mm"));
            times.add(o("label", "К " + hhmm, "value", hhmm));
        }
        return o("place", placeJson(p), "self_export_branches", p.branches, "silent_confirmation", p.silentConfirmation,
                "silent_confirmation_only_paid", p.silentConfirmationOnlyPaid, "card_pay_support", p.cardPaySupport,
                "cash_pay_support", p.cashPaySupport, "qr_pay_support", p.qrPaySupport, "online_pay_support", p.onlinePaySupport,
                "silent_confirmation_support", p.silentConfirmation, "discount_card_support", p.discountCardSupport,
                "persons_count_support", p.personsCountSupport, "total_sum", linesOf(s, p.id).stream().mapToInt(this::lineSum).sum(),
                "discount_card", u.discountCard, "self_export", p.selfExport, "delivery_timespans", times);
    }
    /** The delivery zone of an address: the zone named as its subcity, else the first one (price then unknown). */
    Catalog.Zone zone(Place p, Address a) {
        return p.zones.stream().filter(z -> z.name.equalsIgnoreCase(a.subcity.trim())).findFirst()
                .orElse(p.zones.isEmpty() ? null : p.zones.get(0));
    }
    int deliveryPrice(Place p, Address a, int sum) {
        Catalog.Zone z = zone(p, a);
        return p.freeDeliveryFrom > 0 && sum >= p.freeDeliveryFrom ? 0 : z != null ? z.price : p.deliveryPrice;
    }
    Address address(User u, String id) {
        Address a = id == null ? null : u.addresses.get(id);
        if (a == null) throw new ApiError("Выберите адрес доставки");
        return a;
    }
    public Object resolvePrices(StubServer.Req r) {
        User u = user(r);
        Place p = place(r.p("place_id"));
        Address a = address(u, r.p("address_id"));
        Catalog.Zone z = zone(p, a);
        int sum = linesOf(session(r.guid), p.id).stream().mapToInt(this::lineSum).sum();
        boolean known = z != null && z.name.equalsIgnoreCase(a.subcity.trim()) && a.address.matches(".*\\d.*");
        return o("deliveryAvailable", a.city.equals(p.city) && z != null, "deliveryPriceUnknown", !known,
                "minimumPrice", Math.max(p.minimalOrder, z == null ? 0 : z.minimalOrder), "deliveryPrice", deliveryPrice(p, a, sum));
    }
    public Object checkout(StubServer.Req r) {
        User u = user(r);
        Session s = session(r.guid);
        Place p = place(r.p("place_id"));
        String problem = cartProblem(s, p);
        if (problem != null) throw new ApiError(problem);
        Order o = new Order();
        o.pay = r.p("pay", "cash");
        boolean supported = switch (o.pay) {
            case "card" -> p.cardPaySupport; case "qr" -> p.qrPaySupport; case "online" -> p.onlinePaySupport;
            case "cash" -> p.cashPaySupport; default -> false; };
        if (!supported) throw new ApiError("Этот способ оплаты недоступен в «" + p.name + "»");
        o.phone = r.p("phone", "").trim();
        o.name = r.p("name", "").trim();
        if (o.phone.isEmpty() || o.name.isEmpty()) throw new ApiError("Укажите имя и телефон");
        List<Line> lines = linesOf(s, p.id);
        int sum = lines.stream().mapToInt(this::lineSum).sum();
        o.selfExport = "1".equals(r.p("self_export"));
        if (o.selfExport) {
            int branch = toInt(r.p("self_export_branch"), -1);
            Catalog.Branch b = p.branches.stream().filter(x -> x.id == branch).findFirst().orElse(null);
            if (!p.selfExport || b == null) throw new ApiError("Выберите точку самовывоза");
            o.address = "Самовывоз: " + b.address;
        } else {
            Address a = address(u, r.p("address_id"));
            Catalog.Zone z = zone(p, a);
            if (!a.city.equals(p.city) || z == null) throw new ApiError("«" + p.name + "» не доставляет по этому адресу");
            if (sum < z.minimalOrder) throw new ApiError("Минимальная сумма заказа по этому адресу — " + z.minimalOrder + " ₽");
            o.address = a.address + (a.additional.isEmpty() ? "" : ", " + a.additional);
            o.deliveryPrice = deliveryPrice(p, a, sum);
        }
        if (o.pay.equals("online") && !empty(r.p("payment_card")) && !u.cards.containsKey(r.p("payment_card")))
            throw new ApiError("Карта не найдена");
        o.id = nextId();
        o.owner = u.phone;
        o.place = p.id;
        o.created = o.updated = LocalDateTime.now();
        o.comment = r.p("comment", "");
        o.personCount = Math.max(1, toInt(r.p("person_count"), 1));
        o.discountCard = r.p("discount_card", "");
        o.silent = "1".equals(r.p("silent_confirmation"));
        o.changeFrom = r.p("change_from");
        String until = r.p("deliver_until");
        o.deliveryTime = empty(until) ? "Как можно скорее" : "К " + until;
        for (Line l : lines) {
            Dish d = cat.dish(l.dishId);
            o.lines.add(new OrderLine(d.id, l.mods, l.count, d.name, d.images.get(0), unitPrice(d, l.mods), unitDiscounted(d, l.mods), modsText(d, l.mods)));
        }
        o.status = "new";
        if (o.pay.equals("online")) {
            o.paymentCard = r.p("payment_card");
            if (empty(o.paymentCard)) {
                o.status = "awaiting_payment";
                o.paymentStatus = "not_paid";
                o.validUntil = OffsetDateTime.now().plusMinutes(15).truncatedTo(ChronoUnit.SECONDS).toString();
            } else o.paymentStatus = "paid";
        }
        u.name = o.name;
        u.discountCard = o.discountCard;
        s.cart.removeAll(lines);
        orders.put(o.id, o);
        return o("order_id", o.id, "payment_link", o.status.equals("awaiting_payment") ? paymentLink(o) : "",
                "places_ids", arr(List.of(p.id), x -> x));
    }
    String paymentLink(Order o) { return base + "/pay/" + o.id; }
    JsonObject addressJson(Address a) {
        return o("id", a.id, "name", a.name, "address", a.address, "additional", a.additional, "city", cityName(a.city), "subcity", a.subcity);
    }
    public Object addresses(StubServer.Req r) { return arr(user(r).addresses.values(), this::addressJson); }
    /** Saves an address from the address form page (name, city key, subcity, address, additional). */
    public Object addAddress(StubServer.Req r) {
        User u = user(r);
        Address a = new Address();
        a.address = r.p("address", "").trim();
        if (a.address.isEmpty()) throw new ApiError("Укажите улицу и дом");
        a.city = cat.city(r.p("city", "")) != null ? r.p("city") : city(r);
        a.name = r.p("name", "").trim().isEmpty() ? a.address : r.p("name").trim();
        a.subcity = r.p("subcity", "").trim();
        a.additional = r.p("additional", "").trim();
        a.id = nextId();
        u.addresses.put(a.id, a);
        return addressJson(a);
    }
    public Object removeAddress(StubServer.Req r) {
        Address a = user(r).addresses.remove(r.p("id", ""));
        if (a == null) throw new ApiError("Адрес не найден");
        return addressJson(a);
    }
    public Object cards(StubServer.Req r) {
        return arr(user(r).cards.values(), c -> o("id", c.id, "card", c.card, "payment_system", c.paymentSystem, "primary", c.primary));
    }
    public Object removeCard(StubServer.Req r) {
        if (user(r).cards.remove(r.p("id", "")) == null) throw new ApiError("Карта не найдена");
        return "ok";
    }

    // ---------------------------------------------------------------- orders

    /** Cancels an online order whose payment time ran out. */
    Order fresh(Order o) {
        if (o.status.equals("awaiting_payment") && OffsetDateTime.now().isAfter(OffsetDateTime.parse(o.validUntil)))
            setStatus(o, "canceled", "Заказ не оплачен вовремя");
        return o;
    }
    void setStatus(Order o, String status, String reason) {
        o.status = status;
        if (reason != null) o.cancellationReason = reason;
        o.updated = LocalDateTime.now();
    }
    /** Moves an order on as the place would (accepted, cooking, delivered, canceled, proposed_cancel ...). */
    public void setOrderStatus(String orderId, String status) { setStatus(orders.get(orderId), status, null); }
    /** Marks an online order paid, as the payment page does; save=true keeps the card for later orders. */
    public void pay(Order o, String cardNumber, boolean save) {
        if (!o.status.equals("awaiting_payment")) throw new ApiError("Заказ уже оплачен или отменён");
        o.paymentStatus = "paid";
        setStatus(o, "new", null);
        String digits = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
        User u = users.get(o.owner);
        if (save && digits.length() >= 12 && u != null) {
            Card c = new Card();
            c.id = nextId();
            c.card = digits.substring(0, 4) + " **** **** " + digits.substring(digits.length() - 4);
            c.paymentSystem = switch (digits.charAt(0)) { case '4' -> "visa"; case '5' -> "mastercard"; case '2' -> "mir"; default -> "unknown"; };
            c.primary = u.cards.isEmpty();
            if (u.cards.values().stream().noneMatch(x -> x.card.equals(c.card))) u.cards.put(c.id, c);
        }
    }
    boolean canReview(Order o) { return !o.rated && (o.status.equals("done") || o.status.equals("delivered")); }
    int orderSum(Order o) { return o.lines.stream().mapToInt(l -> l.count() * (l.discounted() > 0 ? l.discounted() : l.price())).sum(); }
    JsonObject orderJson(Order o) {
        fresh(o);
        boolean awaiting = o.status.equals("awaiting_payment");
        return o("id", o.id, "status", o.status, "place", placeJson(cat.place(o.place)), "create_date", o.created.format(ORDER_DATE),
                "delivery_time", o.deliveryTime, "self_export", o.selfExport, "total_sum", orderSum(o), "delivery_price", o.deliveryPrice,
                "details", o("address", o.address), "is_rated", o.rated, "can_be_reviewed", canReview(o),
                "can_be_done", o.status.equals("delivered"),
                "payment_info", o.paymentStatus == null ? null : o("payment_status", o.paymentStatus,
                        "payment_link", awaiting ? paymentLink(o) : null, "valid_until_time", awaiting ? o.validUntil : null));
    }
    JsonObject orderDetails(Order o) {
        JsonObject j = orderJson(o);
        j.addProperty("update_date", o.updated.format(ORDER_DATE));
        j.addProperty("pay_method", o.pay);
        j.addProperty("order_discount_sum", o.lines.stream().mapToInt(l -> l.discounted() > 0 ? l.count() * (l.price() - l.discounted()) : 0).sum());
        j.add("details", o("address", o.address, "phone", o.phone, "name", o.name, "silent_confirmation", o.silent,
                "person_count", o.personCount, "comment", o.comment, "discount_card", o.discountCard,
                "cancellation_reason", o.cancellationReason));
        j.add("dishes", arr(o.lines, l -> o("id", l.dishId(), "name", l.name(), "image_url", img(l.image()), "count", l.count(),
                "price", l.price(), "discounted_price", l.discounted(), "modifiers_text", l.modsText())));
        return j;
    }
    Order order(StubServer.Req r, String id) {
        Order o = id == null ? null : orders.get(id);
        if (o == null || !o.owner.equals(user(r).phone)) throw new ApiError("Заказ не найден");
        return fresh(o);
    }
    List<Order> ordersOf(User u) {
        List<Order> list = orders.values().stream().filter(o -> o.owner.equals(u.phone) && !o.hidden).map(this::fresh).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }
    static String month(LocalDateTime t) { return t.format(DateTimeFormatter.ofPattern("yyyy-MM")); }
    public Object orderList(StubServer.Req r) {
        String status = r.p("status"), place = r.p("place"), date = r.p("date");
        List<Order> all = ordersOf(user(r)).stream().filter(o -> (empty(status) || o.status.equals(status))
                && (empty(place) || o.place.equals(place)) && (empty(date) || month(o.created).equals(date))).collect(Collectors.toList());
        return o("orders", arr(page(all, toInt(r.p("offset"), 0)), this::orderJson), "total", all.size());
    }
    public Object placeFilters(StubServer.Req r) {
        JsonArray a = new JsonArray();
        a.add(o("id", "all", "name", "Все заведения"));
        ordersOf(user(r)).stream().map(o -> o.place).distinct().map(cat::place).forEach(p -> a.add(o("id", p.id, "name", p.name)));
        return a;
    }
    public Object dateFilters(StubServer.Req r) {
        String place = r.p("place_id");
        JsonArray a = new JsonArray();
        a.add(o("id", "all", "name", "За всё время"));
        ordersOf(user(r)).stream().filter(o -> empty(place) || o.place.equals(place)).map(o -> o.created).map(State::month).distinct()
                .forEach(m -> a.add(o("id", m, "name", MONTHS[Integer.parseInt(m.substring(5)) - 1] + " " + m.substring(0, 4))));
        return a;
    }
    public Object orderGet(StubServer.Req r) { return orderDetails(order(r, r.p("id"))); }
    public Object orderCancel(StubServer.Req r) {
        Order o = order(r, r.p("order_id"));
        if (r.p("comment", "").trim().isEmpty()) throw new ApiError("Укажите причину отмены");
        if (!ACTIVE.contains(o.status)) throw new ApiError("Этот заказ уже нельзя отменить");
        setStatus(o, "canceled_by_user", r.p("comment").trim());
        return orderJson(o);
    }
    public Object orderDone(StubServer.Req r) {
        Order o = order(r, r.p("order_id"));
        if (!o.status.equals("delivered")) throw new ApiError("Заказ ещё не доставлен");
        setStatus(o, "done", null);
        return orderJson(o);
    }
    public Object orderClaim(StubServer.Req r) {
        Order o = order(r, r.p("order_id"));
        String text = r.p("comment", "").trim();
        if (text.isEmpty() || text.length() > 4000) throw new ApiError("Опишите проблему (до 4000 символов)");
        o.claims.add(text);
        return "ok";
    }
    /** Puts the order's dishes, with their modifiers, back into the cart (dishes gone from the menu are skipped). */
    public Object orderRepeat(StubServer.Req r) {
        Order o = order(r, r.p("order_id"));
        Session s = session(r.guid);
        int added = 0;
        for (OrderLine ol : o.lines) {
            Dish d = cat.dish(ol.dishId());
            if (d == null || d.soldOut) continue;
            Line l = s.cart.stream().filter(x -> x.dishId.equals(d.id) && x.mods.equals(ol.mods())).findFirst().orElse(null);
            if (l == null) s.cart.add(l = new Line(nextId(), d.id, ol.mods()));
            l.count += ol.count();
            added++;
        }
        if (added == 0) throw new ApiError("Блюд из этого заказа больше нет в меню");
        return "ok";
    }
    public Object orderClear(StubServer.Req r) {
        ordersOf(user(r)).forEach(o -> o.hidden = true);
        return "ok";
    }

    // ---------------------------------------------------------------- reviews, votes, photos

    JsonObject galleryImage(Image i) {
        Review rv = i.review == null ? null : reviews.get(i.review);
        Catalog.ReviewDish rd = rv == null ? null : rv.dishes.get(i.dishId);
        String comment = rd != null && !rd.comment.isEmpty() ? rd.comment : rv == null ? "" : rv.comment;
        return o("image_id", i.id, "image_url", imageUrl(i, false), "image_preview_url", imageUrl(i, true), "comment", comment);
    }
    JsonObject ownImage(Image i) {
        return o("image_id", i.id, "image_url", imageUrl(i, false), "image_preview_url", imageUrl(i, true), "dish_id", i.dishId);
    }
    String imageUrl(Image i, boolean preview) { return i.seed != null ? img(i.seed) : base + "/img/u/" + i.id + (preview ? "/preview" : ""); }
    List<Image> reviewImages(Predicate<Image> f) {
        List<Image> list = images.values().stream().filter(i -> i.review != null && f.test(i)).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }
    public Object placeImages(StubServer.Req r) {
        Place p = place(r.p("id"));
        return imagePage(r, reviewImages(i -> reviews.get(i.review).place.equals(p.id)));
    }
    public Object dishImages(StubServer.Req r) {
        Dish d = dish(r.p("id"));
        return imagePage(r, reviewImages(i -> d.id.equals(i.dishId)));
    }
    JsonObject imagePage(StubServer.Req r, List<Image> all) {
        int offset = toInt(r.p("offset"), 0), limit = toInt(r.p("limit"), PAGE);
        return o("total", all.size(), "images", arr(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())), this::galleryImage));
    }
    String voter(StubServer.Req r) { User u = userOf(r.guid); return u != null ? u.phone : "guid:" + r.guid; }
    int votes(Review rv, String kind) {
        return (kind.equals("like") ? rv.likes : rv.dislikes)
                + (int) votes.getOrDefault(rv.id, Map.of()).values().stream().filter(kind::equals).count();
    }
    /** Reviews sorted new (date), helpful (likes minus dislikes) or my (only the caller's). */
    List<Review> sorted(StubServer.Req r, List<Review> list) {
        Comparator<Review> byDate = Comparator.comparing((Review x) -> x.date).reversed();
        String sort = r.p("sorting", "new");
        User u = userOf(r.guid);
        if (sort.equals("my")) return list.stream().filter(x -> u != null && u.phone.equals(x.owner)).sorted(byDate).collect(Collectors.toList());
        if (sort.equals("helpful")) return list.stream().sorted(Comparator.comparingInt((Review x) -> votes(x, "dislike") - votes(x, "like"))
                .thenComparing(byDate)).collect(Collectors.toList());
        return list.stream().sorted(byDate).collect(Collectors.toList());
    }
    public Object placeReviews(StubServer.Req r) {
        Place p = place(r.p("id"));
        List<Review> all = sorted(r, reviewsOf(p));
        List<Image> imgs = reviewImages(i -> reviews.get(i.review).place.equals(p.id));
        int offset = toInt(r.p("offset"), 0);
        String voter = voter(r);
        return o("images_total", imgs.size(), "offset", offset, "total", all.size(),
                "images", arr(imgs.subList(0, Math.min(PAGE, imgs.size())), this::galleryImage),
                "place", o("id", Integer.parseInt(p.id), "is_hidden", p.isHidden, "name", p.name, "type", p.type, "city", cityName(p.city),
                        "image_url", img(p.image), "rating", one(rating(p)), "sharing", sharing("Отзывы о " + p.name, "/places/" + p.slug + "/reviews")),
                "reviews", arr(page(all, offset), x -> o("id", x.id, "order_id", x.orderId,
                        "my_vote", votes.getOrDefault(x.id, Map.of()).get(voter), "rating", String.valueOf(x.rating), "comment", x.comment,
                        "answer", x.answer, "name", x.name, "updated_at", x.date, "likes", String.valueOf(votes(x, "like")),
                        "dislikes", String.valueOf(votes(x, "dislike")),
                        "images", arr(reviewImages(i -> i.review.equals(x.id)), this::galleryImage))));
    }
    public Object dishReviews(StubServer.Req r) {
        Dish d = dish(r.p("id"));
        Place p = cat.place(d.place);
        Catalog.Category c = cat.category(d.category);
        List<Review> all = sorted(r, reviewsOf(d));
        int offset = toInt(r.p("offset"), 0);
        return o("offset", offset, "total", all.size(),
                "dish", o("id", d.id, "name", d.name, "price", String.valueOf(d.price), "discounted_price", d.discountedPrice,
                        "rating", one(rating(d)), "review_count", all.size(), "image_url", img(d.images.get(0)), "weight", d.weight,
                        "place_id", Integer.parseInt(p.id), "place_name", p.name, "category_id", c.id, "category_name", c.name,
                        "sharing", sharing(d.name + " в " + p.name, "/places/" + p.slug + "/dishes/" + d.id)),
                "reviews", arr(page(all, offset), x -> o("id", x.id + "-" + d.id, "rating", String.valueOf(x.dishes.get(d.id).rating),
                        "name", x.name, "comment", x.dishes.get(d.id).comment, "answer", "", "updated_at", x.date,
                        "images", arr(reviewImages(i -> i.review.equals(x.id) && d.id.equals(i.dishId)), this::galleryImage))));
    }
    /** Like or dislike; the same vote again takes it back. */
    public Object vote(StubServer.Req r) {
        Review rv = reviews.get(r.p("review_id", ""));
        String kind = r.p("vote_type", "");
        if (rv == null) throw new ApiError("Отзыв не найден");
        if (!kind.equals("like") && !kind.equals("dislike")) throw new ApiError("Неизвестный голос");
        Map<String, String> mine = votes.computeIfAbsent(rv.id, x -> new HashMap<>());
        String voter = voter(r);
        if (kind.equals(mine.get(voter))) mine.remove(voter); else mine.put(voter, kind);
        return o("likes", votes(rv, "like"), "dislikes", votes(rv, "dislike"), "my_vote", mine.get(voter), "review_id", Integer.parseInt(rv.id));
    }
    public Object myReviews(StubServer.Req r) {
        User u = user(r);
        List<Review> all = reviews.values().stream().filter(x -> u.phone.equals(x.owner)).collect(Collectors.toList());
        Collections.reverse(all);
        int offset = toInt(r.p("offset"), 0);
        return o("offset", offset, "total", all.size(), "reviews", arr(page(all, offset), x -> {
            Place p = cat.place(x.place);
            return o("order_id", x.orderId, "place_name", p.name, "place_logo", img(p.image), "place_city", cityName(p.city),
                    "your_comment", x.comment, "date", LocalDateTime.parse(x.date, REVIEW_DATE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                    "answer", x.answer.isEmpty() ? null : x.answer, "your_rating", String.valueOf(x.rating),
                    "your_images", arr(reviewImages(i -> i.review.equals(x.id)), this::galleryImage));
        }));
    }
    Review reviewOfOrder(String orderId) { return reviews.values().stream().filter(x -> x.orderId.equals(orderId)).findFirst().orElse(null); }
    /** The review form of an order: editable for the owner of a delivered, unrated order; read-only otherwise. */
    public Object reviewByOrder(StubServer.Req r) {
        String orderId = r.p("order_id", "");
        User u = userOf(r.guid);
        Order o = orders.get(orderId);
        Review rv = reviewOfOrder(orderId);
        boolean owner = u != null && o != null && o.owner.equals(u.phone);
        if (!owner && rv == null) throw new ApiError("Отзыв не найден");
        Place p = cat.place(o != null ? o.place : rv.place);
        Collection<String> dishIds = o != null ? o.lines.stream().map(OrderLine::dishId).collect(Collectors.toCollection(LinkedHashSet::new)) : rv.dishes.keySet();
        return o("can_be_reviewed", owner && canReview(o), "is_review_owner", owner, "order_id", orderId,
                "place_review", o("place_id", p.id, "name", p.name, "type", p.type, "image_url", img(p.image), "rating", round(rating(p)),
                        "your_rating", rv == null ? 0 : rv.rating, "your_comment", rv == null ? "" : rv.comment, "answer", rv == null ? "" : rv.answer),
                "dishes_reviews", arr(dishIds, id -> {
                    Dish d = cat.dish(id);
                    Catalog.ReviewDish rd = rv == null ? null : rv.dishes.get(id);
                    return o("dish_id", id, "name", d.name, "description", d.description, "image_url", img(d.images.get(0)), "rating", round(rating(d)),
                            "your_rating", rd == null ? 0 : rd.rating, "your_comment", rd == null ? "" : rd.comment,
                            "your_images", arr(images.values().stream().filter(i -> orderId.equals(i.orderId) && id.equals(i.dishId)
                                    && (owner ? o.owner.equals(i.owner) || i.review != null : i.review != null)).collect(Collectors.toList()), this::ownImage));
                }));
    }
    public Object postReview(StubServer.Req r) {
        User u = user(r);
        Order o = order(r, r.p("order_id"));
        if (!canReview(o)) throw new ApiError("Этот заказ нельзя оценить");
        int rating = Math.round(Float.parseFloat(r.p("place_review[rating]", "0")));
        if (rating < 1 || rating > 5) throw new ApiError("Оцените заведение");
        Review rv = new Review();
        rv.id = nextId(); rv.orderId = o.id; rv.place = o.place; rv.owner = u.phone; rv.rating = rating;
        rv.name = o.name.isEmpty() ? "Пользователь" : o.name;
        rv.comment = r.p("place_review[comment]", "").trim();
        rv.date = LocalDateTime.now().format(REVIEW_DATE);
        for (int i = 0; i < 100; i++) {
            String id = r.p("dishes_reviews[" + i + "][dish_id]");
            if (id == null || o.lines.stream().noneMatch(l -> l.dishId().equals(id))) continue;
            Catalog.ReviewDish rd = new Catalog.ReviewDish();
            rd.dish = id;
            rd.rating = Math.round(Float.parseFloat(r.p("dishes_reviews[" + i + "][rating]", "0")));
            rd.comment = r.p("dishes_reviews[" + i + "][comment]", "").trim();
            if (rd.rating > 0 || !rd.comment.isEmpty()) rv.dishes.put(id, rd);
        }
        images.values().stream().filter(i -> o.id.equals(i.orderId) && u.phone.equals(i.owner)).forEach(i -> i.review = rv.id);
        reviews.put(rv.id, rv);
        o.rated = true;
        return "ok";
    }
    public Object uploadImage(StubServer.Req r) {
        User u = user(r);
        Order o = order(r, r.p("order_id"));
        String dishId = r.p("dish_id", "");
        StubServer.Part part = r.files.get("image");
        if (!canReview(o)) throw new ApiError("Этот заказ нельзя оценить");
        if (o.lines.stream().noneMatch(l -> l.dishId().equals(dishId))) throw new ApiError("Блюда нет в заказе");
        if (part == null || part.bytes().length == 0) throw new ApiError("Пустой файл");
        if (images.values().stream().filter(i -> o.id.equals(i.orderId) && dishId.equals(i.dishId)).count() >= 4)
            throw new ApiError("Можно прикрепить не больше 4 фото");
        Image i = new Image();
        i.id = nextId(); i.orderId = o.id; i.dishId = dishId; i.owner = u.phone; i.fileName = part.fileName();
        i.bytes = part.bytes();
        i.preview = StubServer.preview(i.bytes);
        images.put(i.id, i);
        return ownImage(i);
    }
    public Object deleteImage(StubServer.Req r) {
        User u = user(r);
        Image i = images.get(r.p("image_id", ""));
        if (i == null || !u.phone.equals(i.owner)) throw new ApiError("Фото не найдено");
        images.remove(i.id);
        return "ok";
    }

    // ---------------------------------------------------------------- sign-in and account

    public Object requestCode(StubServer.Req r) {
        String phone = normalizePhone(r.p("phone"));
        boolean call = "true".equals(r.p("resend"));
        Session s = session(r.guid);
        s.codePhone = phone;
        s.code = String.format("%04d", random.nextInt(10000));
        s.codeTries = 0;
        smsCodes.put(phone, s.code);
        String shown = phone.replaceFirst("\\+7(\\d{3})(\\d{3})(\\d{2})(\\d{2})", "+7 $1 $2-$3-$4");
        return o("throttle", 60, "message", call
                ? "Сейчас вам позвонит робот и продиктует код для номера <b>" + shown + "</b>"
                : "Мы отправили SMS с кодом на номер <b>" + shown + "</b>");
    }
    public Object validateCode(StubServer.Req r) {
        Session s = session(r.guid);
        if (s.code == null) throw new ApiError("Сначала запросите код");
        if (!s.code.equals(r.p("code", "").trim())) {
            if (++s.codeTries >= 5) { s.code = null; throw new ApiError("Слишком много попыток. Запросите новый код"); }
            throw new ApiError("Неверный код");
        }
        String token = new java.math.BigInteger(130, random).toString(36);
        tokens.put(token, s.codePhone);
        s.code = null;
        return o("phone", s.codePhone, "token", token);
    }
    public Object signInByToken(StubServer.Req r) {
        String phone = tokens.remove(r.p("token", ""));
        if (phone == null) throw new ApiError("Ссылка для входа устарела, запросите код ещё раз");
        signIn(r.guid, phone);
        return "ok";
    }
    public Object logout(StubServer.Req r) {
        session(r.guid).user = null;
        return "ok";
    }
    /** Deletes the account with its orders, reviews and photos; every guid signed in to it is signed out. */
    public Object destroy(StubServer.Req r) {
        User u = user(r);
        users.remove(u.phone);
        sessions.values().stream().filter(s -> u.phone.equals(s.user)).forEach(s -> s.user = null);
        orders.values().removeIf(o -> o.owner.equals(u.phone));
        reviews.values().removeIf(x -> u.phone.equals(x.owner));
        images.values().removeIf(i -> u.phone.equals(i.owner));
        votes.values().forEach(m -> m.remove(u.phone));
        return "ok";
    }
}
