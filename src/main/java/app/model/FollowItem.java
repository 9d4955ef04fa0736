/*
 * Holds one user row for the follow list: populate copies ids, flags, profile text, social handles
 * and tier colours out of a follow_list JSON object, and the getters hand them to the adapter.
 * Every text field goes through text, so an absent, empty or JSON-null value becomes one fixed
 * fallback per field. reviewed and rating can be changed after parsing through their setters.
 */
package app.model;

import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONObject;

/**
 * One row of the following or followers list (FollowAdapter), parsed from a follow_list item.
 */
public class FollowItem {
    private int cellType;
    private int userId;
    private int roomUserId;
    private int roomId;
    private int sex;
    private int following;
    private int reviewed;
    private int rating;
    private String nickname;
    private String giftCount;
    private String profileImage;
    private String bio;
    private String countryCode;
    private String instagramId;
    private String twitterId;
    private String facebookId;
    private String tiktokId;
    private String paypalId;
    private String tierName;
    private String tierTextColor;
    private String tierBgColor;
    private NativeAd nativeAd;

    /**
     * A JSON null reads as "null": text fields then become "", and profile_img keeps "null", the
     * no-picture marker FollowAdapter tests.
     */
    public void populate(JSONObject json) {
        // Rows built from JSON are always of cell type 1; this class assigns no other value.
        cellType = 1;
        userId = json.optInt("user_id");
        roomUserId = json.optInt("room_user_id");
        roomId = json.optInt("room_id");
        // An absent sex key gives -1 rather than 0, so a missing value can be told apart from a 0
        // sent by the server.
        sex = json.optInt("sex", -1);
        following = json.optInt("is_following");
        reviewed = json.optInt("is_reviews");
        nickname = text(json, "nickname", "");
        // A missing, empty or null gift count reads as "0" instead of a blank.
        giftCount = text(json, "gift_count", "0");
        profileImage = text(json, "profile_img", "null");
        bio = text(json, "bio", "");
        countryCode = text(json, "locale", "");
        instagramId = text(json, "instagram_id", "");
        twitterId = text(json, "twitter_id", "");
        facebookId = text(json, "facebook_id", "");
        tiktokId = text(json, "tiktok_id", "");
        paypalId = text(json, "paypal_id", "");
        tierName = text(json, "tier_name", "");
        tierTextColor = text(json, "tier_text_color", "");
        tierBgColor = text(json, "tier_bg_color", "");
    }

    /**
     * Returns none when the key is absent, when its value is the empty string, or when it is the
     * literal text "null"; for example tier_name "" gives "", and gift_count "null" gives "0". Any
     * other value, including whitespace, is returned as read.
     */
    private static String text(JSONObject json, String key, String none) {
        String value = json.optString(key, none);
        return value.equals("null") || value.equals("") ? none : value;
    }

    public int getCellType() {
        return cellType;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public int getUserId() {
        return userId;
    }

    public int getRoomUserId() {
        return roomUserId;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getSex() {
        return sex;
    }

    public int getFollowing() {
        return following;
    }

    public int getReviewed() {
        return reviewed;
    }

    public void setReviewed(int reviewed) {
        this.reviewed = reviewed;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGiftCount() {
        return giftCount;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getBio() {
        return bio;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getInstagramId() {
        return instagramId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getTiktokId() {
        return tiktokId;
    }

    public String getPaypalId() {
        return paypalId;
    }

    public String getTierName() {
        return tierName;
    }

    public String getTierTextColor() {
        return tierTextColor;
    }

    public String getTierBgColor() {
        return tierBgColor;
    }
}
