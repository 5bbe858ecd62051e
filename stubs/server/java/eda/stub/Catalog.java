// Stands in for the Eda backend's catalogue (cities, cuisines, places, menus, adverts, announcements,
// review samples) in tests: the seed data of stub-seed.json, read once into plain objects.
package eda.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Catalog {
    /** Reads and writes seed objects with snake_case keys (nameRu = "name_ru"); nulls are left out. */
    static final Gson SEED = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();

    public static final class City { public String key, name; public double lat, lng; }
    public static final class Cuisine { public String id, name, image; }
    public static final class Branch { public int id; public String address; }
    public static final class Zone { public String name, color; public int price, minimalOrder; }

    public static final class Place {
        public String id, slug, name, nameRu, type, city, phone, image;
        public String discounts = "", companyInfo = "", deliveryDuty = "", deliveryComment = "";
        public String hours = "00:00-24:00", closeReason = "", whenOpen = "";
        public double rating;
        public boolean cardPaySupport, qrPaySupport, cashPaySupport, onlinePaySupport, selfExport, isNew, isHidden;
        public boolean silentConfirmation, silentConfirmationOnlyPaid, discountCardSupport, personsCountSupport;
        public int minimalOrder, deliveryPrice, freeDeliveryFrom;
        public List<String> cuisines = new ArrayList<>();
        public List<Branch> branches = new ArrayList<>();
        public List<Zone> zones = new ArrayList<>();
    }

    public static final class Category { public String id, place, name, cuisine; }
    public static final class Item { public String id, name; public int price; public boolean isSelected; }

    /** A dish modifier as the app reads it: type Unit, Group, Counter or Multi. */
    public static final class Modifier {
        public String type, id, name;
        public int price;
        public boolean isRequired;
        public Integer maxCount, max;
        public List<Item> items;
    }

    public static final class Energy { public String label, value; }

    public static final class Dish {
        public String id, place, category, name, description = "", weight = "", warningText = "", informText = "";
        public int price, discountedPrice;
        public double rating;
        public boolean spicy, soldOut;
        public List<String> images = new ArrayList<>();
        public List<Modifier> modifiers = new ArrayList<>();
        public List<Energy> energy = new ArrayList<>();
    }

    public static final class Advert { public int announceId, placeId; public String city, title, description, image, erid; public boolean ownerPage = true; }
    public static final class Announce {
        public String id, title, description, content, action, buttonText;
        public List<Map<String, String>> extra = new ArrayList<>();
    }
    public static final class Social { public String service, image; }
    public static final class ReviewDish { public String dish, comment = ""; public int rating; }
    public static final class ReviewImage { public String dish, image; }
    public static final class Review {
        public String id, place, orderId, name, comment = "", answer = "", date;
        public int rating, likes, dislikes;
        public List<ReviewDish> dishes = new ArrayList<>();
        public List<ReviewImage> images = new ArrayList<>();
    }

    public List<City> cities = new ArrayList<>();
    public List<Cuisine> cuisines = new ArrayList<>();
    public List<Place> places = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Dish> dishes = new ArrayList<>();
    public List<Advert> adverts = new ArrayList<>();
    public List<Announce> announcements = new ArrayList<>();
    public List<Social> socials = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();

    /** The seed from the class path (/stub-seed.json), else from stubs/server/data/ under the working directory. */
    static Catalog load() {
        try (InputStream in = Catalog.class.getResourceAsStream("/stub-seed.json")) {
            if (in != null) return SEED.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalog.class);
            try (Reader r = Files.newBufferedReader(Path.of("stubs/server/data/stub-seed.json"))) {
                return SEED.fromJson(r, Catalog.class);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stub-seed.json not found", e);
        }
    }

    public City city(String key) { return cities.stream().filter(c -> c.key.equals(key)).findFirst().orElse(null); }
    public Cuisine cuisine(String id) { return cuisines.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
    /** By numeric id or URL slug. */
    public Place place(String id) {
        return places.stream().filter(p -> p.id.equals(id) || p.slug.equals(id)).findFirst().orElse(null);
    }
    public Category category(String id) { return categories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
    public Dish dish(String id) { return dishes.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null); }
    public Announce announce(String id) { return announcements.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null); }
    public Modifier modifier(Dish d, String id) { return d.modifiers.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null); }
    /** The cuisine of a dish is the cuisine of its menu category. */
    public String cuisineOf(Dish d) { Category c = category(d.category); return c == null ? null : c.cuisine; }
}
