/*
 * Jackson maps the casino status reply onto five fields through annotated accessor pairs. Their
 * names keep the JSON's snake_case (getMax_win, isFree_game), so key and Java name match one to
 * one.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The casino's state: cost of a game, the highest win, the labels of the wheel and whether the next game is free.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CasinoGetStatusResponse extends ResponseBase {
    /**
     * The int fields are primitives, so a missing key reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private int id;
    private int price;
    private int max_win;
    /**
     * Labels stay plain ints in the order the server sends them; a missing key leaves the array
     * null, and toString shows it through Arrays.toString.
     */
    private int[] labels;
    /**
     * A missing free_game key leaves false, the same as an explicit false.
     */
    private boolean free_game;

    @JsonProperty("id")
    public int getId() {
        return id;
    }
    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    @JsonProperty("price")
    public int getPrice() {
        return price;
    }
    @JsonProperty("price")
    public void setPrice(int price) {
        this.price = price;
    }

    @JsonProperty("max_win")
    public int getMax_win() {
        return max_win;
    }
    @JsonProperty("max_win")
    public void setMax_win(int max_win) {
        this.max_win = max_win;
    }

    @JsonProperty("labels")
    public int[] getLabels() {
        return labels;
    }
    @JsonProperty("labels")
    public void setLabels(int[] labels) {
        this.labels = labels;
    }

    @JsonProperty("free_game")
    public boolean isFree_game() {
        return free_game;
    }
    @JsonProperty("free_game")
    public void setFree_game(boolean free_game) {
        this.free_game = free_game;
    }

    @Override
    public String toString() {
        return "CasinoGetStatusResponse{id=" + id + ", price=" + price + ", max_win=" + max_win + ", labels=" + java.util.Arrays.toString(labels) + ", free_game=" + free_game + "}";
    }
}
