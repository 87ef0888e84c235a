/*
 * Holds a referrer, campaign, source and click time, all set once by the constructor and read back
 * only through getters.
 */
package app.billing.pricing;

public class ReferrerInfo {
    private String referrer;
    private String campaign;
    private String source;
    /**
     * Kept as a double, so a fractional click time is stored as given.
     */
    private double clickSeconds;

    public ReferrerInfo(String referrer, String campaign, String source, double clickSeconds) {
        this.referrer = referrer;
        this.campaign = campaign;
        this.source = source;
        this.clickSeconds = clickSeconds;
    }

    public String getSource() {
        return source;
    }
    public String getCampaign() {
        return campaign;
    }

    public double getClickSeconds() {
        return clickSeconds;
    }

    public String getReferrer() {
        return referrer;
    }
}
