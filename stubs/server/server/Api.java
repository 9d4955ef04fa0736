// Replacement server standing in for the app's backend: one answer per endpoint, computed from
// the request and what the Store holds. proc 0 is success; -1 and -2 are the failures the app tells apart.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import server.Store.Row;

class Api {
    private static final int PAGE = 20;
    private static final String[] SOCIAL = {"instagram_id", "twitter_id", "facebook_id", "tiktok_id", "youtube_url"};
    private final Store st;
    private final String url;

    Api(Store store, String url) {
        this.st = store;
        this.url = url;
    }

    /** The bytes of an uploaded file served at this path, or null. */
    byte[] file(String path, Map<String, String> p) {
        if (path.equals("/record/download")) return st.files.get("voice/" + p.get("file_name"));
        if (path.equals("/users/bio_voice")) {
            Row u = st.users.get(num(p.get("user_id")));
            return u == null ? null : st.files.get("voice/" + u.s("bio_voice"));
        }
        return st.files.get(path.replace("_t.png", ".png"));
    }

    /** The JSON answer of an endpoint, or null for a path that is none. */
    Row answer(String path, Map<String, String> p, Map<String, byte[]> f) {
        Row me = st.users.containsKey(num(p.get("user_id"))) ? st.users.get(num(p.get("user_id"))) : st.userByDevice(String.valueOf(p.get("device_id")));
        long now = System.currentTimeMillis();
        int my = me == null ? 0 : me.i("id");
        Row other = st.users.get(num(firstOf(p, "follow_user_id", "receive_user_id", "receipt_user_id", "like_user_id", "block_user_id", "report_user_id")));
        switch (path) {
            case "/start_app": {
                Row user = me != null ? me : st.addUser(p.get("device_id"), "locale", firstOf(p, "locale", "sim_country", "net_country").toLowerCase());
                user.with("app_version", p.get("app_version"), "os_version", p.get("os_version"), "device_model", p.get("device_model"),
                        "net_country", p.get("net_country"), "sim_country", p.get("sim_country"));
                if (!firstOf(p, "device_token").isEmpty()) user.put("fcm_id", p.get("device_token"));
                if (user.s("language").isEmpty()) user.put("language", firstOf(p, "language"));
                return account(user);
            }
            case "/start_app/user_info":
                return me == null ? fail(-1) : account(me);
            case "/start_app/country": {
                if (me == null) return fail(-1);
                Row countries = new Row();
                List<Row> all = new ArrayList<>(List.of(me));
                all.addAll(st.users.values());
                for (Row u : all)
                    if (!u.s("locale").isEmpty()) countries.putIfAbsent(u.s("locale"), new Locale("", u.s("locale").toUpperCase()).getDisplayCountry(Locale.ENGLISH));
                return ok("country", countries);
            }
            case "/start_app/banks": {
                if (me == null) return fail(-1);
                double left = remaining(me);
                return ok("banks", st.banks, "prices", st.withdrawalPrices.stream().filter(v -> v <= left).map(String::valueOf).collect(Collectors.toList()));
            }
            case "/get_tiers":
                return ok("tiers", sorted(st.tiers, t -> true, Comparator.comparingInt(t -> t.i("ranking"))));
            case "/users/update_fcm":
                if (me == null) return fail(-1);
                me.put("fcm_id", p.get("fcm_id"));
                return ok();
            case "/users/sign": {
                if (me == null) return fail(-1);
                int bad = badNickname(p.get("nickname"), me);
                if (bad != 0) return fail(bad);
                me.with("nickname", p.get("nickname"), "sex", num(p.get("sex")), "is_edited", 1, "is_edited_username", 1);
                return account(me);
            }
            case "/users/sign_in":
            case "/users/link_account": {
                String email = firstOf(p, "email");
                if (me == null || email.isEmpty()) return fail(-1);
                Row owner = find(st.users.values(), u -> email.equalsIgnoreCase(u.s("link_account")));
                if (path.endsWith("sign_in") && owner != null && owner != me) {
                    if (me.get("link_account") == null && me.i("is_edited") == 0) st.users.remove(my);
                    else me.put("device_id", null);
                    owner.put("device_id", p.get("device_id"));
                    return ok();
                }
                if (owner != null && owner != me || path.endsWith("sign_in") && me.get("link_account") != null && !email.equalsIgnoreCase(me.s("link_account")))
                    return fail(-2);
                me.with("link_account", email, "open_id", p.get("open_id"));
                return ok();
            }
            case "/users/upload/profile_img": {
                if (me == null || f.get("profile_img") == null) return fail(-1);
                String name = my + "-" + now + ".jpg";
                st.files.put("/profile/" + name, f.get("profile_img"));
                me.put("profile_img", name);
                return ok("profile_img", name);
            }
            case "/users/update_info": {
                if (me == null) return fail(-1);
                if (p.containsKey("nickname")) {
                    int bad = badNickname(p.get("nickname"), me);
                    if (bad != 0) return fail(bad);
                    me.with("nickname", p.get("nickname"), "is_edited_username", 1);
                }
                if (p.containsKey("sex")) me.put("sex", num(p.get("sex")));
                if (p.containsKey("paypal_email")) me.put("paypal_id", p.get("paypal_email"));
                if (p.containsKey("locale")) me.put("locale", p.get("locale").toLowerCase());
                for (String k : new String[]{"bio", "language"}) if (p.containsKey(k)) me.put(k, p.get(k));
                for (String k : SOCIAL)
                    if (p.containsKey(k)) {
                        me.put(k, p.get(k).trim().isEmpty() ? null : p.get(k).trim());
                        Row link = find(st.links, l -> l.i("user_id") == my && k.startsWith(l.s("sns")));
                        if (link != null) link.put("url", me.get(k) == null ? "" : k.equals("youtube_url") ? me.s(k) : socialUrl(k, me.s(k)));
                    }
                return account(me);
            }
            case "/users/remove_account":
                if (me == null) return fail(-1);
                st.users.remove(my);
                st.rooms.removeIf(r -> member(r, my));
                st.records.removeIf(r -> st.rooms.stream().noneMatch(room -> room.i("id") == r.i("room_id")));
                st.follows.removeIf(r -> r.i("user_id") == my || r.i("follow_user_id") == my);
                st.links.removeIf(r -> r.i("user_id") == my);
                return ok();
            case "/users/app_score":
                if (me == null) return fail(-1);
                me.put("app_score", num(p.get("score")));
                return ok();
            case "/questions/question":
                st.questions.add(new Row("user_id", my, "date", now).with(flat(p)));
                return ok();
            case "/users/contact_us": {
                Row message = new Row("id", st.nextId(), "user_id", my, "date", now).with(flat(p));
                if (f.get("contactUsImage") != null) {
                    message.put("image", "/contact/" + message.get("id") + ".jpg");
                    st.files.put(message.s("image"), f.get("contactUsImage"));
                }
                st.contacts.add(message);
                return ok();
            }
            case "/users/upload_bio_voice": {
                if (me == null || f.get("recordData") == null) return fail(-1);
                String name = "bio-" + my + "-" + now + ".mp3";
                st.files.put("voice/" + name, f.get("recordData"));
                me.put("bio_voice", name);
                return ok("file_name", name);
            }
            case "/users/add_website": {
                if (me == null || firstOf(p, "url").isEmpty()) return fail(-1);
                Row link = new Row("no", st.nextId(), "user_id", my, "sort_no", st.links.size(), "sns", "website",
                        "title", p.get("title"), "url", p.get("url"), "price", firstOf(p, "price"), "image_host", url, "image_path", "");
                if (f.get("SNSImage") != null) {
                    link.put("image_path", "/sns/" + link.get("no") + ".jpg");
                    st.files.put(link.s("image_path"), f.get("SNSImage"));
                }
                st.links.add(link);
                return ok("no", link.get("no"));
            }
            case "/users/delete_sns": {
                Row link = find(st.links, l -> l.i("user_id") == my && l.i("no") == num(p.get("no")));
                if (link == null) return fail(-1);
                if (link.s("sns").equals("website")) st.links.remove(link);
                else {
                    link.put("url", "");
                    for (String k : SOCIAL) if (k.startsWith(link.s("sns"))) me.put(k, null);
                }
                return ok();
            }
            case "/users/change_sns_pos": {
                Matcher m = Pattern.compile("\"no\"\\s*:\\s*\"?(\\d+)").matcher(firstOf(p, "sns"));
                for (int pos = 0; m.find(); pos++) {
                    Row link = find(st.links, l -> l.i("user_id") == my && l.s("no").equals(m.group(1)));
                    if (link != null) link.put("sort_no", pos);
                }
                return ok();
            }
            case "/users/user_info": {
                Row who = p.containsKey("p") ? find(st.users.values(), u -> u.s("personal_number").equals(p.get("p")))
                        : st.users.getOrDefault(num(p.get("profile_user_id")), me);
                if (who == null) return fail(-1);
                Row r = ok();
                r.putAll(profile(who, my));
                return r.with("sns", sorted(st.links, l -> l.i("user_id") == who.i("id"), Comparator.comparingInt(l -> l.i("sort_no"))));
            }
            case "/follow/follow_count":
                return ok("following_count", count(st.follows, r -> r.i("user_id") == my), "follower_count", count(st.follows, r -> r.i("follow_user_id") == my));
            case "/follow/recommend_list":
                return ok("recommend_list", people(me, u -> !following(my, u.i("id"))).stream().limit(30).collect(Collectors.toList()));
            case "/follow/search_people": {
                List<Row> found = people(me, u -> matches(u, p.get("locale"), p.get("language"), num(p.get("sex")), p.get("sex")));
                // A negative cursor is the end that the last page answered.
                int from = num(p.get("next")) < 0 ? found.size() : num(p.get("next"));
                return ok("users", found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size())),
                        "next", from + PAGE < found.size() ? from + PAGE : -1);
            }
            case "/follow/follow": {
                if (me == null || other == null || other == me || blocked(my, other.i("id"))) return fail(-1);
                if (following(my, other.i("id"))) return ok();
                if (!"1".equals(p.get("is_subscribe")) && me.i("vip") != 1 && count(st.follows, r -> r.i("user_id") == my) >= st.followLimit) return fail(-2);
                follow(me, other, now);
                return ok();
            }
            case "/follow/delete_following":
                st.follows.removeIf(r -> r.i("user_id") == my && r.i("follow_user_id") == num(p.get("follow_user_id")));
                return ok();
            case "/follow/review_score":
                if (me == null || other == null) return fail(-1);
                st.reviews.removeIf(r -> r.i("user_id") == my && r.i("receipt_user_id") == other.i("id"));
                st.reviews.add(new Row("user_id", my, "receipt_user_id", other.i("id"), "review_score", num(p.get("review_score")), "date", now));
                return ok();
            case "/follow/follow_list": {
                boolean followers = p.containsKey("kind") && num(p.get("kind")) == 0;
                List<Row> list = new ArrayList<>();
                for (Row r : st.follows) {
                    Row u = st.users.get(r.i(followers ? "user_id" : "follow_user_id"));
                    if (u != null && r.i(followers ? "follow_user_id" : "user_id") == my) list.add(followItem(u, my));
                }
                int from = Math.max(0, num(p.get("skip")));
                return ok("follow_list", list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())),
                        "next", from + PAGE < list.size() ? from + PAGE : -1);
            }
            case "/rooms/room_list":
                return ok("room_list", myRooms(my).stream().map(r -> room(r, me)).collect(Collectors.toList()));
            case "/rooms/room_info": {
                Row room = find(myRooms(my), r -> r.i("id") == num(p.get("room_id")));
                return room == null ? fail(-2) : ok("room", room(room, me));
            }
            case "/rooms/room_count":
                return ok("room_count", myRooms(my).size(), "unread_count", count(st.records, r -> r.i("receipt_user_id") == my && r.i("is_read") == 0));
            case "/rooms/read":
                for (Row r : st.records) if (r.i("room_id") == num(p.get("room_id")) && r.i("receipt_user_id") == my) r.put("is_read", 1);
                return ok();
            case "/rooms/delete": {
                Row room = find(myRooms(my), r -> r.i("id") == num(p.get("room_id")));
                if (room == null) return fail(-1);
                st.rooms.remove(room);
                st.records.removeIf(r -> r.i("room_id") == room.i("id"));
                return ok();
            }
            case "/rooms/report":
                st.reports.add(new Row("user_id", my, "date", now).with(flat(p)));
                return ok();
            case "/rooms/block":
                if (me == null || other == null) return fail(-1);
                st.blocks.add(new Row("user_id", my, "block_user_id", other.i("id"), "room_id", num(p.get("room_id")), "date", now));
                st.follows.removeIf(r -> r.i("user_id") == my && r.i("follow_user_id") == other.i("id"));
                return ok();
            case "/rooms/gem_list": {
                List<Row> list = new ArrayList<>();
                for (Row g : st.gems) {
                    boolean received = g.i("receipt_user_id") == my;
                    if (!received && g.i("user_id") != my || p.containsKey("room_id") && g.i("room_id") != num(p.get("room_id"))) continue;
                    Row u = st.users.get(g.i(received ? "user_id" : "receipt_user_id"));
                    list.add(0, ago(new Row("count", g.get("count"), "kind", received ? 1 : 0, "is_new", received ? g.get("is_new") : 0,
                            "nickname", u == null ? null : u.get("nickname"), "room_id", g.get("room_id")), g, "date_format"));
                    if (received) g.put("is_new", 0);
                }
                return ok("gem_list", list);
            }
            case "/record/record_list": {
                Row room = find(myRooms(my), r -> r.i("id") == num(p.get("room_id")));
                if (room == null) return fail(-2);
                int before = p.containsKey("next") ? num(p.get("next")) : Integer.MAX_VALUE;
                List<Row> older = sorted(st.records, r -> r.i("room_id") == room.i("id") && r.i("id") < before, Comparator.comparingInt(r -> r.i("id")));
                List<Row> page = older.subList(Math.max(0, older.size() - PAGE), older.size());
                return ok("room_id", room.get("id"), "is_following", following(my, otherMember(room, my)),
                        "next", older.size() > PAGE ? page.get(0).i("id") : -1,
                        "record_list", page.stream().map(this::voice).collect(Collectors.toList()));
            }
            case "/record/new_record_list":
                return ok("record_list", st.records.stream().filter(r -> r.i("receipt_user_id") == my && r.i("is_read") == 0).map(this::voice).collect(Collectors.toList()));
            case "/record/read":
            case "/record/like": {
                Row record = find(st.records, r -> r.i("id") == num(p.get("record_id")));
                if (record == null) return fail(-1);
                record.put(path.endsWith("read") ? "is_read" : "like.is_like", path.endsWith("read") ? 1 : num(p.get("is_like")));
                return ok();
            }
            case "/record/bio_like":
                return bioLike(me, other, p, now);
            case "/record/is_enabled_send_like":
                if (me == null || other == null || other == me || blocked(my, other.i("id"))) return fail(-1);
                return ok("remaining_amount", me.i("available_likes_count"));
            case "/record/upload":
                return upload(me, p, f, now);
            case "/fcm/fcm_notice":
                return ok("notice", notices(st.notices, r -> true), "fcm", notices(st.fcm, r -> r.i("user_id") == my));
            case "/pay/get_product_ids": {
                List<Row> list = sorted(st.products, r -> r.s("type").equals(p.get("type")), Comparator.comparingDouble(r -> Double.parseDouble(r.s("price"))));
                return list.isEmpty() ? fail(-1) : ok("product_ids", list);
            }
            case "/pay/purchase_ios":
            case "/pay/purchase_subscribe":
            case "/pay/purchase_likes": {
                String receipt = firstOf(p, "transaction_id", "receipt_data");
                if (me == null || receipt.isEmpty() || find(st.purchases, r -> r.s("transaction_id").equals(receipt)) != null) return fail(-1);
                boolean ad = path.endsWith("likes") && receipt.startsWith("ad-") && num(p.get("price")) == 0;
                if (ad && count(st.purchases, r -> r.i("user_id") == my && r.s("product_id").equals("ad") && now - time(r) < 3600_000) >= st.adRewardsPerHour) return fail(-2);
                String[] types = path.endsWith("ios") ? new String[]{"Gem", "Msg"} : path.endsWith("likes") ? new String[]{"Likes"} : new String[]{"Subs"};
                Row product = ad ? new Row("product_id", "ad", "amount", 1) : find(st.products, r -> List.of(types).contains(r.s("type")) && r.s("product_id").equals(p.get("product_id")));
                if (product == null || path.endsWith("ios") && (other == null || other == me)) return fail(-1);
                st.purchases.add(new Row("user_id", my, "transaction_id", receipt, "product_id", product.get("product_id"), "path", path, "date", now).with(flat(p)));
                if (path.endsWith("likes")) me.put("available_likes_count", me.i("available_likes_count") + product.i("amount"));
                else if (path.endsWith("subscribe")) me.put("vip", 1);
                else {
                    st.gems.add(new Row("id", st.nextId(), "user_id", my, "receipt_user_id", other.i("id"), "count", product.i("amount"), "room_id", 0, "date", now, "is_new", 1));
                    if (!following(my, other.i("id"))) follow(me, other, now);
                }
                return ok("available_likes_count", me.i("available_likes_count"));
            }
            case "/pay/get_likes":
                return me == null ? fail(-1) : ok("amount", me.i("available_likes_count"));
            case "/pay/get_point_info": {
                if (me == null) return fail(-1);
                Row pending = find(st.withdrawals, w -> w.i("user_id") == my && w.s("state").equals("requested"));
                return ok("remaining_amount", remaining(me), "gem", received(my, 0), "gem_unit_price", String.valueOf(st.gemUnitPrice),
                        "is_withdrawing", pending != null, "withdraw_id", pending == null ? 0 : pending.get("id"), "can_cancel", pending != null,
                        "paypal_id", me.get("paypal_id"));
            }
            case "/pay/withdrawal": {
                int price = num(p.get("withdraw_price"));
                if (me == null || price <= 0 || price > remaining(me) || find(st.withdrawals, w -> w.i("user_id") == my && w.s("state").equals("requested")) != null) return fail(-1);
                String paypal = firstOf(p, "paypal_account");
                if (!paypal.isEmpty() && find(st.users.values(), u -> u != me && paypal.equalsIgnoreCase(u.s("paypal_id"))) != null) return fail(-2);
                Row w = new Row("id", st.nextId(), "user_id", my, "price", price, "state", "requested", "date", now).with(flat(p));
                st.withdrawals.add(w);
                if (!paypal.isEmpty()) me.put("paypal_id", paypal);
                return ok("withdraw_id", w.get("id"));
            }
            case "/pay/cancel_withdrawal": {
                Row w = find(st.withdrawals, r -> r.i("user_id") == my && r.i("id") == num(p.get("withdraw_id")) && r.s("state").equals("requested"));
                if (w == null) return fail(-1);
                w.put("state", "canceled");
                return ok();
            }
            default:
                return null;
        }
    }

    private Row upload(Row me, Map<String, String> p, Map<String, byte[]> f, long now) {
        if (me == null || f.get("recordData") == null || firstOf(p, "rec_file_name").isEmpty()) return fail(-1);
        int my = me.i("id");
        Row room;
        if (p.containsKey("room_id")) {
            room = find(myRooms(my), r -> r.i("id") == num(p.get("room_id")));
            if (room == null) return fail(-2);
        } else {
            Row receiver = people(me, u -> matches(u, p.get("locale"), p.get("language"), num(p.get("sex")), p.get("sex"))).stream()
                    .map(u -> st.users.get(u.i("id")))
                    .min(Comparator.comparingLong(u -> st.rooms.stream().filter(r -> member(r, u.i("id"))).count())).orElse(null);
            if (receiver == null) return fail(-1);
            room = new Row("id", st.nextId(), "user_id", my, "receipt_user_id", receiver.get("id"), "date", now);
            st.rooms.add(room);
        }
        int to = otherMember(room, my);
        boolean gem = "1".equals(p.get("is_like"));
        if (gem && me.i("available_likes_count") < 1) return fail(-1);
        Row record = new Row("id", st.nextId(), "room_id", room.get("id"), "user_id", my, "receipt_user_id", to,
                "file_name", p.get("rec_file_name"), "file_host", url, "duration", p.get("duration"), "dir", p.get("dir"),
                "locale", me.get("locale"), "like.is_like", -1, "is_read", 0, "record_image_path", null, "gem", gem ? 1 : 0, "date", now);
        st.files.put("voice/" + p.get("rec_file_name"), f.get("recordData"));
        if (f.get("recordImage") != null) {
            record.put("record_image_path", "/record/image/" + record.get("id") + "_t.png");
            st.files.put("/record/image/" + record.get("id") + ".png", f.get("recordImage"));
        }
        if (gem) {
            me.put("available_likes_count", me.i("available_likes_count") - 1);
            st.gems.add(new Row("id", st.nextId(), "user_id", my, "receipt_user_id", to, "count", 1, "room_id", room.get("id"), "date", now, "is_new", 1));
        }
        st.records.add(record);
        room.put("updated", now);
        st.fcm.add(new Row("user_id", to, "title", (me.get("nickname") == null ? "Someone" : me.s("nickname")) + " sent you a voice message", "date", now));
        return ok("record_id", record.get("id"), "room_id", room.get("id"));
    }

    private Row bioLike(Row me, Row other, Map<String, String> p, long now) {
        if (me == null || other == null || other == me) return fail(-1);
        st.bioLikes.removeIf(r -> r.i("user_id") == me.i("id") && r.i("like_user_id") == other.i("id"));
        st.bioLikes.add(new Row("user_id", me.i("id"), "like_user_id", other.i("id"), "is_like", num(p.get("is_like")), "date", now));
        return ok("like_score", likeScore(other.i("id")));
    }

    /** What start_app and the profile updates answer: the user's own stored profile. */
    private Row account(Row u) {
        Row r = ok();
        r.putAll(u);
        r.remove("date");
        return tier(r.with("user_id", u.get("id"), "link_addr", link(u), "is_update", older(u.s("app_version"), st.latestVersion) ? 1 : 0, "upload_host", url,
                "instagram_url", u.get("instagram_id") == null ? "" : socialUrl("instagram_id", u.s("instagram_id"))), u);
    }

    /** A user as another one sees it (the app's UserProfile2). */
    private Row profile(Row u, int viewer) {
        int id = u.i("id");
        Row r = new Row("id", id);
        for (String k : new String[]{"nickname", "bio", "profile_img", "sex", "locale", "language", "bio_voice", "instagram_id",
                "twitter_id", "facebook_id", "tiktok_id", "youtube_url", "paypal_id", "personal_number"}) r.put(k, u.get(k));
        Row last = st.records.stream().filter(x -> x.i("user_id") == id && x.i("receipt_user_id") == viewer || x.i("user_id") == viewer && x.i("receipt_user_id") == id)
                .reduce((a, b) -> b).orElse(null);
        double score = st.reviews.stream().filter(x -> x.i("receipt_user_id") == id).mapToInt(x -> x.i("review_score")).average().orElse(0);
        r.with("link_addr", link(u), "is_following", following(viewer, id), "reviews_score", (int) Math.round(score),
                "is_reviews", count(st.reviews, x -> x.i("user_id") == viewer && x.i("receipt_user_id") == id), "like_score", likeScore(id),
                "like_enabled", id != viewer && count(st.bioLikes, x -> x.i("user_id") == viewer && x.i("like_user_id") == id) == 0,
                "is_my_turn", last != null && last.i("user_id") == id, "link_count", count(st.links, l -> l.i("user_id") == id && !l.s("url").isEmpty()));
        return tier(ago(r, u, "date_ago"), u);
    }

    /** A room as one of its two members sees it (the app's UserProfile: id is the room's, reply_user_id the other member). */
    private Row room(Row room, Row me) {
        int my = me.i("id"), id = room.i("id"), otherId = otherMember(room, my);
        Row other = st.users.getOrDefault(otherId, new Row());
        Row r = new Row("id", id, "reply_user_id", otherId);
        for (String k : new String[]{"nickname", "sex", "locale", "profile_img", "profile_color", "instagram_id", "twitter_id", "facebook_id", "tiktok_id"})
            r.put(k, other.get(k));
        boolean unread = count(st.records, x -> x.i("room_id") == id && x.i("receipt_user_id") == my && x.i("is_read") == 0) > 0;
        List<String> gems = st.gems.stream().filter(g -> g.i("room_id") == id && g.i("receipt_user_id") == my).map(g -> g.s("count")).collect(Collectors.toList());
        r.with("is_following", following(my, otherId), "like_score", likeScore(otherId), "gems", gems,
                "recv_gem_amount", gemSum(g -> g.i("room_id") == id && g.i("receipt_user_id") == my),
                "send_gem_amount", gemSum(g -> g.i("room_id") == id && g.i("user_id") == my), "is_new", unread, "is_read", unread ? 0 : 1,
                "is_image_upload", me.i("vip") == 1, "is_enabled_send_like", me.i("available_likes_count") > 0);
        return tier(ago(r, room, "date_ago"), other);
    }

    /** One row of the following / followers list. */
    private Row followItem(Row u, int my) {
        int id = u.i("id");
        Row room = find(myRooms(my), r -> otherMember(r, my) == id);
        Row r = new Row("user_id", id, "room_user_id", id, "room_id", room == null ? 0 : room.get("id"),
                "gift_count", String.valueOf(gemSum(g -> g.i("user_id") == id && g.i("receipt_user_id") == my)));
        for (String k : new String[]{"nickname", "profile_img", "bio", "sex", "locale", "instagram_id", "twitter_id", "facebook_id", "tiktok_id", "paypal_id"})
            r.put(k, u.get(k) == null && !k.equals("profile_img") ? "" : u.get(k));
        return tier(r.with("is_following", following(my, id) ? 1 : 0,
                "is_reviews", count(st.reviews, x -> x.i("user_id") == my && x.i("receipt_user_id") == id)), u);
    }

    /** A voice record as the app's VoiceMessage reads it; the sender's profile under "user.". */
    private Row voice(Row record) {
        Row r = new Row();
        r.putAll(record);
        Row sender = st.users.getOrDefault(record.i("user_id"), new Row());
        for (String k : new String[]{"nickname", "sex", "locale", "profile_color", "profile_img"}) r.put("user." + k, sender.get(k));
        for (String k : new String[]{"instagram_id", "twitter_id", "facebook_id", "tiktok_id"}) r.put(k, sender.get(k));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        r.with("server_date", format.format(new Date()), "updated_at", format.format(new Date(time(record))));
        return ago(r, record, "date_ago");
    }

    private List<Row> notices(List<Row> rows, Predicate<Row> which) {
        List<Row> list = new ArrayList<>();
        for (Row n : rows) if (which.test(n)) list.add(0, ago(new Row("title", n.get("title")), n, "date_format"));
        return list;
    }

    /** Puts "date" (a count) and, under key, the app's localize key saying what the count counts. */
    private static Row ago(Row r, Row from, String key) {
        long min = (System.currentTimeMillis() - time(from)) / 60000;
        return min >= 1440 ? r.with("date", String.valueOf(min / 1440), key, "{days} days ago")
                : min >= 60 ? r.with("date", String.valueOf(min / 60), key, "{hours} hours ago") : r.with("date", String.valueOf(min), key, "{minutes} minutes ago");
    }

    /** Adds the tier that the Gems u received in the last month or year reach. */
    private Row tier(Row r, Row u) {
        long now = System.currentTimeMillis();
        int id = u.i("id"), month = received(id, now - 30L * 86400_000), year = received(id, now - 365L * 86400_000);
        Row t = find(sorted(st.tiers, x -> true, Comparator.comparingInt(x -> x.i("ranking"))),
                x -> month >= x.i("month_min_amount") || x.get("year_min_amount") != null && year >= x.i("year_min_amount"));
        return r.with("tier_name", t == null ? "" : t.s("name"), "tier_bg_color", t == null ? "" : t.s("color"), "tier_text_color", t == null ? "" : t.s("text_color"));
    }

    /** Other users that me may meet: signed up, not me, not blocked either way; newest first. */
    private List<Row> people(Row me, Predicate<Row> which) {
        int my = me == null ? 0 : me.i("id");
        List<Row> list = new ArrayList<>();
        for (Row u : st.users.values())
            if (u.i("id") != my && u.i("is_edited") == 1 && !blocked(my, u.i("id")) && which.test(u)) list.add(0, profile(u, my));
        return list;
    }

    /** locale, language: "any", "" or absent match all; sex: 0 or 1 match that sex, -1 none, anything else all. */
    private static boolean matches(Row u, String locale, String language, int sex, String sexText) {
        return (locale == null || locale.isEmpty() || locale.equals("any") || locale.equalsIgnoreCase(u.s("locale")))
                && (language == null || language.isEmpty() || language.equals("any") || language.equalsIgnoreCase(u.s("language")))
                && (sexText == null || !sexText.matches("-?\\d+") || sex != -1 && (sex != 0 && sex != 1 || u.i("sex") == sex));
    }

    private int badNickname(String nickname, Row me) {
        if (nickname == null || nickname.trim().length() < 2 || nickname.trim().length() > 12) return -1;
        return find(st.users.values(), u -> u != me && nickname.trim().equalsIgnoreCase(u.s("nickname"))) != null ? -2 : 0;
    }

    private void follow(Row me, Row other, long now) {
        st.follows.add(new Row("user_id", me.i("id"), "follow_user_id", other.i("id"), "date", now));
        st.fcm.add(new Row("user_id", other.i("id"), "title", (me.get("nickname") == null ? "Someone" : me.s("nickname")) + " followed you", "date", now));
    }

    /** Dollars earned from received Gems and not yet withdrawn or asked for. */
    private double remaining(Row u) {
        int id = u.i("id");
        double asked = st.withdrawals.stream().filter(w -> w.i("user_id") == id && !w.s("state").equals("canceled")).mapToInt(w -> w.i("price")).sum();
        return Math.round((received(id, 0) * st.gemUnitPrice - asked) * 100) / 100.0;
    }

    private int received(int id, long since) {
        return gemSum(g -> g.i("receipt_user_id") == id && time(g) >= since);
    }

    private int gemSum(Predicate<Row> which) {
        return st.gems.stream().filter(which).mapToInt(g -> g.i("count")).sum();
    }

    private int likeScore(int id) {
        return count(st.bioLikes, x -> x.i("like_user_id") == id && x.i("is_like") == 1);
    }

    private List<Row> myRooms(int my) {
        return sorted(st.rooms, r -> member(r, my) && !blocked(my, otherMember(r, my)),
                Comparator.comparingLong(r -> -time(r)));
    }

    /** When a row was last updated or made; now if it doesn't say. */
    private static long time(Row r) {
        Object d = r.get("updated") != null ? r.get("updated") : r.get("date");
        return d instanceof Number ? ((Number) d).longValue() : System.currentTimeMillis();
    }

    private static boolean member(Row room, int id) {
        return room.i("user_id") == id || room.i("receipt_user_id") == id;
    }

    private static int otherMember(Row room, int id) {
        return room.i(room.i("user_id") == id ? "receipt_user_id" : "user_id");
    }

    private boolean following(int from, int to) {
        return count(st.follows, r -> r.i("user_id") == from && r.i("follow_user_id") == to) > 0;
    }

    private boolean blocked(int a, int b) {
        return count(st.blocks, r -> r.i("user_id") == a && r.i("block_user_id") == b || r.i("user_id") == b && r.i("block_user_id") == a) > 0;
    }

    private static String link(Row u) {
        return "voicepingpong://profile?p=" + u.s("personal_number");
    }

    private static boolean older(String version, String latest) {
        if (latest == null) return false;
        String[] a = version.split("\\."), b = latest.split("\\.");
        for (int k = 0; k < Math.max(a.length, b.length); k++) {
            int x = k < a.length ? num(a[k]) : 0, y = k < b.length ? num(b[k]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static String socialUrl(String key, String id) {
        return key.equals("facebook_id") ? "www.facebook.com/profile.php?id=" + id : key.replace("_id", ".com/") + (key.equals("tiktok_id") && !id.startsWith("@") ? "@" : "") + id;
    }

    private static List<Row> sorted(Iterable<Row> rows, Predicate<Row> which, Comparator<Row> order) {
        List<Row> list = new ArrayList<>();
        for (Row r : rows) if (which.test(r)) list.add(r);
        list.sort(order);
        return list;
    }

    private static Row find(Iterable<Row> rows, Predicate<Row> which) {
        for (Row r : rows) if (which.test(r)) return r;
        return null;
    }

    private static int count(Iterable<Row> rows, Predicate<Row> which) {
        int n = 0;
        for (Row r : rows) if (which.test(r)) n++;
        return n;
    }

    private static String firstOf(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) != null && !p.get(k).isEmpty()) return p.get(k);
        return "";
    }

    private static Object[] flat(Map<String, String> p) {
        List<Object> kv = new ArrayList<>();
        p.forEach((k, v) -> kv.addAll(List.of(k, v)));
        return kv.toArray();
    }

    private static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Row ok(Object... keyValues) {
        return new Row("proc", 0).with(keyValues);
    }

    private static Row fail(int proc) {
        return new Row("proc", proc);
    }
}
