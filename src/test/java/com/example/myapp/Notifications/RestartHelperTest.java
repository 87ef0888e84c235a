package com.example.myapp.Notifications;

import android.content.Intent;

import org.junit.Test;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** RestartHelper (manifest receiver): its broadcast starts the app's restart chooser; other actions do nothing. */
public class RestartHelperTest extends AppTestBase {

    @Test
    public void restartBroadcastStartsTheRestartIntent() {
        startApp();
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        activity.sendBroadcast(new Intent("other.action").setClass(activity, RestartHelper.class));
        idle(200);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        activity.sendBroadcast(new Intent("dating.tindoo.app").setClass(activity, RestartHelper.class));
        idle(200);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("application/restart", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }
}
