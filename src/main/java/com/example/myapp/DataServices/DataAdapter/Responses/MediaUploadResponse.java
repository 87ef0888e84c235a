/*
 * Maps the answer for one uploaded file: Jackson reads "id", "name" and "url" into fields whose
 * Java names differ from those keys. Other keys are skipped, and the status comes from the base
 * class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * One uploaded file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaUploadResponse extends ResponseBase {
    /**
     * 0 when "id" is missing, which can't be told apart from a real id of 0.
     */
    private int imageID;
    private String name;
    private String mediaUrl;

    @JsonProperty("id")
    public int getImageID() {
        return imageID;
    }
    @JsonProperty("id")
    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("url")
    public String getMediaUrl() {
        return mediaUrl;
    }
    @JsonProperty("url")
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    @Override
    public String toString() {
        return "MediaUploadResponse{imageID=" + imageID + ", name=" + name + ", mediaUrl=" + mediaUrl + "}";
    }
}
