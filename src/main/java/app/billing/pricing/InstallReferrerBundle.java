/*
 * Converts install-referrer details from three store SDKs into one Android Bundle under fixed
 * string keys. It tags the result with an int source: 0 for the Google Play library, 1 for the
 * Huawei one and 2 for the Samsung one. Each constructor copies only the fields its SDK offers.
 * Getters for keys a source never wrote fall back to Bundle defaults: null for strings, 0 for
 * longs and false for booleans.
 */
package app.billing.pricing;

import android.os.Bundle;

import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerBundle {

    /**
     * Key-value store behind every getter; created once in each constructor and never replaced,
     * though setDownloadTimestampSeconds can still add to it.
     */
    private final Bundle extras;
    /**
     * Records which constructor built this object, 0, 1 or 2, as returned by getSource.
     */
    private int source;

    public InstallReferrerBundle(ReferrerDetails referrerDetails) {
        extras = new Bundle();
        source = 0;
        // Null details leave the bundle empty while the source is still set, so getInstallReferrer
        // gives null and getReferrerClickTimestampSeconds gives 0.
        if (referrerDetails != null) {
            extras.putString("install_referrer", referrerDetails.getInstallReferrer());
            extras.putLong("referrer_click_timestamp_seconds", referrerDetails.getReferrerClickTimestampSeconds());
            extras.putLong("install_begin_timestamp_seconds", referrerDetails.getInstallBeginTimestampSeconds());
            extras.putBoolean("google_play_instant", referrerDetails.getGooglePlayInstantParam());
            extras.putLong("referrer_click_timestamp_server_seconds", referrerDetails.getReferrerClickTimestampServerSeconds());
            extras.putLong("install_begin_timestamp_server_seconds", referrerDetails.getInstallBeginTimestampServerSeconds());
            extras.putString("install_version", referrerDetails.getInstallVersion());
        }
    }

    public boolean getGooglePlayInstant() {
        return this.extras.getBoolean("google_play_instant");
    }

    /**
     * Only the Huawei constructor stores this key; for the other two sources this returns null.
     */
    public String getGrsCountryCode() {
        return this.extras.getString("grs_country_code");
    }

    public long getInstallBeginTimestampSeconds() {
        return this.extras.getLong("install_begin_timestamp_seconds");
    }

    public long getInstallBeginTimestampServerSeconds() {
        return this.extras.getLong("install_begin_timestamp_server_seconds");
    }

    public String getInstallChannel() {
        return this.extras.getString("install_channel");
    }

    public String getInstallReferrer() {
        return this.extras.getString("install_referrer");
    }

    public String getInstallVersion() {
        return this.extras.getString("install_version");
    }

    public long getReferrerClickTimestampSeconds() {
        return this.extras.getLong("referrer_click_timestamp_seconds");
    }

    public long getReferrerClickTimestampServerSeconds() {
        return this.extras.getLong("referrer_click_timestamp_server_seconds");
    }

    public int getSource() {
        return this.source;
    }

    /**
     * Adds or overwrites a download timestamp after construction, under a key that none of the
     * constructors fill.
     */
    public void setDownloadTimestampSeconds(long downloadTimestampSeconds) {
        this.extras.putLong("download_timestamp_seconds", downloadTimestampSeconds);
    }

    public InstallReferrerBundle(com.huawei.hms.ads.installreferrer.api.ReferrerDetails referrerDetails){
        this.extras = new Bundle();
        this.source = 1;
        if (referrerDetails != null) {
            this.extras.putString("install_referrer", referrerDetails.getInstallReferrer());
            this.extras.putLong("referrer_click_timestamp_seconds", referrerDetails.getReferrerClickTimestampSeconds());
            this.extras.putLong("install_begin_timestamp_seconds", referrerDetails.getInstallBeginTimestampSeconds());
            // Huawei details add a country code and install channel, which the Google and Samsung
            // paths never set.
            this.extras.putString("grs_country_code", referrerDetails.getGrsCountryCode());
            this.extras.putString("install_channel", referrerDetails.getInstallChannel());
        }
    }

    public InstallReferrerBundle(com.samsung.android.sdk.sinstallreferrer.api.ReferrerDetails referrerDetails) {
        this.extras = new Bundle();
        this.source = 2;
        // Samsung details fill only the three shared fields, so getInstallVersion returns null and
        // getGooglePlayInstant returns false.
        if (referrerDetails != null) {
            this.extras.putString("install_referrer", referrerDetails.getInstallReferrer());
            this.extras.putLong("referrer_click_timestamp_seconds", referrerDetails.getReferrerClickTimestampSeconds());
            this.extras.putLong("install_begin_timestamp_seconds", referrerDetails.getInstallBeginTimestampSeconds());
        }
    }
}
