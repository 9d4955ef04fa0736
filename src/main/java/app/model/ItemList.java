package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import network.MultipartRequest;

/**
 * Plain holder. count is set separately and is not kept in step with items.size(), and the getters
 * return the stored objects, not copies.
 */
public class ItemList implements Serializable {
    ArrayList<data.NameValue> items;

    MultipartRequest info;

    public MultipartRequest getInfo() {
        return info;
    }

    public ArrayList<data.NameValue> getItems() {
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

    public void setInfo(MultipartRequest info) {
        this.info = info;
    }

    public void setItems(ArrayList<data.NameValue> items) {
        this.items = items;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
