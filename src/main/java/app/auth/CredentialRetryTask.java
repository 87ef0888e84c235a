/*
 * Re-issues a callback's stored credential request and cancellation signal on a fresh
 * single-thread executor, only while the main activity is alive, so the same callback handles the
 * outcome.
 */
package app.auth;

import com.example.myapp.MainActivity;

import java.util.concurrent.Executors;

class CredentialRetryTask implements Runnable
{
    final GetCredentialCallback callback;

    CredentialRetryTask(GetCredentialCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (MainActivity.getInstance().isActivityAlive()) {
            callback.loginManager.credentialManager.getCredentialAsync(MainActivity.getInstance(), callback.request, callback.signal, Executors.newSingleThreadScheduledExecutor(), callback.asCallback());
        }
    }
}
