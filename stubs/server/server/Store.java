// Replacement server standing in for the app's backend: what it holds, in memory.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** One stored thing (user, room, record, follow, ...), keyed by the names the app reads. */
    public static class Row extends LinkedHashMap<String, Object> {
        public Row(Object... keyValues) {
            with(keyValues);
        }

        public Row with(Object... keyValues) {
            for (int k = 0; k < keyValues.length; k += 2) put((String) keyValues[k], keyValues[k + 1]);
            return this;
        }

        public String s(String key) {
            Object v = get(key);
            return v == null ? "" : v.toString();
        }

        public int i(String key) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public final Map<Integer, Row> users = new LinkedHashMap<>();
    public final List<Row> rooms = new ArrayList<>(), records = new ArrayList<>(), follows = new ArrayList<>(),
            blocks = new ArrayList<>(), reports = new ArrayList<>(), reviews = new ArrayList<>(),
            bioLikes = new ArrayList<>(), gems = new ArrayList<>(), notices = new ArrayList<>(),
            fcm = new ArrayList<>(), withdrawals = new ArrayList<>(), contacts = new ArrayList<>(),
            questions = new ArrayList<>(), purchases = new ArrayList<>(), links = new ArrayList<>();
    /** Uploaded files by the path they are served at ("voice/" + name for voice files). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<Row> products = new ArrayList<>(), tiers = new ArrayList<>();
    public final Row banks = new Row();
    public final List<Integer> withdrawalPrices = new ArrayList<>();
    /** The newest app version; an older app_version is offered the update (null: none). */
    public String latestVersion;
    public double gemUnitPrice;
    public int followLimit, adRewardsPerHour;
    private int lastId;

    public Store() {
        reset();
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    /** Adds a user for a device; keyValues set or override its fields, e.g. "nickname", "Ann", "is_edited", 1. */
    public synchronized Row addUser(String deviceId, Object... keyValues) {
        int id = nextId();
        Row u = new Row("id", id, "device_id", deviceId, "nickname", null, "sex", 2, "bio", null, "locale", "",
                "language", "", "profile_img", null, "profile_color", new String[]{"#e57373", "#64b5f6", "#81c784", "#ffb74d"}[id % 4],
                "bio_voice", null, "instagram_id", null, "twitter_id", null, "facebook_id", null, "tiktok_id", null,
                "youtube_url", null, "paypal_id", null, "link_account", null, "app_score", null, "is_edited", 0,
                "is_edited_username", 0, "available_likes_count", 0, "vip", 0, "personal_number", String.valueOf(100000 + id),
                "date", System.currentTimeMillis()).with(keyValues);
        users.put(id, u);
        int sort = 0;
        for (String sns : new String[]{"instagram", "twitter", "facebook", "tiktok", "youtube"})
            links.add(new Row("no", nextId(), "user_id", id, "sort_no", sort++, "sns", sns, "title", sns, "url", ""));
        return u;
    }

    public synchronized Row userByDevice(String deviceId) {
        for (Row u : users.values()) if (u.s("device_id").equals(deviceId)) return u;
        return null;
    }

    /** Empties all state and puts back the server's tables (products, tiers, banks, prices). */
    public synchronized void reset() {
        users.clear();
        for (List<Row> l : List.of(rooms, records, follows, blocks, reports, reviews, bioLikes, gems, notices, fcm,
                withdrawals, contacts, questions, purchases, links, products, tiers)) l.clear();
        files.clear();
        banks.clear();
        withdrawalPrices.clear();
        lastId = 0;
        latestVersion = null;
        Object[][] table = {{"Gem", "gem_10", "{@} 10 Gems", "0.99", 10}, {"Gem", "gem_50", "{@} 50 Gems", "4.99", 50},
                {"Gem", "gem_100", "{@} 100 Gems", "9.99", 100}, {"Gem", "gem_500", "{@} 500 Gems", "49.99", 500},
                {"Msg", "msg_1", "{@} Message with 1 Gem", "0.99", 1}, {"Msg", "msg_5", "{@} Message with 5 Gems", "4.99", 5},
                {"Likes", "likes_5", "{@} 5 Gems to send", "0.99", 5}, {"Likes", "likes_30", "{@} 30 Gems to send", "4.99", 30},
                {"Subs", "vip_month", "{@} / month", "4.99", 30}, {"Subs", "vip_year", "{@} / year", "39.99", 365}};
        for (Object[] p : table) products.add(new Row("type", p[0], "product_id", p[1], "title", p[2], "price", p[3], "amount", p[4]));
        tiers.add(new Row("ranking", 1, "name", "Diamond", "color", "#4dd0e1", "text_color", "#000000",
                "contents", "Received 300 Gems in a month or 3000 in a year", "month_min_amount", 300, "year_min_amount", 3000));
        tiers.add(new Row("ranking", 2, "name", "Gold", "color", "#ffd54f", "text_color", "#000000",
                "contents", "Received 100 Gems in a month or 1000 in a year", "month_min_amount", 100, "year_min_amount", 1000));
        tiers.add(new Row("ranking", 3, "name", "Silver", "color", "#bdbdbd", "text_color", "#000000",
                "contents", "Received 30 Gems in a month", "month_min_amount", 30, "year_min_amount", null));
        banks.with("KB Kookmin Bank", "004", "Shinhan Bank", "088", "Woori Bank", "020", "Hana Bank", "081");
        withdrawalPrices.addAll(List.of(10, 20, 50, 100));
        gemUnitPrice = 0.07;
        followLimit = 5;
        adRewardsPerHour = 5;
    }
}
