/*
 * Runs the delayed navigation posted by ButtonClickListener, asking its fragment to leave the
 * verification screen only while the main activity is alive.
 */
package app.registration3;

import com.example.myapp.MainActivity;

class PendingNavigationRunnable implements Runnable {

    final ButtonClickListener listener;

    PendingNavigationRunnable(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (MainActivity.getInstance().isActivityAlive()) {
            listener.fragment.proceedFromVerification();
        }
    }
}
