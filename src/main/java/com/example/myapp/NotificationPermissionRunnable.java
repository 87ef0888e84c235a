package com.example.myapp;

import com.example.myapp.Analytics.AnalyticsService;

/**
 * Posted after the start-up loading has finished: asks for the notification permission with the
 * app start timing (the default event code).
 */
class NotificationPermissionRunnable implements Runnable {
    /**
     * Outer class reference...
     */
    final MainActivity mainActivity;

    NotificationPermissionRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // The activity may be gone by the time the delayed post runs.
        if (mainActivity.isActivityAlive()) {
            mainActivity.handleNotificationPermissionRequest(AnalyticsService.EventCodes.defaultCode);
        }
    }
}
