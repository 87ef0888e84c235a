package com.example.myapp;

import app.util.Utils;

/**
 * Posted after the start-up loading has finished when the casino page has to be shown: opens the
 * lucky spin page, which clears WelcomeTileController.pending once it is shown.
 */
class WelcomePageRunnable implements Runnable {
    /**
     * Outer class reference...
     */
    final MainActivity mainActivity;

    WelcomePageRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // The activity may be gone by the time the delayed post runs.
        if (mainActivity.isActivityAlive()) {
            Utils.openLuckySpin();
        }
    }
}
