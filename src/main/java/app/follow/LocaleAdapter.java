/*
 * Lists LocaleItem rows by name, with a check mark on the row at selectedIndex, and hands taps to
 * OnLocaleClickListener with the item's code, name and position. It reuses the locale_cell layout
 * from CountryAdapter but hides the flag image on every bind. setListener must be called before
 * any row with a non-empty code is tapped.
 */
package app.follow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

import app.model.LocaleItem;

public class LocaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<LocaleItem> items;
    private OnLocaleClickListener listener;
    /**
     * Fixed at construction; a value outside 0 to size minus 1 leaves every row unchecked.
     */
    private int selectedIndex;

    public LocaleAdapter(Context context, ArrayList<LocaleItem> items, int index) {
        this.context = context;
        this.items = items;
        selectedIndex = index;
    }

    public interface OnLocaleClickListener {
        void onLocaleClick(String localeCode, String localeName, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LocaleHolder) {
            LocaleHolder h = (LocaleHolder) holder;
            h.nameView.setText(items.get(position).getName());
            LocaleItem item = items.get(position);
            // GONE removes the flag from the layout, not just from view.
            h.flagView.setVisibility(View.GONE);
            // Both visibility states are set because a recycled holder keeps the last row's check
            // state.
            if (position == selectedIndex) {
                h.checkView.setVisibility(View.VISIBLE);
            }
            else {
                h.checkView.setVisibility(View.INVISIBLE);
            }
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows whose code is the empty string are shown but send no callback.
                    if (!items.get(position).getCode().equals("")) {
                        listener.onLocaleClick(items.get(position).getCode(), items.get(position).getName(), position);
                    }
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.locale_cell, parent, false);
        return new LocaleHolder(view);
    }

    public void setListener(OnLocaleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the locale_cell views once, including flagView so the bind can hide it.
     */
    public class LocaleHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private LinearLayout container;
        private ImageView checkView;
        private ImageView flagView;

        private LocaleHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.locale_tv);
            container = view.findViewById(R.id.locale_ll);
            checkView = view.findViewById(R.id.locale_check_iv);
            flagView = view.findViewById(R.id.locale_iv);
        }
    }
}
