/*
 * Maps the IP lookup answer onto a country code and a privacy-policy name, read from
 * "country_code" and "privacy_policy". Other keys are ignored, and the status comes from the base
 * class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Where the device's IP is: the country, and which privacy rules apply ("gdpr" inside the EEA).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpInfoResponse extends ResponseBase {
    private String countryCode;
    /**
     * Null when "privacy_policy" is absent, so a test for "gdpr" should be written with the
     * literal first, as "gdpr".equals(value).
     */
    private String privacyPolicy;

    @JsonProperty("country_code")
    public String getCountryCode() {
        return countryCode;
    }
    @JsonProperty("country_code")
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @JsonProperty("privacy_policy")
    public String getPrivacyPolicy() {
        return privacyPolicy;
    }
    @JsonProperty("privacy_policy")
    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    @Override
    public String toString() {
        return "IpInfoResponse{countryCode=" + countryCode + ", privacyPolicy=" + privacyPolicy + "}";
    }
}
