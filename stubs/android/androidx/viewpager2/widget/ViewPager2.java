// Stand-in for androidx.viewpager2's ViewPager2: a frame that creates and binds the adapter's
// current page on the next main-loop pass, again after each data change; pages change through
// setCurrentItem (no swipes), which is told to the callbacks.
package androidx.viewpager2.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ViewPager2 extends FrameLayout {
    private final List<OnPageChangeCallback> callbacks = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private int currentItem;
    private boolean pagePending;

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                requestPage();
            }
        });
        requestPage();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        currentItem = item;
        requestPage();
        for (OnPageChangeCallback callback : callbacks) callback.onPageSelected(currentItem);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** This stand-in takes no swipes: pages change through setCurrentItem alone. */
    public void setUserInputEnabled(boolean enabled) {
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        callbacks.add(callback);
    }

    private void requestPage() {
        if (pagePending) return;
        pagePending = true;
        new Handler(Looper.getMainLooper()).post(this::showPage);
    }

    @SuppressWarnings("unchecked")
    private void showPage() {
        pagePending = false;
        removeAllViews();
        if (adapter.getItemCount() == 0) return;
        currentItem = Math.min(currentItem, adapter.getItemCount() - 1);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(currentItem));
        addView(holder.itemView);
        adapter.onBindViewHolder(holder, currentItem);
    }

    public abstract static class OnPageChangeCallback {
        public void onPageSelected(int position) {
        }
    }
}
