// Stand-in for androidx.recyclerview's DividerItemDecoration: accepted and not drawn.
package androidx.recyclerview.widget;

import android.content.Context;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public DividerItemDecoration(Context context, int orientation) {
    }
}
