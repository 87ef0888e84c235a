package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;


/**
 * A confirmed game and the credits it paid out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CasinoPostConfirmPlayResponse extends CasinoPostStartPlayResponse {
    // id and profit come from the start response it confirms; DataService keeps both in one field.

    @Override
    public String toString() {
        return "CasinoPostConfirmPlayResponse{id=" + getId() + ", profit=" + getProfit() + "}";
    }
}
