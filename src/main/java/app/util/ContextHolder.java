/*
 * Keeps the Android Context passed to its constructor in a private field.
 */
package app.util;

import android.content.Context;

public class ContextHolder {

    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
