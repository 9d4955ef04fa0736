package config;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Server addresses and the state that the screens share. The server address is the setting
 * {@code api.base.url} (a system property), read once here.
 */
public class ApiConfig {
    public static String baseUrl = System.getProperty("api.base.url", "https://api-host.example");
    public static String BASE_URL = baseUrl;
    public static String imageBaseUrl = baseUrl;
    public static String PROFILE_IMAGE_URL_ROOT = baseUrl;
    public static String bioVoicePath = "/users/bio_voice?";
    public static String DOWNLOAD_PATH = "/record/download?";

    public static String androidId;
    public static String language;
    public static String countryCode;
    public static String locale;
    public static String appLanguage;
    public static String deviceId;
    public static int deviceWidth;
    public static int checkLock;
    public static int lockKind;
    public static boolean lockScreenOpen;
    public static boolean appVisible;
    public static boolean skipLockCheck;
    public static Object appContext;
    public static InterstitialAd interstitialAd;
}
