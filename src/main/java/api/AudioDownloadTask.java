/*
 * Downloads one user's voice recording over HTTP in the background into a fixed file under the app
 * cache's temp folder. doInBackground builds the request URL from ApiConfig values and the user id
 * and returns the file name, or null on failure. onPostExecute then passes that name and the same
 * user id to the listener on the main thread.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import config.ApiConfig;

public class AudioDownloadTask extends AsyncTask<String, Void, String> {
    private ResultListener listener;
    private int userId;
    String tempDirectory;
    private Context context;

    public AudioDownloadTask(Context _context,int _userId, ResultListener l) {
        userId = _userId;
        context = _context;
        listener = l;
    }

    @Override
    protected String doInBackground(String... params) {
        tempDirectory = context.getCacheDir().getAbsolutePath() + "/temp/";
        File dir = new File(tempDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String url = ApiConfig.baseUrl + ApiConfig.bioVoicePath + "user_id=" + userId;
        // Every download uses this name, so a download for another user overwrites the earlier
        // file.
        String fileName = "biovoice.mp3";
        try {
            URL obj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
            // Reading the status opens the connection; for a 4xx or 5xx status the getInputStream
            // call below throws and the catch returns null.
            urlConnection.getResponseCode();
            File outputFile = new File(tempDirectory + "/" + fileName );
            InputStream is = urlConnection.getInputStream();
            OutputStream os = new FileOutputStream(outputFile);
            try {
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] b = new byte[1024];
                int length;
                while ((length = is.read(b)) > 0) {
                    os.write(b, 0, length);
                }
            } finally {
                os.close();
                is.close();
                urlConnection.disconnect();
            }
            return fileName;
        } catch (Exception ex){
        }
        // An error status or a broken download gives null, so no older or partial file is used.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result,userId);
    }
}
