package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * A confirmed game and the credits it paid out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CasinoPostConfirmPlayResponse extends ResponseBase {
    private int id;
    private int profit;

    @JsonProperty("id")
    public int getId() {
        return id;
    }
    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    @JsonProperty("profit")
    public int getProfit() {
        return profit;
    }
    @JsonProperty("profit")
    public void setProfit(int profit) {
        this.profit = profit;
    }

    @Override
    public String toString() {
        return "CasinoPostConfirmPlayResponse{id=" + id + ", profit=" + profit + "}";
    }
}
