/*
 * Maps one page of a user list: "list" becomes a UserProfile array and "total" the size of the
 * whole list, next to the status inherited from the base class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A page of a user list and the size of the whole list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileListResponse extends ResponseBase implements Serializable {
    /**
     * Null, not empty, when "list" is absent.
     */
    private UserProfile[] list;
    /**
     * Counts the whole list, not this page, so it can exceed list.length: a page of 20 with total
     * 57 leaves 37 profiles outside this page.
     */
    private int total;

    @JsonProperty("list")
    public UserProfile[] getList() {
        return list;
    }
    @JsonProperty("list")
    public void setList(UserProfile[] list) {
        this.list = list;
    }

    @JsonProperty("total")
    public int getTotal() {
        return total;
    }
    @JsonProperty("total")
    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "UserProfileListResponse{list=" + java.util.Arrays.toString(list) + ", total=" + total + "}";
    }
}
