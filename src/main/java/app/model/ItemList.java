package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Plain holder. count is set separately and is not kept in step with items.size(), and the getters
 * return the stored objects, not copies.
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

    public int getCount() {
        return count;
    }

    int count;
    String label;

    public String getLabel() {
        return label;
    }

    public void setInfo(MultipartEntity info) {
        this.info = info;
    }

    public void setItems(ArrayList<NameValuePair> items) {
        this.items = items;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
