/*
 * Binds a list of ProductItem rows to sns_cell views, choosing icon, title colour and which
 * controls are active from each item's sns type, url, image path and price. Taps on a row go to an
 * outside listener, the cart icon opens a link in the browser, and the more button offers moving
 * or deleting the row. Moves and deletes change the shared items list and call the server through
 * ServerApi, with progressLayout shown while a request is out. A delete changes the list only
 * after the server answers proc 0, while a move is applied first and undone unless proc 0 comes
 * back. selectedPosition carries the chosen slot from the sort dialog's picker to its OK button.
 */
package app.follow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;
import app.model.ProductItem;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SnsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Shared with the caller, not copied: the constructor keeps this reference, so moves and
     * deletes made here change the caller's list as well.
     */
    private ArrayList<ProductItem> items;
    /**
     * Must be set through setListener before any row is tapped, since row clicks call it directly.
     */
    private OnItemActionListener listener;
    /**
     * Progress overlay owned by the hosting screen; made visible when a server request starts and
     * hidden when its response arrives.
     */
    private LinearLayout progressLayout;
    private DialogHelper dialogs;
    private LocalizedStrings strings;

    /**
     * Target index for the sort dialog: it starts at the row being moved and is replaced by
     * whatever the slot picker chooses; -1 until a sort dialog has been opened.
     */
    private int selectedPosition = -1;

    public interface OnItemActionListener{
        void onItemAction(ProductItem item, int position);
    }

    /**
     * The context must be an Activity if the sort dialog is ever used, because showSortDialog
     * casts it to get a layout inflater.
     */
    public SnsAdapter(Context context, ArrayList<ProductItem> items, LinearLayout pLayout){
        this.context = context;
        this.items = items;
        strings = new LocalizedStrings(context);
        dialogs = new DialogHelper(this.context);
        progressLayout = pLayout;
    }

    public void setListener(OnItemActionListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.sns_cell, parent, false);
        return new SnsViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SnsViewHolder){
            final SnsViewHolder snsViewHolder = (SnsViewHolder) holder;
            final ProductItem item = items.get(position);

            snsViewHolder.title.setText(item.getTitle());

            // Any failure while styling, such as a null sns, url or image path or a missing
            // drawable, is swallowed here and leaves the row only partly styled.
            try{
                if (!item.getSns().equals("website")) {
                    // An empty url selects the greyed style with the icon variant, while a
                    // non-empty url selects the plain icon and a black title.
                    if (item.getUrl().equals("")) {
                        snsViewHolder.overlay.setVisibility(View.GONE);
                        try {
                            // Not linked yet: show the "_1" variant of the icon
                            int drawableResourceId = context.getResources().getIdentifier(item.getSns().toLowerCase() + "_1", "drawable", context.getPackageName());
                            snsViewHolder.snsImage.setImageDrawable(context.getResources().getDrawable(drawableResourceId));
                            snsViewHolder.snsImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {}
                        snsViewHolder.title.setTextColor(context.getResources().getColor(R.color.grey_40));
                    } else {
                        // getIdentifier returns 0 when no drawable has the lower-cased sns name
                        // (sns "Mail" looks up "mail"), and getDrawable(0) then throws, which the
                        // outer catch absorbs.
                        int drawableResourceId = context.getResources().getIdentifier(item.getSns().toLowerCase(), "drawable", context.getPackageName());
                        snsViewHolder.snsImage.setImageDrawable(context.getResources().getDrawable(drawableResourceId));
                        snsViewHolder.snsImage.setVisibility(View.VISIBLE);
                        snsViewHolder.title.setTextColor(context.getResources().getColor(R.color.black));
                        snsViewHolder.overlay.setVisibility(View.GONE);
                    }
                }else{
                    snsViewHolder.title.setTextColor(context.getResources().getColor(R.color.black));
                    // Website rows load a remote image instead of a bundled icon; the text "null"
                    // is treated like an empty path, and the load URL is the image host and path
                    // joined with no separator.
                    if (!item.getImagePath().equals("null") && !item.getImagePath().equals("")) {
                        snsViewHolder.snsImage.setVisibility(View.VISIBLE);
                        Glide
                                .with(context)
                                .load(item.getImageHost() + item.getImagePath())
                                .into(snsViewHolder.snsImage);
                    } else {
                        // INVISIBLE keeps the image's space in the layout, unlike GONE.
                        snsViewHolder.snsImage.setVisibility(View.INVISIBLE);
                    }
                }
            }catch (Exception e){}


            // Set in both arms because a recycled holder keeps the previous row's state; a row
            // with no url has nothing to move or unlink, so its more button is disabled.
            if (item.getUrl().equals("")) {
                snsViewHolder.moreButton.setEnabled(false);
            } else {
                snsViewHolder.moreButton.setEnabled(true);
            }

            // A non-empty price marks the item as purchasable and shows the cart icon.
            if (!item.getPrice().equals("")) {
                snsViewHolder.cartIcon.setVisibility(View.VISIBLE);
            } else {
                snsViewHolder.cartIcon.setVisibility(View.GONE);
            }

            snsViewHolder.cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri;
                    // With no cart url, the link is built from the stored paypal_account
                    // preference and the price, so account "shop" and price "5" give a path ending
                    // in shop/5.
                    if (item.getCartUrl().equals("")) {
                        uri = Uri.parse("https://www.paypal.me/" + PrefsHelper.getString("paypal_account", "") + "/" + item.getPrice());
                    } else {
                        uri = Uri.parse(item.getCartUrl());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });

            snsViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the position this holder was bound at, together with its item.
                    listener.onItemAction(item, position);
                }
            });
            snsViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu click index below depends on this order: index 0 is always the move
                    // option, and index 1 exists only when the delete option was added.
                    ArrayList<String> list = new ArrayList<>();
                    list.add(strings.localize("Position"));
                    // PayPal entries can only be moved, not deleted
                    if (!item.getSns().equals("paypal")) {
                        list.add(strings.localize("Delete"));
                    }
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
                    androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    showSortDialog(position);
                                    break;
                                case 1:
                                    // Deletion runs only when the confirm dialog reports a result
                                    // of 1; the option value is not used.
                                    dialogs.showConfirm(strings.localize("Are you sure you want to delete?"), strings.localize("No"), strings.localize("Yes"), new ResultCallback() {
                                        @Override
                                        public void onResult(int result, int option) {
                                            if (result == 1) {
                                                deleteItem(item.getNumber(), item, position);
                                            }
                                        }
                                    });
                                    break;
                            }
                            // Closes the menu after either choice, while the sort or confirm
                            // dialog it opened stays up.
                            dialog.cancel();
                        }
                    });
                    builderSingle.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sends the user_id preference (0 when absent) and the item's number to the server. The list
     * changes only on a reply with proc 0; any other proc, an unparsable reply or an exception
     * leaves the list alone and shows no message.
     */
    private void deleteItem(int no, final ProductItem item, final int usePosition){
        progressLayout.setVisibility(View.VISIBLE);
        ServerApi api = new ServerApi(context);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        nameValuePairs.add(new BasicNameValuePair("no", String.valueOf(no)));
        api.deleteSns(nameValuePairs, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try{
                    progressLayout.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(response);
                    int proc_result = jsonObject.getInt("proc");
                    if (proc_result == 0) {
                        // Fixed SNS entries are only unlinked; websites are removed from the list
                        if (!item.getSns().equals("website")) {
                            item.setUrl("");
                            items.set(usePosition, item);
                        } else {
                            items.remove(usePosition);
                        }
                        // A full redraw, because a removal shifts every later position that the
                        // click listeners captured at bind time.
                        notifyDataSetChanged();
                        Toast.makeText(SnsAdapter.this.context, strings.localize("Ok"), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){}
            }
        });
    }

    /**
     * Sends the full order as a JSON array. The caller has already moved the row at from to to
     * locally; proc 0 redraws that order, and any other answer moves the row back and redraws.
     */
    private void sendSnsOrder(JSONArray jsonArray, final int from, final int to){
        progressLayout.setVisibility(View.VISIBLE);
        ServerApi api = new ServerApi(context);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        nameValuePairs.add(new BasicNameValuePair("sns", jsonArray.toString()));
        api.changeSnsPosition(nameValuePairs, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try{
                    // Hidden before parsing, so the overlay also goes away when the reply is not
                    // valid JSON.
                    progressLayout.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(response);
                    int proc_result = jsonObject.getInt("proc");
                    if (proc_result == 0) {
                        notifyDataSetChanged();
                        return;
                    }
                }catch (Exception e){}
                // Reached on a non-zero proc or any parse error: taking the row out of to and
                // putting it back at from undoes the move, so a move from 1 to 3 removes index 3
                // and reinserts that row at 1.
                items.add(from, items.remove(to));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens a dialog whose label shows the row's current slot; tapping the label opens a picker of
     * slots, and OK moves the row locally and sends the full order. Because the context is cast to
     * Activity, it only works when the adapter was built with an Activity.
     */
    private void showSortDialog(final int position){
        selectedPosition = position;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(true);
        View dialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.sns_sort_dialog, null);
        final Button okButton = dialogView.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelButton = dialogView.findViewById(R.id.custom_dialog_cancel_btn);
        final TextView sortText = dialogView.findViewById(R.id.sns_sort_tv);
        final ArrayList<String> labels = new ArrayList<>();
        // Picker index i maps to list index i, so four items give the labels No.1 to No.4.
        for (int i=0; i<items.size(); i++) {
            labels.add("No." + (i + 1));
        }
        // If position falls outside the list, the label falls back to the first slot.
        try{
            sortText.setText(labels.get(position));
        }catch (Exception e){
            sortText.setText(labels.get(0));
        }
        // Created once per dialog and filled only when OK is pressed.
        final JSONArray jsonArray = new JSONArray();
        sortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, labels);
                androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(context);
                builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = adapter.getItem(which);
                        sortText.setText(selected);
                        // Only records the target slot; nothing moves until OK is pressed.
                        selectedPosition = which;
                    }
                });
                builderSingle.show();
            }
        });
        okButton.setText(strings.localize("Ok"));
        cancelButton.setText(strings.localize("Cancel"));
        alert.setView(dialogView);
        final AlertDialog dialog = alert.create();
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Move the item to the chosen slot and send the new order of item numbers
                ProductItem item = items.get(position);
                // Remove then insert: with five rows, moving position 0 to selectedPosition 3
                // removes it, shifts the others up and inserts it at index 3, so it ends as No.4,
                // the label that was picked.
                items.remove(position);
                items.add(selectedPosition, item);
                try{
                    // Each entry carries only the item's number, in the new list order, and the
                    // whole array goes to the server under the sns key.
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("no", items.get(i).getNumber());
                        jsonArray.put(jsonObject);
                    }
                }catch (Exception e){}

                dialog.cancel();
                // Passing both indexes lets sendSnsOrder undo the move if the server does not
                // accept it.
                sendSnsOrder(jsonArray, position, selectedPosition);
            }
        });
        dialog.show();
    }

    /**
     * Looks up each cell view once, so binding only has to set values.
     */
    public class SnsViewHolder extends RecyclerView.ViewHolder{

        private TextView title;
        private LinearLayout layout;
        private ImageView snsImage;
        private ImageView moreButton;
        private ImageView cartIcon;
        private View overlay;

        private SnsViewHolder(View itemView){
            super(itemView);
            title = itemView.findViewById(R.id.sns_title_tv);
            layout = itemView.findViewById(R.id.sns_ll);
            snsImage = itemView.findViewById(R.id.sns_iv);
            moreButton = itemView.findViewById(R.id.sns_more_iv);
            overlay = itemView.findViewById(R.id.overlay_v);
            cartIcon = itemView.findViewById(R.id.sns_cart_iv);
        }
    }
}
