package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Where the device's IP is: the country, and whether the EEA privacy rules apply (1 yes, 0 no).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpInfoResponse extends ResponseBase {
    private String countryCode;
    private int privacyPolicy;

    @JsonProperty("country_code")
    public String getCountryCode() {
        return countryCode;
    }
    @JsonProperty("country_code")
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @JsonProperty("privacy_policy")
    public int getPrivacyPolicy() {
        return privacyPolicy;
    }
    @JsonProperty("privacy_policy")
    public void setPrivacyPolicy(int privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    @Override
    public String toString() {
        return "IpInfoResponse{countryCode=" + countryCode + ", privacyPolicy=" + privacyPolicy + "}";
    }
}
