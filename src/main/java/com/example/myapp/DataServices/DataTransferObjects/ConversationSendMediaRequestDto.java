/*
 * Request body for sending media into a conversation, holding a media URL, an optional text and a
 * conversation slug. Jackson writes the URL as "media_url" and the text as "text". Equality and
 * hashing cover all three fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ConversationSendMediaRequestDto {
    private String mediaUrl;
    private String slug;
    private String text;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConversationSendMediaRequestDto that = (ConversationSendMediaRequestDto) o;

        // Each of the three fields is compared null-safely, so two requests with all fields null
        // are equal.
        return !Objects.equals(slug, that.slug) || !Objects.equals(text, that.text) || !Objects.equals(mediaUrl, that.mediaUrl) ? false : true;
    }

    @JsonProperty("media_url")
    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSlug() {
        return slug;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash(slug, text, mediaUrl);
    }

    @JsonProperty("media_url")
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("text")
    public void setText(String text) {
        this.text = text;
    }
}
