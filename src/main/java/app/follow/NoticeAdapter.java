/*
 * Lists notices as rows of a title and a formatted date. Each bind builds the date text from the
 * item's date format, localized through LocalizedStrings, and the item's date; if that fails, the
 * date is left blank.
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

import app.model.NoticeItem;
import app.util.LocalizedStrings;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<NoticeItem> items;
    private LocalizedStrings formatter;

    public NoticeAdapter(Context context, ArrayList<NoticeItem> items) {
        this.context = context;
        this.items = items;
        formatter = new LocalizedStrings(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NoticeHolder) {
            NoticeHolder h = (NoticeHolder) holder;
            // The title is set before the try block, so a formatting failure still leaves the
            // title shown.
            NoticeItem item = items.get(position);
            h.titleView.setText(item.getTitle());
            try {
                // The localized date-format text is the String.format pattern, with the date as
                // its only argument; a missing or mismatched pattern throws into the catch.
                h.dateView.setText(String.format(formatter.localize(item.getDateFormat()), item.getDate()));
            }
            catch (Exception e) {
                // A recycled row does not keep an earlier notice's date.
                h.dateView.setText("");
            }
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_cell, parent, false);
        return new NoticeHolder(view);
    }

    /**
     * Looks up the notice_cell views once per holder.
     */
    public class NoticeHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout container;
        private TextView dateView;

        private NoticeHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.notice_tv);
            container = view.findViewById(R.id.notice_ll);
            dateView = view.findViewById(R.id.notice_date_tv);
        }
    }
}
