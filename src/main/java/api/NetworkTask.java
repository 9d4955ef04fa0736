/*
 * Runs one HTTPS request in the background and passes the response body, or null, to an
 * ApiCallback on the main thread. doInBackground reads the mode and URL from the first ItemList
 * and sends a form POST, a GET with a query string or a multipart POST. When any of the three
 * request methods hits an IOException, it shows a localized connection toast on the UI thread if
 * showErrors is set and a context exists, then returns null. That context must be an Activity,
 * because it is cast to one to reach runOnUiThread.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import app.model.ItemList;
import app.util.HttpUtils;
import app.util.LocalizedStrings;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

public  class NetworkTask extends AsyncTask<ItemList, Integer, String> {

    ApiCallback callback;
    Context context;
    /**
     * When false, network failures return null without showing a toast.
     */
    boolean showErrors;
    private LocalizedStrings translator;

    /**
     * This form turns error toasts on.
     */
    public NetworkTask(Context _context, ApiCallback _callback){
        context = _context;
        callback = _callback;
        showErrors = true;
        translator = new LocalizedStrings(context);
    }

    public NetworkTask(Context _context,boolean _showErrors, ApiCallback _callback){
        context = _context;
        callback = _callback;
        showErrors = _showErrors;
        translator = new LocalizedStrings(context);
    }


    /**
     * Sends info's body as a POST. The Content-length header comes from info.getContentLength() and one extra
     * header from info.getContentType(). The result is null unless the status is exactly 200.
     */
    private String postRequest(String url, MultipartEntity info){
        String result = null;
        try {
            URL thisURL = new URL(url);
            // The URL must be https, because the connection is cast to HttpsURLConnection.
            HttpsURLConnection conn = (HttpsURLConnection)
                    thisURL.openConnection();
            conn.setReadTimeout(30000); // milliseconds
            conn.setConnectTimeout(30000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("Content-length",info.getContentLength()+"");
            conn.addRequestProperty(info.getContentType().getName(),info.getContentType().getValue());
            OutputStream os = conn.getOutputStream();
            info.writeTo(conn.getOutputStream());
            os.close();
            conn.connect();

            int statusCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, leaves result null without a
            // toast.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                result = readStream(conn.getInputStream());
            }
        } catch (IOException ex){
            // The toast is posted through runOnUiThread because this code runs on the background
            // thread.
            if (context != null && showErrors) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, translator.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        return result;
    }


    private String getRequest(String url,ArrayList<NameValuePair> parameters){

        String result = null;
        try {
            // Whatever HttpUtils.buildQueryString returns is appended to url unchanged.
            URL infoURL = new URL(url + HttpUtils.buildQueryString(parameters));
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) infoURL.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setConnectTimeout(30000);
            httpsURLConnection.setReadTimeout(30000);
            // Unlike postRequest, the status is not checked: a 4xx or 5xx reply makes
            // getInputStream throw an IOException, giving null and the toast if it is enabled,
            // while any other status returns the body.
            InputStream inputStream = httpsURLConnection.getInputStream();
            result = HttpUtils.readStream(inputStream);
            httpsURLConnection.disconnect();
        } catch (IOException ex){
            if (context != null && showErrors) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, translator.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        return result;
    }


    private String postForm(String url,ArrayList<NameValuePair> parameters){
        String result = null;
        try {
            URL infoURL = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) infoURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // The parameters go in the request body in query-string form, turned into bytes with
            // the platform default charset.
            os.write(HttpUtils.buildQueryString(parameters).getBytes());
            os.flush();
            os.close();
            InputStream inputStream = connection.getInputStream();
            result = HttpUtils.readStream(inputStream);
            connection.disconnect();
        } catch (IOException ex){
            if (context != null && showErrors) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, translator.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        return result;
    }



    /**
     * Lines are joined with no separator, so a body "a\nb" comes back as "ab"; if a read fails
     * partway, the text read so far is returned.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex){

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return response.toString();
    }


    @Override
    protected void onPreExecute() {
    }


    /**
     * Only the first ItemList is used. getMode selects the request kind and getUrl supplies the
     * URL. Any other mode leaves the result null.
     */
    @Override
    protected String doInBackground(ItemList... params) {
        String result = null;
        // At least one ItemList must be passed, since params[0] is read without a check.
        int mode = params[0].getMode();
        String url = params[0].getUrl();

        // 100: form POST, 101: GET with query string, 102: multipart POST
        if (mode == 100){
            result = postForm(url,params[0].getItems());
        } else if (mode == 101){
            result = getRequest(url,params[0].getItems());
        } else if (mode == 102){
            result = postRequest(url,params[0].getInfo());
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // With a null callback the result is dropped.
        if(callback != null) {
            if (callback != null) {
                callback.onResponse(result);
            }
        }
    }
}
