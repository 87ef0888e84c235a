/*
 * Request body for sending a plain text message into a conversation identified by a slug. The
 * message field goes out under the JSON key "text", not "message", and equals and hashCode cover
 * both fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ConversationSendMessageRequestDto {
    private String message;
    private String slug;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConversationSendMessageRequestDto that = (ConversationSendMessageRequestDto) o;

        // Both fields are compared null-safely with Objects.equals.
        return !Objects.equals(slug, that.slug) || !Objects.equals(message, that.message) ? false : true;
    }

    /**
     * The JSON key is "text" even though the field and accessors are named message; the getter and
     * the setter both use it.
     */
    @JsonProperty("text")
    public String getMessage() {
        return message;
    }

    public String getSlug() {
        return slug;
    }


    @Override
    public int hashCode() {
        return Objects.hash(slug, message);
    }

    @JsonProperty("text")
    public void setMessage(String message) {
        this.message = message;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
