/*
 * Tracks foreground and background transitions through activity lifecycle callbacks. A pause
 * records the activity and clears the stop flag, and a later stop sets the flag and the time. When
 * that same activity resumes, the time away is compared with the configured restart delay. If it
 * is longer, the user goes to IntroActivity; otherwise a stored password opens LockActivity,
 * unless skipLockCheck was set for one pass. ApiConfig.appVisible follows the last resumed
 * activity.
 */
package com.syrodex.voicepingpong2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syrodex.voicepingpong2.activity.IntroActivity;
import com.syrodex.voicepingpong2.activity.LockActivity;

import config.ApiConfig;

import app.util.PrefsHelper;

import java.util.Locale;

public class MyApplication extends Application {
    private SharedPreferences prefs;
    private long stopTime = 0;
    private long resumeTime = 0;
    private boolean stopped;
    private Activity currentActivity;
    private String currentActivityName;
    private Locale locale = null;

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsHelper.getInstance(this);
        prefs = getSharedPreferences("penpal", MODE_PRIVATE);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks(){

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                stopped=false;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ApiConfig.appVisible = true;

                currentActivityName = activity.getLocalClassName();

                // Only a resume of the activity last paused is checked, so switching to a
                // different screen is not treated as a return.
                if(currentActivity!=null && activity.getLocalClassName().equals(currentActivity.getLocalClassName())){
                    // The lock screen itself is exempt, so its own resume does not trigger another
                    // lock or restart.
                    if(!activity.getLocalClassName().equals("activity.LockActivity")){
                        if(stopped==true){

                            try{

                                stopped=false;
                                resumeTime=System.currentTimeMillis();

                                // time in background relative to the configured restart delay in minutes
                                double diff=(resumeTime-stopTime)/(PrefsHelper.getInteger("restart_date",10)*60*1000.0);
                                // Example: with the default of 10 minutes, 15 minutes away gives
                                // diff 1.5, so the app restarts at IntroActivity; 5 minutes gives
                                // 0.5 and falls through to the lock check.
                                if(diff>1){

                                    Intent i=new Intent(getApplicationContext(), IntroActivity.class);
                                    // CLEAR_TOP removes activities above an existing
                                    // IntroActivity; NEW_TASK is needed when starting from the
                                    // application context.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(i);
                                }else{
                                    // skipLockCheck suppresses exactly one lock prompt and is
                                    // cleared as it is used.
                                    if(ApiConfig.skipLockCheck){
                                        ApiConfig.skipLockCheck=false;
                                    }else if(prefs.getString("lpw", null) != null){
                                        // A stored password asks for itself again on the return.
                                        Intent lock=new Intent(getApplicationContext(), LockActivity.class);
                                        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(lock);
                                    }
                                }

                            }catch(Exception e){
                            }
                        }

                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Visibility drops only when the stopped activity is the one last resumed, so
                // stopping an older screen after a newer one appears leaves it true.
                if(currentActivityName.equals(activity.getLocalClassName())){
                    ApiConfig.appVisible = false;
                }

                stopped=true;
                // stopTime marks the start of the background interval measured on the next
                // matching resume.
                stopTime=System.currentTimeMillis();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivity=activity;
                // Only a stop after this pause counts as leaving, not that of a screen left earlier.
                stopped=false;
            }
        });
    }
}
