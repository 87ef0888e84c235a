package com.example.myapp.Notifications;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.example.myapp.MainActivity;

import org.junit.Test;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** RestartHelper (manifest receiver): its broadcast starts a restart chooser that opens the app; other actions do nothing. */
public class RestartHelperTest extends AppTestBase {

    @Test
    public void restartBroadcastOpensTheAppThroughTheChooser() {
        startApp();
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        activity.sendBroadcast(new Intent("other.action").setClass(activity, RestartHelper.class));
        idle(200);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // the manifest's receiver takes the action the code checks, and the app's MainActivity the chooser's type
        activity.sendBroadcast(new Intent("dating.tindoo.app").setPackage(activity.getPackageName()));
        idle(200);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent restart = started.getParcelableExtra(Intent.EXTRA_INTENT);
        ResolveInfo target = activity.getPackageManager().resolveActivity(restart, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    }
}
