/*
 * Holds the four notification switches as read-only values; there are no setters, so changing one
 * switch means building a new instance.
 */
package com.example.myapp.DataServices.DataModel;



/**
 * The four e-mail notification switches of the settings screen.
 */
public class NotificationSettings {
    private boolean settingDailySummary;
    private boolean settingMessageNotification;
    private boolean settingBookmarkNotification;
    private boolean settingVisitNotification;

    public boolean isSettingDailySummary() {
        return settingDailySummary;
    }

    public boolean isSettingMessageNotification() {
        return settingMessageNotification;
    }

    public boolean isSettingBookmarkNotification() {
        return settingBookmarkNotification;
    }

    public boolean isSettingVisitNotification() {
        return settingVisitNotification;
    }

    /**
     * The arguments follow the field order daily summary, message, bookmark, visit; swapping two
     * booleans still compiles, so check the order at each call.
     */
    public NotificationSettings(boolean settingDailySummary, boolean settingMessageNotification, boolean settingBookmarkNotification, boolean settingVisitNotification) {
        this.settingDailySummary = settingDailySummary;
        this.settingMessageNotification = settingMessageNotification;
        this.settingBookmarkNotification = settingBookmarkNotification;
        this.settingVisitNotification = settingVisitNotification;
    }

}
