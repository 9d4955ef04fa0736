/*
 * Lists gem history entries, showing each one's count, a Received or Sent label, its date and a
 * tinted gem icon. The type given at construction applies to every row. A type of 1 picks the
 * received styling, with white text and tint on an app-color circle plus a new-entry marker; any
 * other value picks app-color text on a gray circle. Labels and date patterns go through
 * LocalizedStrings before display.
 */
package app.follow;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

import app.model.Gem;
import app.util.LocalizedStrings;

public class GemHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Gem> items;
    private LocalizedStrings formatter;
    private int type; // 1: received, otherwise sent

    public GemHistoryAdapter(Context context, ArrayList<Gem> items, int type) {
        this.context = context;
        this.items = items;
        formatter = new LocalizedStrings(context);
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GemHistoryHolder) {
            GemHistoryHolder h = (GemHistoryHolder) holder;
            Gem item = items.get(position);
            // The count is shown as plain decimal text, for example 12 becomes "12".
            h.countView.setText(String.valueOf(item.getCount()));
            if (type == 1) {
                h.kindView.setText(formatter.localize("Received"));
                // The new marker appears only when getNewFlag() is exactly 1; any other value
                // hides it with GONE, so it takes no space.
                if (item.getNewFlag() == 1) {
                    h.newMarkerView.setVisibility(View.VISIBLE);
                }
                else {
                    h.newMarkerView.setVisibility(View.GONE);
                }

                h.countView.setTextColor(context.getResources().getColor(R.color.white));
                h.imageView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.white)));
                h.frameView.setBackground(context.getResources().getDrawable(R.drawable.circle_button_app_color));
            }
            else {
                h.kindView.setText(formatter.localize("Sent"));
                h.countView.setTextColor(context.getResources().getColor(R.color.app_color));
                h.imageView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.app_color)));
                h.frameView.setBackground(context.getResources().getDrawable(R.drawable.circle_button_gray));
            }

            // When the date is the string "0" the date view is left untouched; otherwise the
            // localized date-format text is the String.format pattern and the date string is its
            // only argument.
            if (!item.getDate().equals("0"))
                h.dateView.setText(String.format(formatter.localize(item.getDateFormat()), item.getDate()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gem_list_cell, parent, false);
        return new GemHistoryHolder(view);
    }

    /**
     * Looks up the gem_list_cell views once per holder, so binding does no view searches.
     */
    public class GemHistoryHolder extends RecyclerView.ViewHolder {
        private TextView nicknameView;
        private TextView countView;
        private TextView dateView;
        private TextView kindView;

        private View newMarkerView;
        private FrameLayout frameView;
        private ImageView imageView;

        private GemHistoryHolder(View view) {
            super(view);
            nicknameView = view.findViewById(R.id.gem_nickname_tv);
            countView = view.findViewById(R.id.gem_count_tv);
            dateView = view.findViewById(R.id.gem_date_tv);
            kindView = view.findViewById(R.id.gem_kind_tv);
            newMarkerView = view.findViewById(R.id.gem_1_new_v);
            frameView = view.findViewById(R.id.gem_1_fl);
            imageView = view.findViewById(R.id.gem_iv);
        }
    }
}
