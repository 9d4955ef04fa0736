// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout: a frame around one scrolling child;
// pulling down from its top while enabled starts a refresh and tells the listener.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downY = event.getY();
        // In this stub, a pull is a move more than a quarter of the layout's height below the
        // press. Androidx uses a dp-based trigger distance and shows a spinner.
        boolean pulled = event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - downY > getHeight() / 4f
                && (getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1));
        if (pulled && isEnabled() && !refreshing && listener != null) {
            refreshing = true;
            listener.onRefresh();
        }
        return pulled;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
