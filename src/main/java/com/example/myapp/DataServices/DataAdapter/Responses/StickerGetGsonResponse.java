/*
 * Maps one sticker onto its name and its two images, read from "name", "image_2x" and "image_4x".
 * The Java names keep the JSON spelling. Other keys are ignored and no status is carried.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One sticker of a sticker group: the code sent in a message and its images at two sizes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerGetGsonResponse implements Serializable {
    /**
     * Null when "name" is absent, as are the image fields when their keys are absent.
     */
    private String name;
    /**
     * The 2x and 4x images come from independent keys, so either can be null while the other is
     * set.
     */
    private String image_2x;
    private String image_4x;

    @JsonProperty("name")
    public String getName() {
        return name;
    }
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("image_2x")
    public String getImage_2x() {
        return image_2x;
    }
    @JsonProperty("image_2x")
    public void setImage_2x(String image_2x) {
        this.image_2x = image_2x;
    }

    @JsonProperty("image_4x")
    public String getImage_4x() {
        return image_4x;
    }
    @JsonProperty("image_4x")
    public void setImage_4x(String image_4x) {
        this.image_4x = image_4x;
    }

    @Override
    public String toString() {
        return "StickerGetGsonResponse{name=" + name + ", image_2x=" + image_2x + ", image_4x=" + image_4x + "}";
    }
}
