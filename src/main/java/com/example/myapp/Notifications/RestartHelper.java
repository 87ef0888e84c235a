/*
 * Restarts the app's UI when a broadcast with one specific action arrives. It wraps an intent of
 * the restart MIME type in a chooser and starts it from the live MainActivity if there is one,
 * otherwise from the application context. Any exception is printed and swallowed, so the receiver
 * returns normally.
 */
package com.example.myapp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;

import app.util.Logger2;

public class RestartHelper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if("dating.tindoo.app".equals(intent.getAction())){
                Intent launchIntent = new Intent();
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setType("application/restart");
                Intent mainIntent = Intent.createChooser(launchIntent, "");
                // FLAG_ACTIVITY_NEW_TASK is needed because the chooser may be started from the
                // application context, which has no task of its own.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (MainActivity.getInstance() == null) {
                    MyApplication.getInstance().startActivity(mainIntent);
                } else {
                    MainActivity.getInstance().startActivity(mainIntent);
                }
                Logger2.log("RestartHelper", "onReceive. starting MainActivity..");
            }

        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }
}
