/*
 * Builds URL-encoded query strings from name-value pairs, and reads a whole text stream into one
 * string.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtils {
    public static String buildQueryString(List<NameValuePair> list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Pairs are joined with & in list order, and each name and value is encoded as UTF-8; a
        // null value becomes empty, so a=1 and b=null give a=1&b=.
        for(NameValuePair pair : list) {
            if (first) first = false;
            else sb.append("&");
            try {
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        return sb.toString();
    }

    public static String readStream(InputStream is) {
        String str = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so "x\ny" comes back as "xy"; an IOException partway
                // through returns what was read up to that point.
                str = str + line;
            }
        } catch (IOException e) {
        }
        return str;
    }
}
