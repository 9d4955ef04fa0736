package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Plain holder of one request: its parameters or multipart body, its mode (the request kind) and
 * its URL. The getters return the stored objects, not copies.
 */
public class ItemList implements Serializable {
    ArrayList<NameValuePair> items;

    MultipartEntity info;

    public MultipartEntity getInfo() {
        return info;
    }

    public ArrayList<NameValuePair> getItems() {
        return items;
    }

    public int getMode() {
        return mode;
    }

    int mode;
    String url;

    public String getUrl() {
        return url;
    }

    public void setInfo(MultipartEntity info) {
        this.info = info;
    }

    public void setItems(ArrayList<NameValuePair> items) {
        this.items = items;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
