/*
 * Builds a catalog item from one JSON object and gives it an identity based only on its sns value.
 * populate fills every field. A missing key, an empty string or the literal text "null" becomes 0
 * for the two counters and "" for the strings. equals and hashCode then compare the sns
 * case-insensitively, so items from separate responses with the same sns collapse into one entry
 * in sets and maps.
 */
package app.model;

import com.google.firebase.crash.FirebaseCrash;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductItem implements Serializable {

	private int number;
	private int sortOrder;
	private String title;
	private String url;
	private String sns;
	private String imageHost;
	private String imagePath;
	private String price;
	private String cartUrl;
	private String currencyCode;
	private String email;


	public String getCartUrl() {
		return cartUrl;
	}

	public String getImageHost() {
		return imageHost;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getNumber() {
		return this.number;
	}

	public String getPrice() {
		return price;
	}


	public String getTitle() {
		return this.title;
	}
	public String getSns() {
		return this.sns;
	}

	public String getUrl() {
		return this.url;
	}


	/**
	 * Items are equal when their sns values match ignoring case, or are both unset. number, title,
	 * url and price play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so a null argument returns false here and the cast below
		// cannot fail.
		if (!(obj instanceof ProductItem)) return false;
		String other = ((ProductItem) obj).sns;
		return this.sns == null ? other == null : other != null && this.sns.toLowerCase().equals(other.toLowerCase());
	}

	/**
	 * Lowercasing here matches the case-insensitive equals, so "AB12" and "ab12" share a hash as
	 * well as being equal.
	 */
	@Override
	public int hashCode() {
		return this.sns == null ? 0 : this.sns.toLowerCase().hashCode();
	}
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Fields are set in the order written. If any read throws, for example getInt on a "no" that
	 * is not numeric, the remaining fields are skipped and keep their previous values, and the
	 * exception is only reported.
	 */
	public void populate(JSONObject param) {
		try {
			if (param.has("no")) {
				this.number = (param.getString("no").equals("") || param.getString("no").equals("null"))?0:param.getInt("no");
			} else {
				this.number = 0;
			}

			if (param.has("sort_no")) {
				this.sortOrder = (param.getString("sort_no").equals("") || param.getString("sort_no").equals("null"))?0:param.getInt("sort_no");
			} else {
				this.sortOrder = 0;
			}

			// After populate, sns is "" rather than null when it is absent, so all populated items
			// without an sns are equal to each other.
			if (param.has("sns") && !param.getString("sns").equals("") && !param.getString("sns").equals("null") ) {
				this.sns = param.getString("sns");
			} else {
				this.sns = "";
			}

			if (param.has("title") && !param.getString("title").equals("") && !param.getString("title").equals("null") ) {
				this.title = param.getString("title");
			} else {
				this.title = "";
			}

			if (param.has("url") && !param.getString("url").equals("") && !param.getString("url").equals("null") ) {
				this.url = param.getString("url");
			} else {
				this.url = "";
			}
			if (param.has("image_host") && !param.getString("image_host").equals("") && !param.getString("image_host").equals("null") ) {
				this.imageHost = param.getString("image_host");
			} else {
				this.imageHost = "";
			}
			if (param.has("image_path") && !param.getString("image_path").equals("") && !param.getString("image_path").equals("null") ) {
				this.imagePath = param.getString("image_path");
			} else {
				this.imagePath = "";
			}
			if (param.has("price") && !param.getString("price").equals("") && !param.getString("price").equals("null") ) {
				this.price = param.getString("price");
			} else {
				this.price = "";
			}
			if (param.has("cart_url") && !param.getString("cart_url").equals("") && !param.getString("cart_url").equals("null") ) {
				this.cartUrl = param.getString("cart_url");
			} else {
				this.cartUrl = "";
			}
			if (param.has("currency_code") && !param.getString("currency_code").equals("") && !param.getString("currency_code").equals("null") ) {
				this.currencyCode = param.getString("currency_code");
			} else {
				this.currencyCode = "";
			}
			if (param.has("email") && !param.getString("email").equals("") && !param.getString("email").equals("null") ) {
				this.email = param.getString("email");
			} else {
				this.email = "";
			}

		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}
}
