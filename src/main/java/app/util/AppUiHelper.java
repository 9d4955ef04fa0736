/*
 * Small UI helpers tied to one Context: one reads the theme's action bar height in pixels, the
 * other broadcasts an intent that sets the count shown on the app icon badge.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

public class AppUiHelper {

    Context context = null;

    public AppUiHelper(Context ctx){
        this.context = ctx;
    }

    public int getActionBarSize(){
        TypedValue typedvalueattr = new TypedValue();
        // Returns 0 when the theme does not define actionBarSize; otherwise converts the resolved
        // dimension to pixels using the current display metrics.
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedvalueattr, true)){
            int actionBarSize = TypedValue.complexToDimensionPixelSize(typedvalueattr.data, context.getResources().getDisplayMetrics());
            return actionBarSize;
        } else {
            return 0;
        }
    }

    /**
     * Uses the context passed in, not the field; the broadcast carries the count plus fixed
     * package and activity names that say whose badge to set.
     */
    public void sendBadgeCount(Context context, int count){
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", "com.syrodex.voicepingpong2");
        intent.putExtra("badge_count_class_name", "com.syrodex.voicepingpong2.activity.IntroActivity");
        context.sendBroadcast(intent);
    }

}
