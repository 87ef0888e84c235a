/*
 * Maps a plain outcome answer: Jackson fills a success flag, a result code and a message from
 * "success", "result_code" and "message", next to the status inherited from the base class. Any
 * other keys are skipped.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * An answer that only says whether the call worked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericResponse extends ResponseBase {
    /**
     * False when "success" is absent, so a missing flag reads as failure.
     */
    private boolean success;
    /**
     * Kept as text and bound to the JSON key "result_code" through the annotations; null when
     * absent.
     */
    private String resultCode;
    private String message;

    @JsonProperty("success")
    public boolean isSuccess() {
        return success;
    }
    @JsonProperty("success")
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @JsonProperty("result_code")
    public String getResultCode() {
        return resultCode;
    }
    @JsonProperty("result_code")
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }
    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "GenericResponse{success=" + success + ", resultCode=" + resultCode + ", message=" + message + "}";
    }
}
