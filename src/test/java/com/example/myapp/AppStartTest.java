/*
 * Launches the app and checks the start screen: the page ViewManager reports, the fragment placed
 * in the activity's fragment container, and that the splash container is hidden within fifteen
 * seconds.
 */
package com.example.myapp;

import android.view.View;

import com.example.myapp.UserInterface.StartView.InitialAppStartFragment;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherActivityOpensTheStartScreen() {
        startApp();
        assertEquals(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, ViewManager.getInstance().getCurrentPage2());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(dating.tindoo.app.R.id.fragment_container) instanceof InitialAppStartFragment);
        View splash = activity.findViewById(dating.tindoo.app.R.id.text_splash_screen_container);
        // Each poll calls advance(100) before reading the visibility, so time moves on between
        // checks; the wait fails after 15000 ms if the view is still not GONE.
        waitFor("splash hidden", 15000, () -> {
            advance(100);
            return splash.getVisibility() == View.GONE;
        });
    }
}
