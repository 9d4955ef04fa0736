/*
 * Holds a context and a pending key and value that start empty; the class offers no way to read or
 * change them.
 */
package app.util;

import android.content.Context;

public class PendingData {
    Context context;

    private String pendingKey;
    private String pendingValue;

    public PendingData(Context context) {
        this.context = context;
        this.pendingKey = "";
        this.pendingValue = "";
    }
}
