/*
 * Maps the answer that prepares an upload onto the full address the file is posted to, read from
 * "media_upload_url". Other keys are ignored, and the status comes from the base class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The full address the media upload posts to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrepareMediaUploadResponse extends ResponseBase {
    /**
     * Null when "media_upload_url" is absent.
     */
    private String mediaUploadUrl;

    @JsonProperty("media_upload_url")
    public String getMediaUploadUrl() {
        return mediaUploadUrl;
    }
    @JsonProperty("media_upload_url")
    public void setMediaUploadUrl(String mediaUploadUrl) {
        this.mediaUploadUrl = mediaUploadUrl;
    }

    @Override
    public String toString() {
        return "PrepareMediaUploadResponse{mediaUploadUrl=" + mediaUploadUrl + "}";
    }
}
