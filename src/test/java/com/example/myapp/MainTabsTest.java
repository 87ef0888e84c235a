package com.example.myapp;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

public class MainTabsTest extends AppTestBase {

    @Test
    public void afterLoginABottomNavigationTapOpensItsTab() {
        startApp();
        acceptConsentSheet();
        DataService.getInstance().authorizeUserNormally2("username", "julia", "secret123", true, true);
        waitFor("the main page after login", 15000, () -> {
            advance(200);
            PageIdentifier page = ViewManager.getInstance().getCurrentPage2();
            return page != PageIdentifier.PAGE_INITIAL_APP_START && page != PageIdentifier.PAGE_LOGIN;
        });
        activity.findViewById(R.id.alt_bottom_nav_chats_touch_area).performClick();
        waitFor("the chats tab", 5000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_CONVERSATIONS_LIST;
        });
    }
}
