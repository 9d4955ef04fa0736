/*
 * Shows one card per RankTier: a coloured badge with the first letter of the tier's name, the full
 * name, a localized sentence giving the GEM amounts needed for the tier, and a divider where a new
 * ranking group begins. The tier list is only read here, never changed, and each row is drawn from
 * its own tier plus the one just before it.
 */
package app.follow;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

import app.model.RankTier;
import app.util.LocalizedStrings;

public class TierAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LocalizedStrings strings;
    private ArrayList<RankTier> tiers;

    public TierAdapter(Context context, ArrayList<RankTier> tiers){
        this.context = context;
        this.tiers = tiers;
        strings = new LocalizedStrings(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.tier_cell, parent, false);
        return new TierViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TierViewHolder){
            TierViewHolder tierViewHolder = (TierViewHolder) holder;
            RankTier tier = tiers.get(position);

            // Color.parseColor throws IllegalArgumentException on text it cannot read, so both
            // tier colour values must be valid colour strings.
            tierViewHolder.titleCard.setCardBackgroundColor(Color.parseColor(tier.getColor()));
            // Needs a non-empty name; substring(0, 1) keeps only its first character for the
            // badge.
            tierViewHolder.titleView.setText(tier.getName().substring(0, 1));
            tierViewHolder.titleView.setTextColor(Color.parseColor(tier.getTextColor()));
            // A year minimum given as the text "null" means the tier has only a monthly threshold,
            // so the one-placeholder sentence is used; each amount gets a GEM suffix, so 100 is
            // shown as 100GEM.
            if (!tier.getYearMinAmount().equals("null")){
                tierViewHolder.contentView.setText(String.format(strings.localize("Users who sent more than {@} in a month or {@} in a year"), tier.getMonthMinAmount() + "GEM", tier.getYearMinAmount() + "GEM"));
            }else{
                tierViewHolder.contentView.setText(String.format(strings.localize("Users who sent more than {@} in a month"), tier.getMonthMinAmount() + "GEM"));
            }
            tierViewHolder.tierView.setText(tier.getName());

            // Show the divider where a new tier level starts
            if (position == 0){
                tierViewHolder.divider.setVisibility(View.VISIBLE);
            }else {
                // Compares ranking with the previous row only: rankings 1, 1, 2 show dividers on
                // rows 0 and 2, so equal rankings form one group only when they sit next to each
                // other.
                if (tier.getRanking() != tiers.get(position - 1).getRanking()) {
                    tierViewHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    tierViewHolder.divider.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return tiers.size();
    }

    public class TierViewHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private TextView contentView;
        private TextView tierView;
        private View divider;
        private CardView titleCard;

        private TierViewHolder(View itemView){
            super(itemView);
            titleCard = itemView.findViewById(R.id.tier_title_cv);
            titleView = itemView.findViewById(R.id.tier_title_tv);
            tierView = itemView.findViewById(R.id.tier_tv);
            contentView = itemView.findViewById(R.id.tier_content_tv);
            divider = itemView.findViewById(R.id.view);
        }
    }
}
