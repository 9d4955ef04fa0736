/*
 * Turns each endpoint call into an ItemList and starts a fresh NetworkTask with the caller's
 * ApiCallback. Every public request method therefore returns at once, and the answer arrives later
 * through the callback. Each method first runs checkNetwork; when no usable network is active,
 * refused posts a null response to the main thread instead of starting a task. For name/value
 * requests, addCommonParams or addBasicParams appends device and locale fields to the caller's
 * list in place, and contactUs does the same for a multipart body through addCommonFields. Those
 * helpers fill the static ApiConfig language and country code from the device configuration
 * whenever either is still null, and read the other values from PrefsHelper.
 */
package api;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import config.ApiConfig;
import app.model.ItemList;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.entity.mime.content.StringBody;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds one request per server endpoint. The full URL goes in the url, the name/value list in
 * items or the multipart body in info, and a numeric code in mode; a NetworkTask then sends it.
 * In this class every name/value request uses 100 or 101, and every multipart request uses 102.
 */
public class ServerApi {
    /**
     * Each path is appended to ApiConfig.baseUrl, or, for uploadRecordPath, to a base the caller
     * passes in. Every path ends in '?', so the finished URL ends with a query separator. The
     * fields are public and not final, so other code can reassign one, and the change affects only
     * this instance's later requests.
     */
    public String showAdPath = "/is_show_ad?";

    public String tiersPath = "/get_tiers?";
    public String startAppPath = "/start_app?";
    public String languagesPath = "/start_app/languages?";
    public String countryPath = "/start_app/country?";
    public String searchCountryPath = "/start_app/search_country?";
    public String banksPath = "/start_app/banks?";
    public String startAppUserInfoPath = "/start_app/user_info?";
    public String purchaseIosPath = "/pay/purchase_ios?";
    public String validReceiptGooglePath = "/pay/valid_receipt_google?";
    public String purchaseLikesPath = "/pay/purchase_likes?";
    public String purchaseSubscribePath = "/pay/purchase_subscribe?";
    public String pointInfoPath = "/pay/get_point_info?";
    public String likesPath = "/pay/get_likes?";
    public String withdrawalPath = "/pay/withdrawal?";
    public String cancelWithdrawalPath = "/pay/cancel_withdrawal?";
    public String productIdsPath = "/pay/get_product_ids?";
    public String newRecordListPath = "/record/new_record_list?";
    public String uploadRecordPath = "/record/upload?";
    public String uploadRecord2Path = "/record/upload2?";
    public String recordListPath = "/record/record_list?";
    public String likeRecordPath = "/record/like?";
    public String likeBioPath = "/record/bio_like?";
    public String readRecordPath = "/record/read?";
    public String isEnabledSendLikePath = "/record/is_enabled_send_like?";
    public String redirectRecordToUserPath = "/redirect_record_to_user?";

    public String roomListPath = "/rooms/room_list?";
    public String roomInfoPath = "/rooms/room_info?";
    public String roomMemoPath = "/rooms/room_memo?";
    public String deleteRoomPath = "/rooms/delete?";
    public String reportRoomPath = "/rooms/report?";
    public String blockRoomPath = "/rooms/block?";
    public String readRoomPath = "/rooms/read?";
    public String roomCountPath = "/rooms/room_count?";
    public String roomGemListPath = "/rooms/gem_list?";
    public String replyRecordingToUserPath = "/reply_recording_to_user?";
    public String checkRecordingPath = "/check_recording?";
    public String reportRecordingPath = "/report_recording?";
    public String removeRecordingPath = "/remove_recording?";

    public String questionPath = "/questions/question?";
    public String reportCountPath = "/report_count?";
    public String memoRecordingPath = "/memo_recording?";
    public String signUpPath = "/users/sign?";
    public String signInPath = "/users/sign_in?";
    public String linkAccountPath = "/users/link_account?";
    public String updateInfoPath = "/users/update_info?";
    public String addWebsitePath = "/users/add_website?";
    public String changeSnsPositionPath = "/users/change_sns_pos?";
    public String deleteSnsPath ="/users/delete_sns?";
    public String userInfoPath = "/users/user_info?";
    public String appScorePath = "/users/app_score?";
    public String reportUserPath = "/users/report_user?";
    public String uploadProfileImgPath = "/users/upload/profile_img?";
    public String contactUsPath = "/users/contact_us?";
    public String updateFcmPath = "/users/update_fcm?";
    public String uploadBioVoicePath = "/users/upload_bio_voice?";
    public String removeAccountPath = "/users/remove_account?";

    public String followListPath = "/follow/follow_list?";
    public String recommendListPath = "/follow/recommend_list?";
    public String searchPeoplePath = "/follow/search_people?";
    public String followCountPath = "/follow/follow_count?";
    public String reviewScorePath = "/follow/review_score?";
    public String deleteFollowingPath = "/follow/delete_following?";
    public String followPath = "/follow/follow?";
    public String fcmNoticePath = "/fcm/fcm_notice?";

    /**
     * Held for this object's lifetime and used by every request: the network check, each
     * NetworkTask, and the ANDROID_ID and locale lookups in the parameter helpers. Holding it
     * keeps that Context reachable for as long as this ServerApi is.
     */
    Context context;


    public ServerApi(Context context) {
        this.context = context;
        // The returned instance is discarded. The call matters only for what it does with this
        // Context before the static PrefsHelper.getString calls in the parameter helpers run.
        PrefsHelper.getInstance(context);
    }

    /**
     * A null parameters list gets through while offline, because checkNetwork throws first and
     * refused answers. Online, addCommonParams calls add on the null list, and the
     * NullPointerException reaches the caller, since only NetworkErrorException is caught.
     */
    public void linkAccount (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            // The network check comes before addCommonParams, so a refused call leaves the
            // caller's list untouched. When the check throws, no task starts and the callback
            // gets null, as after a failed request. Every request method here follows this order.
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + linkAccountPath);
            itemList.setItems(callParameters);

            // A new task is built per call because an AsyncTask instance can run only once. Plain
            // execute puts it on the process-wide serial executor, so it waits behind any other
            // task started with execute. AsyncTask expects this call on the main thread.
            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Uses mode 101, the thread pool and the false constructor flag; getLikes, getNewRecordList
     * and getPointInfo use the same combination.
     */
    public void getCountry (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            // Example: if parameters holds one pair a=1, the list sent is a=1 followed by
            // app_version, device, os_version, device_id, device_model, locale and language in
            // that order, because addCommonParams appends after the caller's entries.
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + countryPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            // Runs on the shared thread pool, so this lookup starts without waiting for queued
            // serial tasks. Its callback can therefore arrive before that of a request started
            // earlier with plain execute.
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Same shape as purchaseLikes, purchaseSubscribe, withdraw, cancelWithdrawal, startApp,
     * startAppUserInfo and rateApp: mode 100, the false flag and the serial executor.
     */
    public void purchaseIos (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + purchaseIosPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            // Queued serially, so a purchase sent right after another execute-started request does
            // not begin until that task has finished.
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Differs from purchaseIos only in the path it targets.
     */
    public void purchaseLikes (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + purchaseLikesPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 100 with the two-argument NetworkTask on the serial executor. This is the most common
     * shape in this class, and it is shared by linkAccount and the follow, room and record actions
     * below.
     */
    public void getQuestion (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + questionPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context,  callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The only mode-100 request in this class started on the thread pool, so marking a room read
     * does not wait behind serial requests.
     */
    public void readRoom (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + readRoomPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void getRecommendList (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + recommendListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Unlike readRoom, this request goes through the serial executor, so it is ordered after
     * earlier execute-started requests.
     */
    public void readRecord (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + readRecordPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 101 on the thread pool with the two-argument task; getRoomCount, getFcmNotice and
     * getFollowCount use the same combination.
     */
    public void getRecordList (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + recordListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Nothing local is cleared here. The method only queues the request, and anything that follows
     * the answer is left to the callback.
     */
    public void removeAccount (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + removeAccountPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Same shape as deleteRoom and blockRoom; the three differ only in path.
     */
    public void reportRoom (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + reportRoomPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void reviewScore (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + reviewScorePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void getRoomCount (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + roomCountPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 101 but on the serial executor, like getRoomList, signIn, getFollowList and
     * getRoomGemList.
     */
    public void getRoomInfo (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + roomInfoPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }
    public void getRoomList (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + roomListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The base comes from the url argument rather than ApiConfig.baseUrl, so the caller chooses
     * the host. uploadRecordPath is appended as is, so a base ending in '/' yields '//upload'
     * segments such as 'x//record/upload?'. The body is sent without addCommonFields and carries
     * only the parts the caller added.
     */
    public void uploadRecord (String url, MultipartEntity multipartRequest, ApiCallback apiCallback){
        try {
            checkNetwork(context);

            ItemList itemList = new ItemList();
            itemList.setMode(102);
            itemList.setUrl(url + uploadRecordPath);
            itemList.setInfo(multipartRequest);

            NetworkTask networkTask = new NetworkTask(context, apiCallback);
            // Runs on the thread pool, so this upload does not hold up requests queued with plain
            // execute, and they do not hold it up.
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);

        } catch (NetworkErrorException e){
            refused(apiCallback);
        }
    }

    /**
     * The only caller of addBasicParams. This request carries the five device fields but no locale
     * or language entry.
     */
    public void searchPeople (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addBasicParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + searchPeoplePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 100, while signIn uses 101; both use the two-argument task on the serial executor.
     */
    public void signUp (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + signUpPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void signIn (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + signInPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void changeSnsPosition (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + changeSnsPositionPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * startApp and startAppUserInfo share the same shape and run serially. If both are started
     * back to back with execute, startApp's request goes out first.
     */
    public void startApp (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + startAppPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void startAppUserInfo (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + startAppUserInfoPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void purchaseSubscribe (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + purchaseSubscribePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The token or other fields to update must already be in the caller's list; this method adds
     * only the common fields.
     */
    public void updateFcm (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + updateFcmPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context,  callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Sends the caller's list as given. No common fields are appended, so the list is not modified
     * and carries only what the caller put in it.
     */
    public void updateInfo (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + updateInfoPath);
            itemList.setItems(parameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The multipart body is sent exactly as the caller built it. addWebsite and uploadProfileImg
     * do the same; of the multipart methods, only contactUs adds the device fields.
     */
    public void uploadBioVoice (MultipartEntity multipartRequest, ApiCallback apiCallback){
        try {
            checkNetwork(context);

            ItemList itemList = new ItemList();
            itemList.setMode(102);
            itemList.setUrl(ApiConfig.baseUrl + uploadBioVoicePath);
            itemList.setInfo(multipartRequest);

            NetworkTask networkTask = new NetworkTask(context, apiCallback);
            // Unlike uploadRecord, this upload runs on the serial executor, so it waits for
            // earlier execute-started requests.
            networkTask.execute(itemList);

        } catch (NetworkErrorException e){
            refused(apiCallback);
        }
    }
    /**
     * Takes a multipart body, so the data travels in the info slot with mode 102 rather than as a
     * name/value list.
     */
    public void addWebsite (MultipartEntity multipartRequest, ApiCallback apiCallback){
        try {
            checkNetwork(context);

            ItemList itemList = new ItemList();
            itemList.setMode(102);
            itemList.setUrl(ApiConfig.baseUrl + addWebsitePath);
            itemList.setInfo(multipartRequest);

            NetworkTask networkTask = new NetworkTask(context, apiCallback);
            networkTask.execute(itemList);

        } catch (NetworkErrorException e){
            refused(apiCallback);
        }
    }

    public void uploadProfileImg (MultipartEntity multipartRequest, ApiCallback apiCallback){
        try {
            checkNetwork(context);

            ItemList itemList = new ItemList();
            itemList.setMode(102);
            itemList.setUrl(ApiConfig.baseUrl + uploadProfileImgPath);
            itemList.setInfo(multipartRequest);

            NetworkTask networkTask = new NetworkTask(context, apiCallback);
            networkTask.execute(itemList);

        } catch (NetworkErrorException e){
            refused(apiCallback);
        }
    }

    /**
     * Targets appScorePath. Apart from the path, it has the same shape as purchaseIos.
     */
    public void rateApp (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + appScorePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Same shape as getQuestion, with the caller's list extended by the common fields.
     */
    public void getUserInfo (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + userInfoPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context,  callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 101, the false flag and the serial executor, the same as getProductIds and getTiers.
     */
    public void getBanks (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + banksPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false,  callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void withdraw (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + withdrawalPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false,  callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Same shape as likeRecord; the two differ only in path.
     */
    public void likeBio (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + likeBioPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void blockRoom (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + blockRoomPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void cancelWithdrawal (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + cancelWithdrawalPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Hands a refused request's callback null on the UI thread, as NetworkTask does after a
     * failed request.
     */
    private void refused(final ApiCallback callback) {
        // Without a callback nothing is posted, so a refused request with no listener is dropped
        // without any signal.
        if (callback == null) return;
        // Posting instead of calling directly makes the null arrive after the request method has
        // returned, even on the main thread. Code after the call therefore runs first, as it would
        // with a real task. A Handler bound to the main looper works from any calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResponse(null);
            }
        });
    }

    /**
     * Returns normally only when an active network of type Wi-Fi, mobile or Bluetooth exists;
     * otherwise it throws. It reads its argument, not the field, though every request method here
     * passes the field. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission; without
     * it, the SecurityException it throws is not caught by the request methods.
     */
    public void checkNetwork(Context context) throws NetworkErrorException {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is currently the default one.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo==null){
            throw new NetworkErrorException();
        }

        // Ethernet and every other type are refused here even when connected. Only presence and
        // type are tested, and isConnected is not consulted; failures after this point are
        // reported through NetworkTask.
        if(!(networkInfo.getType()== ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)){
            throw new NetworkErrorException();
        }
    }

    /**
     * The only multipart method that appends the common fields. It adds them to the caller's
     * entity itself, and callMultipartRequest is that same object, which is null when a null
     * entity was passed in.
     */
    public void contactUs (MultipartEntity multipartRequest, ApiCallback callback){
        try {
            checkNetwork(context);
            MultipartEntity callMultipartRequest = addCommonFields(multipartRequest);

            ItemList itemList = new ItemList();
            itemList.setMode(102);
            itemList.setUrl(ApiConfig.baseUrl + contactUsPath);
            itemList.setInfo(callMultipartRequest);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);

        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Appends seven entries in place and returns the same list, so the caller's list grows by
     * seven. Passing one list to two requests sends every common field twice.
     */
    public ArrayList<NameValuePair> addCommonParams(ArrayList<NameValuePair> parameters){
        try {
            // The ApiConfig fields are static, so this fill runs once per process rather than per
            // instance, and repeats only while either field is still null. Example: with a
            // configuration locale of en_US, language becomes "en" and countryCode "us".
            if (ApiConfig.language == null || ApiConfig.countryCode == null){
                // ANDROID_ID is stored before getPackageInfo, so it is kept even when the later
                // steps throw.
                ApiConfig.androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The PackageInfo is not kept. This call matters only if it throws
                // NameNotFoundException; the empty catch then swallows it, leaves language and
                // countryCode as they were, and the next call tries the fill again.
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                Resources resources = context.getResources();
                Locale locale = resources.getConfiguration().locale;
                ApiConfig.language = locale.getLanguage();
                ApiConfig.countryCode = locale.getCountry().toLowerCase();
            }
        } catch (Exception e){

        }

        // Each pref value wins over its second argument. The device_id fallback runs a Settings
        // lookup on every call, because Java evaluates that argument even when the stored value is
        // used. Any failure in the fill above is ignored, and these fields are appended anyway.
        parameters.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
        parameters.add(new BasicNameValuePair("device", "android"));
        parameters.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
        parameters.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
        parameters.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
        // The locale entry carries the country code, not a language. The language entry below
        // comes from the app_language pref or the default locale, so in this class
        // ApiConfig.language serves only the null test above.
        parameters.add(new BasicNameValuePair("locale", ApiConfig.countryCode));
        parameters.add(new BasicNameValuePair("language", PrefsHelper.getString("app_language", Locale.getDefault().getLanguage())));
        return parameters;
    }

    /**
     * Multipart counterpart of addCommonParams, with the same seven names and the same static
     * fill. It adds parts to the caller's entity and returns that entity in every case, including
     * when adding fails.
     */
    public MultipartEntity addCommonFields(MultipartEntity multipartRequest){
        try {
            if (ApiConfig.language == null || ApiConfig.countryCode == null){
                ApiConfig.androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                Resources resources = context.getResources();
                Locale locale = resources.getConfiguration().locale;
                ApiConfig.language = locale.getLanguage();
                ApiConfig.countryCode = locale.getCountry().toLowerCase();
            }
        } catch (Exception e){

        }
        try{
            // The StringBody constructor declares an encoding exception, hence the try. A failure
            // at any part keeps the parts added before it, skips the rest, and does not tell the
            // caller.
            multipartRequest.addPart("app_version", new StringBody(String.valueOf(PrefsHelper.getString("app_version", ""))));
            multipartRequest.addPart("device", new StringBody("android"));
            multipartRequest.addPart("os_version", new StringBody(PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
            multipartRequest.addPart("device_id", new StringBody(PrefsHelper.getString("device_id", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
            multipartRequest.addPart("device_model", new StringBody(PrefsHelper.getString("device_model", Build.MODEL)));
            // If countryCode is still null, the StringBody constructor rejects it, so neither this
            // part nor the language part after it is added.
            multipartRequest.addPart("locale", new StringBody(ApiConfig.countryCode));
            multipartRequest.addPart("language", new StringBody(PrefsHelper.getString("app_language", Locale.getDefault().getLanguage())));
        } catch (Exception e){

        }
        return multipartRequest;
    }

    /**
     * Performs the same static fill and appends the first five entries of addCommonParams, without
     * locale and language. Because the fill still runs, this shorter path can also set language
     * and countryCode for later calls.
     */
    public ArrayList<NameValuePair> addBasicParams(ArrayList<NameValuePair> parameters){
        try {
            if (ApiConfig.language == null || ApiConfig.countryCode == null){
                ApiConfig.androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                Resources resources = context.getResources();
                Locale locale = resources.getConfiguration().locale;
                ApiConfig.language = locale.getLanguage();
                ApiConfig.countryCode = locale.getCountry().toLowerCase();
            }
        } catch (Exception e){

        }

        parameters.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
        parameters.add(new BasicNameValuePair("device", "android"));
        parameters.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
        parameters.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
        parameters.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
        return parameters;
    }

    /**
     * Same shape as reportRoom and blockRoom; the three differ only in path.
     */
    public void deleteRoom (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + deleteRoomPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Same shape as follow; the two differ only in path.
     */
    public void deleteFollowing (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + deleteFollowingPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The counterpart of changeSnsPosition, built the same way apart from the path.
     */
    public void deleteSns (ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + deleteSnsPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Runs on the thread pool, so a notice lookup is not delayed by serial requests in flight.
     */
    public void getFcmNotice(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + fcmNoticePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void follow(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + followPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Runs in parallel, while getFollowList runs serially, so the count and the list can come back
     * in either order.
     */
    public void getFollowCount(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + followCountPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void getFollowList(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + followListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 101 on the serial executor, the same as getRoomInfo and getRoomList.
     */
    public void getRoomGemList(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + roomGemListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void getLikes(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + likesPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }
    /**
     * Runs in parallel like getRecordList, but uses the false flag, as getLikes and getPointInfo
     * do.
     */
    public void getNewRecordList(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + newRecordListPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }
    public void getPointInfo(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + pointInfoPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Serial, like getTiers. Started one after the other with execute, their requests go out in
     * call order.
     */
    public void getProductIds(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + productIdsPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    public void getTiers(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(101);
            itemList.setUrl(ApiConfig.baseUrl + tiersPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, false, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * The answer is only available in the callback, and likeRecord below does not consult it.
     */
    public void isEnabledSendLike(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + isEnabledSendLikePath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

    /**
     * Mode 100 with the two-argument task on the serial executor, matching likeBio.
     */
    public void likeRecord(ArrayList<NameValuePair> parameters, ApiCallback callback){
        try {
            checkNetwork(context);
            ArrayList<NameValuePair> callParameters = null;
            callParameters = addCommonParams(parameters);

            ItemList itemList = new ItemList();
            itemList.setMode(100);
            itemList.setUrl(ApiConfig.baseUrl + likeRecordPath);
            itemList.setItems(callParameters);

            NetworkTask networkTask = new NetworkTask(context, callback);
            networkTask.execute(itemList);
        } catch (NetworkErrorException e){
            refused(callback);
        }
    }

}
