/*
 * Carries the three coil stop positions returned after a confirmed casino play. Each JSON key
 * matches its field name, a missing key leaves 0, and unknown keys are ignored. No range is
 * enforced, so a value outside 0-4 is stored as sent.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Stop positions (0-4) of the three coils of a casino game.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CasinoPostConfirmPlayResultContainer implements Serializable {
    private int coil_one;
    private int coil_two;
    private int coil_three;

    @JsonProperty("coil_one")
    public int getCoil_one() {
        return coil_one;
    }
    @JsonProperty("coil_one")
    public void setCoil_one(int coil_one) {
        this.coil_one = coil_one;
    }

    @JsonProperty("coil_two")
    public int getCoil_two() {
        return coil_two;
    }
    @JsonProperty("coil_two")
    public void setCoil_two(int coil_two) {
        this.coil_two = coil_two;
    }

    @JsonProperty("coil_three")
    public int getCoil_three() {
        return coil_three;
    }
    @JsonProperty("coil_three")
    public void setCoil_three(int coil_three) {
        this.coil_three = coil_three;
    }

    @Override
    public String toString() {
        return "CasinoPostConfirmPlayResultContainer{coil_one=" + coil_one + ", coil_two=" + coil_two + ", coil_three=" + coil_three + "}";
    }
}
