/*
 * Shows gender choices as rows of a name with a check mark, and passes the tapped row's name and
 * value to OnGenderClickListener. names and values are parallel lists read at the same index. The
 * row count comes from names alone, so values needs at least as many entries. The check mark is
 * matched by value rather than by position.
 */
package app.follow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;

import java.util.ArrayList;

public class GenderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<String> names;
    private ArrayList<Integer> values;
    private OnGenderClickListener listener;
    private int selectedValue;

    /**
     * The row whose value equals selectedValue gets the check.
     */
    public GenderAdapter(ArrayList<String> names, ArrayList<Integer> values, int selectedValue) {
        this.names = names;
        this.values = values;
        this.selectedValue = selectedValue;
    }

    public interface OnGenderClickListener {
        void onGenderClick(String genderName, int genderValue);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GenderHolder) {
            GenderHolder h = (GenderHolder) holder;
            h.labelView.setText(names.get(position));
            // values.get returns an Integer that is unboxed for ==, so the comparison is numeric;
            // for example, with values [1, 2] and selectedValue 2, only the second row is checked.
            if (values.get(position) == selectedValue) {
                h.checkView.setVisibility(View.VISIBLE);
            }
            else {
                h.checkView.setVisibility(View.INVISIBLE);
            }

            // Captures the bound position; setListener must be called before the first tap.
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onGenderClick(names.get(position), values.get(position));
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gender_cell, parent, false);
        return new GenderHolder(view);
    }

    public void setListener(OnGenderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the gender_cell views, looked up once when the holder is created.
     */
    public class GenderHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private ImageView checkView;
        private LinearLayout container;

        private GenderHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.gender_tv);
            checkView = view.findViewById(R.id.gender_check_iv);
            container = view.findViewById(R.id.gender_ll);
        }
    }
}
