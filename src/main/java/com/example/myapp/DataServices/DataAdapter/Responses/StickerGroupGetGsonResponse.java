/*
 * Maps a sticker group: Jackson reads the name, two images, a credit price, an owned flag, the
 * sticker array and a characters count from keys spelled like the fields. Each element of
 * "stickers" is built as a StickerGetGsonResponse. It carries no status and ignores unknown keys.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A sticker group: its name, images, price, whether the user owns it, and its stickers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerGroupGetGsonResponse implements Serializable {
    private String name;
    /**
     * "image_on" and "image_off" are separate keys, so either may be null on its own.
     */
    private String image_on;
    private String image_off;
    /**
     * 0 when "credits" is absent, which reads the same as a price of zero.
     */
    private int credits;
    /**
     * Bound to "is_owned" through the annotations on isIs_owned and setIs_owned. False when the
     * key is absent, so such a group reads as not owned.
     */
    private boolean is_owned;
    /**
     * Null, not empty, when "stickers" is missing, so code iterating it must check for null first.
     * toString prints such a value as "null" via Arrays.toString.
     */
    private StickerGetGsonResponse[] stickers;
    private int characters;

    @JsonProperty("name")
    public String getName() {
        return name;
    }
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("image_on")
    public String getImage_on() {
        return image_on;
    }
    @JsonProperty("image_on")
    public void setImage_on(String image_on) {
        this.image_on = image_on;
    }

    @JsonProperty("image_off")
    public String getImage_off() {
        return image_off;
    }
    @JsonProperty("image_off")
    public void setImage_off(String image_off) {
        this.image_off = image_off;
    }

    @JsonProperty("credits")
    public int getCredits() {
        return credits;
    }
    @JsonProperty("credits")
    public void setCredits(int credits) {
        this.credits = credits;
    }

    @JsonProperty("is_owned")
    public boolean isIs_owned() {
        return is_owned;
    }
    @JsonProperty("is_owned")
    public void setIs_owned(boolean is_owned) {
        this.is_owned = is_owned;
    }

    @JsonProperty("stickers")
    public StickerGetGsonResponse[] getStickers() {
        return stickers;
    }
    @JsonProperty("stickers")
    public void setStickers(StickerGetGsonResponse[] stickers) {
        this.stickers = stickers;
    }

    @JsonProperty("characters")
    public int getCharacters() {
        return characters;
    }
    @JsonProperty("characters")
    public void setCharacters(int characters) {
        this.characters = characters;
    }

    @Override
    public String toString() {
        return "StickerGroupGetGsonResponse{name=" + name + ", image_on=" + image_on + ", image_off=" + image_off + ", credits=" + credits + ", is_owned=" + is_owned + ", stickers=" + java.util.Arrays.toString(stickers) + ", characters=" + characters + "}";
    }
}
