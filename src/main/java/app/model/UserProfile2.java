/*
 * Holds either one user's profile, filled from a server JSON object by parseJson, or an ad slot
 * holding a NativeAd set by setNativeAd. The state field records which of the two calls ran last.
 * parseJson reads each key on its own. A missing key, or a value that getString returns as "null"
 * or empty, gets a fixed default. Social handles lose their spaces and are turned into profile
 * addresses. The few setters change only the following and like values in place after loading.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.google.android.gms.ads.nativead.NativeAd;

public class UserProfile2 implements Serializable {
    private int userId;
    private String profileImg;
    private String bio;
    private String nickname;
    private String date;
    private String dateAgo;
    private boolean following;
    private int likeScore;
    private int reviewsScore;
    private int isExpired;
    private int isReviews;
    private int sex;

    private String language;
    private String locale;
    private int linkCount;
    private int remainingGem;
    private int state; // 0: not loaded, 1: profile loaded, 2: ad

    private String instagramUrl;
    private String instagramId;
    private String facebookUrl;
    private String facebookId;
    private String twitterUrl;
    private String twitterId;
    private String tiktokId;
    private String tiktokUrl;

    private String youtubeId;
    private String youtubeUrl;
    private String bioVoice;
    private String linkAddr;
    private String tierName;
    private String tierBgColor;
    private String tierTextColor;
    /**
     * Set only through setNativeAd, which also moves state to 2; parseJson never touches it.
     */
    private NativeAd nativeAd;
    private boolean isMyTurn;

    /**
     * Boxed, so it stays null until parseJson reaches its own line or setLikeEnabled runs;
     * unboxing the getter's result before then throws NullPointerException.
     */
    private Boolean likeEnabled;

    private String paypalId;
    private String paypalUrl;

    private String personalNumber;

    /**
     * 0 for a fresh object, 1 once parseJson has started (even if it stopped early), 2 after
     * setNativeAd; whichever of those two calls ran last decides the value.
     */
    public int getState() {
        return state;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isMyTurn() {
        return isMyTurn;
    }

    /**
     * Only the ad and the state change, so any profile fields parsed earlier keep their values.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.state = 2;
        this.nativeAd = nativeAd;
    }

    /**
     * Any exception inside the try, such as getInt on a non-numeric value, is caught and ignored.
     * Fields before the failing key keep their new values, and fields after it keep whatever they
     * held before, which is null, 0 or false on a fresh object. Nothing tells the caller that
     * parsing stopped.
     */
    public void parseJson(JSONObject parser) {
        // Set before the try, so the object counts as a loaded profile even when parsing aborts on
        // the first key.
        state = 1;
        try {
            // Unlike the text keys there is no "null" check here, so a JSON null id makes getInt
            // throw and ends parsing at this point.
            if (parser.has("id")) {
                userId = parser.getInt("id");
            } else {
                userId = 0;
            }

            // Pattern for most keys: the key must exist and its getString result must be neither
            // "null" nor empty, otherwise the default applies. getString may run up to three times
            // per key.
            if (parser.has("profile_img") && !parser.getString("profile_img").equals("null") && !parser.getString("profile_img").equals("")) {
                profileImg = parser.getString("profile_img");
            } else {
                profileImg = "";
            }

            if (parser.has("bio") && !parser.getString("bio").equals("null") && !parser.getString("bio").equals("")) {
                bio = parser.getString("bio");
            } else {
                bio = "";
            }

            if (parser.has("nickname") && !parser.getString("nickname").equals("null") && !parser.getString("nickname").equals("")) {
                nickname = parser.getString("nickname");
            } else {
                nickname = "";
            }

            // Defaults to the string "0", not "", when the date is missing.
            if (parser.has("date") && !parser.getString("date").equals("null") && !parser.getString("date").equals("")) {
                date = parser.getString("date");
            } else {
                date = "0";
            }

            if (parser.has("date_ago") && !parser.getString("date_ago").equals("null") && !parser.getString("date_ago").equals("")) {
                dateAgo = parser.getString("date_ago");
            } else {
                dateAgo = "";
            }

            if (parser.has("is_following")) {
                // A "null" or empty value gives false; any other value goes through getBoolean.
                following = parser.getString("is_following").equals("null") || parser.getString("is_following").equals("") ? false : parser.getBoolean("is_following");
            } else {
                following = false;
            }

            // reviews_score and like_score fall back to 0, so a missing score and a real zero look
            // the same.
            if (parser.has("reviews_score")) {
                reviewsScore = parser.getString("reviews_score").equals("null") || parser.getString("reviews_score").equals("") ? 0 : parser.getInt("reviews_score");
            } else {
                reviewsScore = 0;
            }

            if (parser.has("like_score")) {
                likeScore = parser.getString("like_score").equals("null") || parser.getString("like_score").equals("") ? 0 : parser.getInt("like_score");
            } else {
                likeScore = 0;
            }

            // -1 marks a missing or empty value, so callers can tell it apart from a real 0 or 1.
            if (parser.has("is_expired") && !parser.getString("is_expired").equals("null") && !parser.getString("is_expired").equals("")) {
                isExpired = parser.getInt("is_expired");
            } else {
                isExpired = -1;
            }

            if (parser.has("is_reviews") && !parser.getString("is_reviews").equals("null") && !parser.getString("is_reviews").equals("")) {
                isReviews = parser.getInt("is_reviews");
            } else {
                isReviews = -1;
            }

            // Only space characters are removed before the address is built, with no scheme: "john
            // doe" gives instagramId "johndoe" and instagramUrl "instagram.com/johndoe". Twitter
            // and Facebook below follow the same steps.
            if (parser.has("instagram_id") && !parser.getString("instagram_id").equals("null") && !parser.getString("instagram_id").equals("")) {
                instagramId = parser.getString("instagram_id").replace(" ", "");
                instagramUrl = "instagram.com/" + instagramId;
            } else {
                instagramId = "";
                instagramUrl = "";
            }

            if (parser.has("twitter_id") && !parser.getString("twitter_id").equals("null") && !parser.getString("twitter_id").equals("")) {
                twitterId = parser.getString("twitter_id").replace(" ", "");
                twitterUrl = "twitter.com/" + twitterId;
            } else {
                twitterId = "";
                twitterUrl = "";
            }

            if (parser.has("facebook_id") && !parser.getString("facebook_id").equals("null") && !parser.getString("facebook_id").equals("")) {
                facebookId = parser.getString("facebook_id").replace(" ", "");
                facebookUrl = "facebook.com/" + facebookId;
            } else {
                facebookId = "";
                facebookUrl = "";
            }

            // The "@" is added only when missing: "my name" becomes "tiktok.com/@myname", and
            // "@abc" stays "tiktok.com/@abc".
            if (parser.has("tiktok_id") && !parser.getString("tiktok_id").equals("null") && !parser.getString("tiktok_id").equals("")) {
                tiktokId = parser.getString("tiktok_id").replace(" ", "");
                if (tiktokId.startsWith("@")) {
                    tiktokUrl = "tiktok.com/" + tiktokId;
                } else {
                    tiktokUrl = "tiktok.com/@" + tiktokId;
                }
            } else {
                tiktokId = "";
                tiktokUrl = "";
            }

            if (parser.has("youtube_url") && !parser.getString("youtube_url").equals("null") && !parser.getString("youtube_url").equals("")) {
                youtubeId = parser.getString("youtube_url").replace(" ", "");
                youtubeUrl = "https://youtube.com/channel/" + youtubeId;
            } else {
                youtubeId = "";
                youtubeUrl = "";
            }

            if (parser.has("bio_voice") && !parser.getString("bio_voice").equals("null") && !parser.getString("bio_voice").equals("")) {
                bioVoice = parser.getString("bio_voice");
            } else {
                bioVoice = "";
            }

            if (parser.has("tier_name") && !parser.getString("tier_name").equals("null") && !parser.getString("tier_name").equals("")) {
                tierName = parser.getString("tier_name");
            } else {
                tierName = "";
            }

            if (parser.has("tier_bg_color") && !parser.getString("tier_bg_color").equals("null") && !parser.getString("tier_bg_color").equals("")) {
                tierBgColor = parser.getString("tier_bg_color");
            } else {
                tierBgColor = "";
            }

            if (parser.has("tier_text_color") && !parser.getString("tier_text_color").equals("null") && !parser.getString("tier_text_color").equals("")) {
                tierTextColor = parser.getString("tier_text_color");
            } else {
                tierTextColor = "";
            }

            // -1 when missing or empty; any other value is taken as an int.
            if (parser.has("sex") && !parser.getString("sex").equals("null") && !parser.getString("sex").equals("")) {
                sex = parser.getInt("sex");
            } else {
                sex = -1;
            }

            if (parser.has("personal_number") && !parser.getString("personal_number").equals("null") && !parser.getString("personal_number").equals("")) {
                personalNumber = parser.getString("personal_number");
            } else {
                personalNumber = "";
            }

            if (parser.has("language") && !parser.getString("language").equals("null") && !parser.getString("language").equals("")) {
                language = parser.getString("language");
            } else {
                language = "";
            }

            if (parser.has("locale") && !parser.getString("locale").equals("null") && !parser.getString("locale").equals("")) {
                locale = parser.getString("locale");
            } else {
                locale = "";
            }

            // Unlike the other flags, a missing or empty value defaults to true.
            if (parser.has("is_my_turn") && !parser.getString("is_my_turn").equals("null") && !parser.getString("is_my_turn").equals("")) {
                isMyTurn = parser.getBoolean("is_my_turn");
            } else {
                isMyTurn = true;
            }

            // Once parsing reaches this line, likeEnabled is non-null: false unless the key holds
            // a usable boolean.
            likeEnabled = parser.has("like_enabled") && !parser.getString("like_enabled").equals("null") && !parser.getString("like_enabled").equals("") ? parser.getBoolean("like_enabled") : false;

            // Spaces are stripped as for the other handles: "a b" gives paypalUrl "paypal.me/ab".
            if (parser.has("paypal_id") && !parser.getString("paypal_id").equals("null") && !parser.getString("paypal_id").equals("")) {
                paypalId = parser.getString("paypal_id").replace(" ", "");;
                paypalUrl = "paypal.me/" + paypalId;
            } else {
                paypalId = "";
                paypalUrl = "";
            }

            if (parser.has("link_addr") && !parser.getString("link_addr").equals("null") && !parser.getString("link_addr").equals("")) {
                linkAddr = parser.getString("link_addr");
            } else {
                linkAddr = "";
            }

            // Read last with link_count; an exception on any earlier key leaves both at their
            // previous values.
            if (parser.has("remaining_gem")) {
                remainingGem = parser.getString("remaining_gem").equals("null") || parser.getString("remaining_gem").equals("") ? 0 : parser.getInt("remaining_gem");
            } else {
                remainingGem = 0;
            }

            linkCount = parser.has("link_count") && !parser.getString("link_count").equals("null") && !parser.getString("link_count").equals("") ? parser.getInt("link_count") : 0;


        } catch (Exception e) {

        }
    }

    /**
     * Changes only this object; the class sends nothing to the server.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setLikeEnabled(Boolean likeEnabled) {
        this.likeEnabled = likeEnabled;
    }

    public void setLikeScore(int likeScore) {
        this.likeScore = likeScore;
    }

    public String getBio() {
        return bio;
    }

    public String getBioVoice() {
        return bioVoice;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public int getUserId() {
        return userId;
    }

    public String getInstagramId() {
        return instagramId;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    /**
     * -1 when the key was missing or empty.
     */
    public int getIsReviews() {
        return isReviews;
    }

    public String getLanguage() {
        return language;
    }

    public Boolean getLikeEnabled() {
        return likeEnabled;
    }

    public int getLikeScore() {
        return likeScore;
    }

    public String getLinkAddr() {
        return linkAddr;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public String getLocale() {
        return locale;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPaypalId() {
        return paypalId;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public int getRemainingGem() {
        return remainingGem;
    }

    /**
     * -1 when the key was missing or empty.
     */
    public int getSex() {
        return sex;
    }

    public String getTierBgColor() {
        return tierBgColor;
    }

    public String getTierName() {
        return tierName;
    }

    public String getTierTextColor() {
        return tierTextColor;
    }

    public String getTiktokId() {
        return tiktokId;
    }

    /**
     * When non-empty, this always has exactly one "@" after "tiktok.com/", whether or not the
     * stored id began with one.
     */
    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }
}
