/*
 * Models one user as parsed from a server JSON object, plus setters that later patch follow, read,
 * gem and tier state. Identity is the numeric userId alone, since equals and hashCode use nothing
 * else. populate normalizes most keys so that a missing value, an empty string or the literal
 * "null" yields a default, and it derives link strings from the social ids. setBasicInfo and
 * setUserState overwrite overlapping subsets of fields without any parsing.
 */
package app.model;

import com.google.firebase.crash.FirebaseCrash;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile implements Serializable {

	private int userId;
	private int replyUserId;
	private String locale;
	private String nickname;

	public int getUserId() {
		return userId;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public String getLocale() {
		return locale;
	}

	public String getNickname() {
		return nickname;
	}



	public int getRecvGemAmount() {
		return recvGemAmount;
	}

	public int getReplyUserId() {
		return replyUserId;
	}

	public int getSex() {
		return sex;
	}

	public String getTierBgColor() {
		return tierBgColor;
	}

	public String getTierName() {
		return tierName;
	}

	private int sex;
	private String date;

	private String profileColor;
	private String profileImage;
	private boolean newFlag;
	private int readStatus;
	private String memo;
	private String payAmount;
	private int likeScore;
	private int sendGemAmount;
	private int recvGemAmount;
	private ArrayList<String> gems;
	private String tierName;
	private String tierBgColor;
	private String tierTextColor;

	private String twitterId;
	private String instagramId;
	private String twitterUrl;
	private String instagramUrl;

	private String facebookId;
	private String facebookUrl;

	private  String tiktokId;
	private String tiktokUrl;

	public boolean getFollowing() {
		return following;
	}

	private boolean following;

	private boolean imageUploaded;
	public boolean getImageUploaded() {
		return imageUploaded;
	}

	private boolean sendLikeEnabled;




	/**
	 * Two profiles with the same userId are equal even when every other field differs, for example
	 * a stale copy and a freshly parsed one.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj != null && obj instanceof UserProfile) ? userId == ((UserProfile) obj).userId : false;
	}

	/**
	 * Because the hash is userId, changing userId through populate or the set methods while the
	 * object is in a HashSet or is a HashMap key makes it unreachable there, so remove it first.
	 */
	@Override
	public int hashCode() {
		return userId;
	}

	/**
	 * Sets the identity and basic fields in one call. The other fields, including readStatus, gems
	 * and the tier values, are left untouched.
	 */
	public void setBasicInfo(int userId, int replyUserId, String nickname, boolean following, String payAmount, String locale, int sex) {
		this.userId = userId;
		this.replyUserId = replyUserId;
		this.nickname = nickname;
		this.following = following;
		this.locale = locale;
		this.sex = sex;
		this.payAmount = payAmount;
	}

	/**
	 * Like setBasicInfo, but it sets imageUploaded instead of payAmount, locale and sex, which
	 * keep their values.
	 */
	public void setUserState(int userId, int replyUserId, String nickname, boolean following, boolean imageUploaded) {
		this.userId = userId;
		this.replyUserId = replyUserId;
		this.nickname = nickname;
		this.following = following;
		this.imageUploaded = imageUploaded;
	}


	/**
	 * "id" is read with no has check. A missing or non-numeric id therefore throws before any
	 * field is set, and the object is left unchanged apart from the report. Later, any failing
	 * read stops parsing at that point, and the following fields keep their earlier values.
	 */
	public void populate(JSONObject test) {
		try {
			this.userId = test.getInt("id");
			if (test.has("nickname")) {
				if (test.getString("nickname").equals("null") || test.getString("nickname").isEmpty() ){
					this.nickname = "";
				} else {
					this.nickname = test.getString("nickname");
				}
			} else {
				this.nickname = "";
			}
			// 3 is the value stored when sex is missing, empty or "null".
			if (test.has("sex") ) {
				if (test.getString("sex").equals("null") || test.getString("sex").isEmpty() ) {
					this.sex = 3;
				} else {
					this.sex = test.getInt("sex");
				}
			} else {
				this.sex = 3;
			}
			if (test.has("date")) {
				if (test.getString("date").equals("null") || test.getString("date").equals("") ) {
					this.date = "";
				} else {
					this.date = test.getString("date");
				}
			} else {
				this.date = "";
			}
			// reply_user_id and locale are not reset when absent, unlike most fields, so a second
			// populate keeps the earlier values.
			if (test.has("reply_user_id")) {
				this.replyUserId = test.getInt("reply_user_id");
			}
			if (test.has("locale")) {
				this.locale = test.getString("locale");
			}
			if (test.has("memo")) {
				if (test.getString("memo").equals("null") || test.getString("memo").equals("") ) {
					this.memo = "";
				} else {
					this.memo = test.getString("memo");
				}
			} else {
				this.memo = "";
			}
			if (test.has("is_following") && !test.getString("is_following").equals("null") ) {
				this.following = test.getBoolean("is_following");
			} else {
				this.following = false;
			}

			if (test.has("profile_img") && !test.getString("profile_img").equals("null") && !test.getString("profile_img").equals("") ) {
				this.profileImage = test.getString("profile_img");
			} else {
				this.profileImage = "";
			}
			if (test.has("profile_color") && !test.getString("profile_color").equals("null") && !test.getString("profile_color").equals("") ) {
				this.profileColor = test.getString("profile_color");
			} else {
				this.profileColor = "";
			}
			// payAmount stays a string and defaults to the text "0", not "".
			if (test.has("p.amount")) {
				if (test.getString("p.amount").equals("null") || test.getString("p.amount").equals("") ) {
					this.payAmount = "0";
				} else {
					this.payAmount = test.getString("p.amount");
				}
			} else {
				this.payAmount = "0";
			}
			// The value's string form is parsed again as a JSON array, and each element is stored
			// as a string. The list is replaced on every call. It is empty when the key is absent,
			// and it stays empty if parsing throws.
			if (test.has("gems") ) {
				this.gems = new ArrayList<>();
				JSONArray jsonArray = new JSONArray(test.getString("gems"));
				for(int i=0; i < jsonArray.length(); i++) {
					String jdata = jsonArray.getString(i);
					this.gems.add(jdata);
				}
			} else {
				this.gems = new ArrayList<>();
			}

			if (test.has("like_score") && !test.getString("like_score").equals("null") && !test.getString("like_score").equals("")) {
				this.likeScore = test.getInt("like_score");
			} else {
				this.likeScore = 0;
			}

			if (test.has("recv_gem_amount") && !test.getString("recv_gem_amount").equals("null") && !test.getString("recv_gem_amount").equals("")) {
				this.recvGemAmount = test.getInt("recv_gem_amount");
			} else {
				this.recvGemAmount = 0;
			}

			if (test.has("send_gem_amount") && !test.getString("send_gem_amount").equals("null") && !test.getString("send_gem_amount").equals("")) {
				this.sendGemAmount = test.getInt("send_gem_amount");
			} else {
				this.sendGemAmount = 0;
			}

			if (test.has("is_new") && !test.getString("is_new").equals("null") && !test.getString("is_new").equals("")) {
				this.newFlag = test.getBoolean("is_new");
			} else {
				this.newFlag = false;
			}

			if (test.has("tier_name") && !test.getString("tier_name").equals("null") && !test.getString("tier_name").equals("")) {
				this.tierName = test.getString("tier_name");
			} else {
				this.tierName = "";
			}
			if (test.has("tier_bg_color") && !test.getString("tier_bg_color").equals("null") && !test.getString("tier_bg_color").equals("")) {
				this.tierBgColor = test.getString("tier_bg_color");
			} else {
				this.tierBgColor = "";
			}

			if (test.has("tier_text_color") && !test.getString("tier_text_color").equals("null") && !test.getString("tier_text_color").equals("")) {
				this.tierTextColor = test.getString("tier_text_color");
			} else {
				this.tierTextColor = "";
			}

			// A missing is_read defaults to 1, whereas the boolean flags around it default to
			// false.
			if (test.has("is_read") && !test.getString("is_read").equals("null") ) {
				this.readStatus = test.getInt("is_read");
			} else {
				this.readStatus = 1;
			}

			if (test.has("is_image_upload") && !test.getString("is_image_upload").equals("null") ) {
				this.imageUploaded = test.getBoolean("is_image_upload");

			} else {
				this.imageUploaded = false;
			}
			// The instagram id is kept exactly as sent. The twitter, facebook and tiktok ids below
			// have plain spaces removed before their link is built. None of the links carry a
			// scheme.
			if (test.has("instagram_id")) {
				if (test.getString("instagram_id").equals("null") || test.getString("instagram_id").equals("")) {
					this.instagramId = "";
					this.instagramUrl = "";
				} else {
					this.instagramId = test.getString("instagram_id");
					this.instagramUrl = "instagram.com/" + this.instagramId;
				}
			} else {
				this.instagramId = "";
				this.instagramUrl = "";
			}

			if (test.has("twitter_id")) {
				if (test.getString("twitter_id").equals("null") || test.getString("twitter_id").equals(""))  {
					this.twitterId = "";
					this.twitterUrl = "";
				} else {
					this.twitterId =  test.getString("twitter_id").replace(" ", "");
					this.twitterUrl = "twitter.com/" + this.twitterId;
				}
			} else {
				this.twitterId = "";
				this.twitterUrl = "";
			}
			if (test.has("facebook_id")) {
				if (test.getString("facebook_id").equals("null") || test.getString("facebook_id").equals(""))  {
					this.facebookId = "";
					this.facebookUrl = "";
				} else {
					this.facebookId =  test.getString("facebook_id").replace(" ", "");
					this.facebookUrl = "facebook.com/profile.php?id=" + this.facebookId;
				}
			} else {
				this.facebookId = "";
				this.facebookUrl = "";
			}
			if (test.has("tiktok_id")) {
				if (test.getString("tiktok_id").equals("null") || test.getString("tiktok_id").equals(""))  {
					this.tiktokId = "";
					this.tiktokUrl = "";
				} else {
					this.tiktokId =  test.getString("tiktok_id").replace(" ", "");
					// A leading "@" is kept and not doubled. "my name" becomes "myname" and
					// "tiktok.com/@myname", while "@me" gives "tiktok.com/@me".
					if(this.tiktokId.startsWith("@")) {
						this.tiktokUrl = "tiktok.com/" + this.tiktokId;
					}else{
						this.tiktokUrl = "tiktok.com/@" + this.tiktokId;
					}
				}
			} else {
				this.tiktokId = "";
				this.tiktokUrl = "";
			}

			// sendLikeEnabled defaults to true when the key is missing or blank, the opposite of
			// the other flags.
			if (test.has("is_enabled_send_like") && !test.getString("is_enabled_send_like").equals("null") && !test.getString("is_enabled_send_like").equals("")) {
				this.sendLikeEnabled = test.getBoolean("is_enabled_send_like");
			} else {
				this.sendLikeEnabled = true;
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	public void setSendLikeEnabled(boolean sendLikeEnabled) {
		this.sendLikeEnabled = sendLikeEnabled;
	}


	public void setFollowing(boolean following) {
		this.following = following;
	}

	public void setImageUploaded(boolean imageUploaded) {
		this.imageUploaded = imageUploaded;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}


	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	public void setRecvGemAmount(int recvGemAmount) {
		this.recvGemAmount = recvGemAmount;
	}

	public void setSendGemAmount(int sendGemAmount) {
		this.sendGemAmount = sendGemAmount;
	}

	public void setTierBgColor(String tierBgColor) {
		this.tierBgColor = tierBgColor;
	}

	public void setTierName(String tierName) {
		this.tierName = tierName;
	}

	public void setTierTextColor(String tierTextColor) {
		this.tierTextColor = tierTextColor;
	}

}
