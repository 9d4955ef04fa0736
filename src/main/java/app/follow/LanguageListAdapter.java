/*
 * Shows one list made of two parts: header rows drawn from headerNames and headerCodes, followed
 * by language rows drawn from languageNames and languageCodes. getItemViewType splits adapter
 * positions at the header count, onCreateViewHolder inflates a matching layout per type, and
 * onBindViewHolder maps the position back into the right pair of lists. Taps on either kind reach
 * the one OnItemClickListener with a code and an index, so setListener must run before the first
 * tap.
 */
package app.follow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

import api.ServerApi;
import org.apache.http.NameValuePair;

public class LanguageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private OnItemClickListener listener;
    private ArrayList<String> languageNames;
    private ArrayList<String> languageCodes;
    private ArrayList<String> headerNames;
    private ArrayList<String> headerCodes;

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; they only need
     * to differ.
     */
    private final int itemType = 1;
    private final int headerType = 2;

    private ServerApi helper;

    private ArrayList<NameValuePair> items;

    public LanguageListAdapter(Context context, ArrayList<String> languageNames, ArrayList<String> languageCodes,
                               ArrayList<String> headerNames, ArrayList<String> headerCodes) {
        this.context = context;
        this.languageNames = languageNames;
        this.languageCodes = languageCodes;
        this.headerNames = headerNames;
        this.headerCodes = headerCodes;

        helper = new ServerApi(context);
        items = new ArrayList<>();
    }

    public interface OnItemClickListener {
        void onItemClick(String languageCode, int position);
    }

    @Override
    public int getItemCount() {
        // For example, two headers and five languages give seven rows, with positions 0 and 1
        // being headers.
        return languageNames.size() + headerNames.size();
    }
    @Override
    public int getItemViewType(int position) {
        // header rows come before the language rows
        if (position < headerNames.size()) {
            return headerType;
        }
        return itemType;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder h = (HeaderHolder) holder;
            h.titleView.setText(headerNames.get(position));

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Header taps report the adapter position, which equals the header index
                    // because headers start at 0.
                    listener.onItemClick(headerCodes.get(position), position);
                }
            });

            // The divider shows only under the last header, between the headers and the languages;
            // headerCodes must be the same length as headerNames for this to hit the last header
            // row.
            int lastHeaderIndex = headerCodes.size() - 1;
            h.divider.setVisibility(position == lastHeaderIndex ? View.VISIBLE : View.GONE);
        }
        else if (holder instanceof LanguageHolder) {
            LanguageHolder h = (LanguageHolder) holder;
            // Language rows are offset by the header count: with two headers, position 3 maps to
            // languageIndex 1.
            final int languageIndex = position - headerNames.size();
            h.titleView.setText(languageNames.get(languageIndex));

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Language taps report the index into languageCodes, not the adapter position,
                    // so the first language and the first header both report 0.
                    listener.onItemClick(languageCodes.get(languageIndex), languageIndex);
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any view type other than headerType gets a language row.
        if (viewType == headerType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_view, parent, false);
            holder = new HeaderHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_cell, parent, false);
            holder = new LanguageHolder(view);
        }

        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout container;
        private View divider;

        HeaderHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.language_tv);
            container = view.findViewById(R.id.language_ll);
            divider = view.findViewById(R.id.header_divider_v);
        }
    }

    public class LanguageHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout container;

        private LanguageHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.language_tv);
            container = view.findViewById(R.id.language_ll);
        }
    }
}
