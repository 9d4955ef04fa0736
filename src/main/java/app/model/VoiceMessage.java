/*
 * Represents one entry of a voice message list: either a message parsed from server JSON or a slot
 * holding a native ad. loadState tells the two apart. populate marks the entry as loaded, and
 * attachNativeAd marks it as an ad and stores the ad object. populate reads sender details from
 * flat keys such as "user.nickname", fills per-field defaults, prefixes the image path with a
 * slash, and builds social link strings the same way UserProfile does. The setters let list code
 * replace time, like, read and sender display values after parsing.
 */
package app.model;

import com.google.firebase.crash.FirebaseCrash;

import java.io.Serializable;

import org.json.JSONObject;

public class VoiceMessage implements Serializable {
    private String locale;
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;
    private int loadState; //0:none, 1:loaded, 2:ad
    private int messageId;
    private String fileHost;
    private String fileName;
    private int userId;
    private int sex;
    private String date;
    private String dateAgo;
    private String nickname;
    private String userLocale; // locale of the sending user
    private String profileColor;
    private String profileImage;
    private String recordImagePath;
    private String sexLabel;
    private int receiptUserId;
	private Long  timestamp;
    private int likeStatus;
    private int readFlag; // 既読
    private String serverDate;
    private String updatedAt;
    private int updateFlag;
	private String twitterId;
	private String instagramId;
	private String twitterUrl;
	private String instagramUrl;
	private String facebookId;
	private String facebookUrl;
	private String tiktokId;
	private String tiktokUrl;

	/**
	 * timestamp is set only here, since populate never touches it, so it stays null until a caller
	 * supplies it.
	 */
	public void setTimestamp(Long timestamp){
		this.timestamp = timestamp;
	}
	public void setLikeStatus(int likeStatus){
		this.likeStatus = likeStatus;
	}
	public void setReadFlag(int readFlag){
		this.readFlag = readFlag;
	}
	public void setNickname(String nickname){
		this.nickname = nickname;
	}
	public void setProfileImage(String profileImage){
		this.profileImage = profileImage;
	}
	public void setDate(String date){
		this.date = date;
	}
	public void setDateAgo(String dateAgo){
		this.dateAgo = dateAgo;
	}

	public String getDate() {
		return date;
	}

	public String getDateAgo() {
		return dateAgo;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getFileHost() {
		return fileHost;
	}

	public String getFileName() {
		return fileName;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getInstagramId() {
		return instagramId;
	}

	public int getLikeStatus() {
		return likeStatus;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public com.google.android.gms.ads.nativead.NativeAd getNativeAd() {
		return nativeAd;
	}

	public String getNickname() {
		return nickname;
	}

	public String getRecordImagePath() {
		return recordImagePath;
	}

	public String getServerDate() {
		return serverDate;
	}

	public int getSex() {
		return sex;
	}

	public String getTiktokId() {
		return tiktokId;
	}

	public String getTwitterId() {
		return twitterId;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public int getUserId() {
		return userId;
	}

	public String getProfileImage() {
		return profileImage;
	}

    public int getLoadState() {
        return loadState;
    }
    /**
     * Sets loadState to 2 before storing the ad. The message fields are not cleared, so the entry
     * keeps any data from an earlier populate.
     */
    public void attachNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
        loadState = 2;
        this.nativeAd = nativeAd;
    }
    /**
     * loadState is set to 1 before the try, so an entry counts as loaded even when parsing throws
     * part way. Keys such as "user.sex" are looked up as literal keys of this object, not as
     * nested objects, so the JSON must be flat. Any failing read stops the remaining fields and is
     * only reported.
     */
    public void populate(JSONObject param, UserProfile parent) {
		loadState = 1;
        try {
			// id, user_id, receipt_user_id and locale are copied only when present. Otherwise
			// earlier values stay, which are 0 or null on a new entry.
			if (param.has("id")) {
				this.messageId = param.getInt("id");
			}
			if (param.has("file_name") && !param.getString("file_name").equals("")  && !param.getString("file_name").equals("null") ) {
				this.fileName = param.getString("file_name");
			} else {
				this.fileName = "";
			}
			// A blank or missing host falls back to a fixed default host, so fileHost is never
			// empty once this step has run.
			if (param.has("file_host")) {
				if (param.getString("file_host").equals("") || param.getString("file_host").equals("null") ) {
					this.fileHost = "https://media-host.example";
				} else {
					this.fileHost = param.getString("file_host");
				}
			} else {
				this.fileHost = "https://media-host.example";
			}
			if (param.has("user_id")) {
				this.userId = param.getInt("user_id");
			}
			// date is taken as sent, even when it is "" or "null", and defaults to the text "0"
			// only when the key is absent. date_ago defaults to "".
			if (param.has("date")) {
				this.date = param.getString("date");
			} else {
				this.date = "0";
			}
			if (param.has("date_ago")) {
				this.dateAgo = param.getString("date_ago");
			} else {
				this.dateAgo = "";
			}

			if (param.has("user.nickname") && !param.getString("user.nickname").equals("null") && !param.getString("user.nickname").equals("")) {
				this.nickname = param.getString("user.nickname");
			} else {
				this.nickname = "";
			}
			// sex defaults to 2 here, while sexLabel below keeps the same value as raw text, or ""
			// when it is missing.
			if (param.has("user.sex") && !param.getString("user.sex").equals("null") && !param.getString("user.sex").equals("")) {
				this.sex = param.getInt("user.sex");
			} else {
				this.sex = 2;
			}
			if (param.has("locale")) {
				this.locale = param.getString("locale");
			}
			if (param.has("user.locale") && !param.getString("user.locale").equals("null") && !param.getString("user.locale").equals("")) {
				this.userLocale = param.getString("user.locale");
			} else {
				this.userLocale = "";
			}

			// A fixed color string replaces a missing or blank profile color.
			if (param.has("user.profile_color")) {
				if (param.getString("user.profile_color").equals("null") || param.getString("user.profile_color").equals("") ) {
					this.profileColor = "#000000";
				} else {
					this.profileColor = param.getString("user.profile_color");
				}
			} else {
				this.profileColor = "#000000";
			}

			if (param.has("user.profile_img") && !param.getString("user.profile_img").equals("null") && !param.getString("user.profile_img").equals("") ) {
				this.profileImage = param.getString("user.profile_img");
			} else {
				// "null" is the no-picture marker that the rows and the player test for.
				this.profileImage = "null";
			}
			if (param.has("user.sex") && !param.getString("user.sex").equals("null") && !param.getString("user.sex").equals("")) {
				this.sexLabel = param.getString("user.sex");
			} else {
				this.sexLabel = "";
			}
			if (param.has("receipt_user_id")) {
				this.receiptUserId = param.getInt("receipt_user_id");
			}
			// -1 is stored when the like value is missing or blank, while readFlag and updateFlag
			// below default to 0.
			if (param.has("like.is_like") && !param.getString("like.is_like").equals("null") && !param.getString("like.is_like").equals("")) {
				this.likeStatus = param.getInt("like.is_like");
			} else {
				this.likeStatus = -1;
			}
			if (param.has("is_read") && !param.getString("is_read").equals("null") && !param.getString("is_read").equals("")) {
				this.readFlag = param.getInt("is_read");
			} else {
				this.readFlag = 0;
			}
			if (param.has("server_date") && !param.getString("server_date").equals("null") && !param.getString("server_date").equals("") ) {
				this.serverDate = param.getString("server_date");
			} else {
				this.serverDate = "";
			}
			if (param.has("updated_at") && !param.getString("updated_at").equals("null") && !param.getString("updated_at").equals("") ) {
				this.updatedAt = param.getString("updated_at");
			} else {
				this.updatedAt = "";

			}
			if (param.has("is_updated") && !param.getString("is_updated").equals("null") && !param.getString("is_updated").equals("") ) {
				this.updateFlag = param.getInt("is_updated");
			} else {
				this.updateFlag = 0;
			}
            // The path is forced to start with "/". "img/a.png" becomes "/img/a.png", while
            // "/img/a.png" is kept. A missing or blank path becomes the same "null" marker used
            // for profileImage.
            if (param.has("record_image_path") && !param.getString("record_image_path").equals("null") && !param.getString("record_image_path").equals("") ) {
				if(param.getString("record_image_path").startsWith("/")) {
					this.recordImagePath = param.getString("record_image_path");
				}else{
					this.recordImagePath = "/" + param.getString("record_image_path");
				}
            } else {
                this.recordImagePath = "null";
            }
			// Link strings are built as in UserProfile: instagram ids as sent, the other ids with
			// plain spaces removed, and tiktok with a single leading "@".
			if (param.has("instagram_id")) {
				if (param.getString("instagram_id").equals("null") || param.getString("instagram_id").equals("")) {
					this.instagramId = "";
					this.instagramUrl = "";
				} else {
					this.instagramId = param.getString("instagram_id");
					this.instagramUrl = "instagram.com/" + this.instagramId;
				}
			} else {
				this.instagramId = "";
				this.instagramUrl = "";
			}

			if (param.has("twitter_id")) {
				if (param.getString("twitter_id").equals("null") || param.getString("twitter_id").equals(""))  {
					this.twitterId = "";
					this.twitterUrl = "";
				} else {
					this.twitterId =  param.getString("twitter_id").replace(" ", "");
					this.twitterUrl = "twitter.com/" + this.twitterId;
				}
			} else {
				this.twitterId = "";
				this.twitterUrl = "";
			}
			if (param.has("facebook_id")) {
				if (param.getString("facebook_id").equals("null") || param.getString("facebook_id").equals(""))  {
					this.facebookId = "";
					this.facebookUrl = "";
				} else {
					this.facebookId =  param.getString("facebook_id").replace(" ", "");
					this.facebookUrl = "facebook.com/profile.php?id=" + this.facebookId;
				}
			} else {
				this.facebookId = "";
				this.facebookUrl = "";
			}
			if (param.has("tiktok_id")) {
				if (param.getString("tiktok_id").equals("null") || param.getString("tiktok_id").equals(""))  {
					this.tiktokId = "";
					this.tiktokUrl = "";
				} else {
					this.tiktokId =  param.getString("tiktok_id").replace(" ", "");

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

        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

}
