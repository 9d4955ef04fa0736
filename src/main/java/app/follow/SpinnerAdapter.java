/*
 * Shows CountryItem entries in a spinner by name, in black text. Both methods get their TextView
 * from ArrayAdapter.getView, so the drop-down rows use the same layout resource as the closed
 * spinner. That resource must inflate to a TextView, or the cast fails.
 */
package app.follow;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.CountryItem;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<CountryItem> {
    public SpinnerAdapter(@NonNull Context context, int resource, List<CountryItem> list) {
        super(context, resource, list);

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // This calls super.getView rather than getDropDownView, so any drop-down resource set on
        // the adapter is not used.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(Color.BLACK);
        // getName replaces the text that ArrayAdapter filled in from the item's toString.
        textView.setText(this.getItem(position).getName());
        return textView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(Color.BLACK);
        textView.setText(this.getItem(position).getName());
        return textView;
    }
}
