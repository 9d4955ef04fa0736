/*
 * Shows a list of CountryItem rows, each with a name, a flag image and a check mark, and reports
 * taps through OnFlagClickListener. Each bind looks up the flag drawable at run time by a name
 * built from the item's code, and falls back to an empty image when no drawable fits. The check
 * mark follows a single selectedIndex fixed at construction. setListener must be called before any
 * row with a non-empty code is tapped.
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

import api.ServerApi;
import app.model.CountryItem;
import org.apache.http.NameValuePair;

public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<CountryItem> items;
    private ArrayList<NameValuePair> entries;
    private ServerApi helper;
    private CountryAdapter.OnFlagClickListener listener;
    /**
     * Row position that shows the check mark; the -1 set by the two-argument constructor matches
     * no position, so no row is checked.
     */
    private int selectedIndex;

    public CountryAdapter(Context context, ArrayList<CountryItem> items) {
        this.context = context;
        this.items = items;
        selectedIndex = -1;
        helper = new ServerApi(context);
        entries = new ArrayList<>();
    }

    public CountryAdapter(Context context, ArrayList<CountryItem> items, int index) {
        this.context = context;
        this.items = items;
        selectedIndex = index;
        helper = new ServerApi(context);
        entries = new ArrayList<>();
    }

    /**
     * Receives the tapped row's code and its adapter position.
     */
    public interface OnFlagClickListener {
        void onFlagClick(String code, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FlagHolder) {
            CountryAdapter.FlagHolder h = (CountryAdapter.FlagHolder) holder;
            h.nameView.setText(items.get(position).getName());
            CountryItem item = items.get(position);
            // INVISIBLE keeps the check's layout space; both branches are set because a recycled
            // holder keeps the previous row's visibility.
            if (position == selectedIndex) {
                h.checkView.setVisibility(View.VISIBLE);
            }
            else {
                h.checkView.setVisibility(View.INVISIBLE);
            }

            try {
                // The code "any" uses the earth drawable instead of a flag.
                if (item.getCode().equals("any")) {
                    int resImage = context.getResources().getIdentifier("earth", "drawable", context.getPackageName());
                    h.flagView.setImageDrawable(context.getResources().getDrawable(resImage));
                }
                else {
                    // Drawable names are the code lowercased with hyphens stripped, for example
                    // "AB-C" becomes "abc".
                    String flagFileName = item.getCode().toLowerCase().replaceAll("-", "");
                    // the flag drawable for "do" is named "dod"
                    if (flagFileName.equals("do")) {
                        flagFileName = "dod";
                    }

                    // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then
                    // throws, and the catch clears the flag image.
                    int resImage = context.getResources().getIdentifier(flagFileName, "drawable", context.getPackageName());
                    h.flagView.setImageDrawable(context.getResources().getDrawable(resImage));
                }
            }
            catch (Exception ex) {
                h.flagView.setImageDrawable(null);
            }

            // The click handler reads the item at the position captured at bind time; rows whose
            // code is the empty string send no callback.
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!items.get(position).getCode().equals("")) {
                        listener.onFlagClick(items.get(position).getCode(), position);
                    }
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the same locale_cell layout that LocaleAdapter uses.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.locale_cell, parent, false);
        return new CountryAdapter.FlagHolder(view);
    }

    /**
     * Holds the four views of one locale_cell row, looked up once when the holder is created.
     */
    public class FlagHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView nameView;
        private LinearLayout container;
        private ImageView checkView;

        private FlagHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.locale_tv);
            container = view.findViewById(R.id.locale_ll);
            checkView = view.findViewById(R.id.locale_check_iv);
            flagView = view.findViewById(R.id.locale_iv);
        }
    }

    public void setListener(OnFlagClickListener listener) {
        this.listener = listener;
    }
}
