package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The callers only look at whether it came; its content is not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuyStickerGroupResponse extends ResponseBase {

    @Override
    public String toString() {
        return "BuyStickerGroupResponse{}";
    }
}
