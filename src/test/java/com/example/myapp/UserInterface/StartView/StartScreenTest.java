package com.example.myapp.UserInterface.StartView;

import android.view.View;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

public class StartScreenTest extends AppTestBase {

    @Test
    public void socialButtonsFollowTheServerConfigAndLoginOpensTheLoginPage() {
        startApp();
        acceptConsentSheet();
        // the stand-in's api/config disables Facebook, Google and Apple login
        waitFor("config applied", 5000, () -> activity.findViewById(R.id.initial_app_start_btn_continue_with_facebook).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_btn_continue_with_apple).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_continue_with_google).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_btn_continue_with_instagram).getVisibility());

        activity.findViewById(R.id.initial_app_start_btn_login).performClick();
        idle(300);
        assertEquals(PageIdentifier.PAGE_LOGIN, ViewManager.getInstance().getCurrentPage2());
    }
}
