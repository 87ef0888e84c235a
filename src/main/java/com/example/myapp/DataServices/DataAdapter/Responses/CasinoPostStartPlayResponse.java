/*
 * Holds the reply to starting a casino game; Jackson binds id, cost, profit and the nested result
 * object by key. CasinoPostConfirmPlayResponse extends this class, so it inherits all four fields,
 * their accessors and the same key mapping.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataTransferObjects.CasinoPostConfirmPlayResultContainer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * A started game: its id (to confirm it), what it cost, what it won and where the coils stop.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CasinoPostStartPlayResponse extends ResponseBase {
    private int id;
    private int cost;
    /**
     * A primitive, so a reply without profit reads as 0, the same as a game that won nothing.
     */
    private int profit;
    /**
     * The nested result object is bound into CasinoPostConfirmPlayResultContainer; a missing key
     * leaves it null.
     */
    private CasinoPostConfirmPlayResultContainer result;

    @JsonProperty("id")
    public int getId() {
        return id;
    }
    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    @JsonProperty("cost")
    public int getCost() {
        return cost;
    }
    @JsonProperty("cost")
    public void setCost(int cost) {
        this.cost = cost;
    }

    @JsonProperty("profit")
    public int getProfit() {
        return profit;
    }
    @JsonProperty("profit")
    public void setProfit(int profit) {
        this.profit = profit;
    }

    @JsonProperty("result")
    public CasinoPostConfirmPlayResultContainer getResult() {
        return result;
    }
    @JsonProperty("result")
    public void setResult(CasinoPostConfirmPlayResultContainer result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The result part relies on the container's own toString, and prints null when no result
        // was bound.
        return "CasinoPostStartPlayResponse{id=" + id + ", cost=" + cost + ", profit=" + profit + ", result=" + result + "}";
    }
}
