/*
 * Holds the two results of a call that confirms a casino play and creates a daily credit, each
 * arriving under its own key in the combined JSON. Jackson passes each sub-tree to its annotated
 * setter. The setter stores the tree and its "status" value, then maps "data" into a typed
 * response only when the status is 200. The getters expose each typed response and its status
 * code. A response is null unless its path succeeded, and a status is 0 when its key was absent.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import app.util.Logger2;

// Holds the results of a chain request: every element of the result is mapped and stored individually,
// and this response provides getters to access those results.
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse extends ResponseBase {
    // region CONSTANTS
    public static final String TAG = "PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse";

    public static final String POST_CASINO_PLAY_CONFIRMATION_RESPONSE_KEY = "casino_play_confirmation";
    public static final String CREATE_DAILY_CREDIT_RESPONSE_KEY = "daily_credit";
    // endregion

    // region VARIABLES
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // endregion

    // region GETTERS AND SETTERS
    private CasinoPostConfirmPlayResponse casinoPlayConfirmationResponse;
    private JsonNode casinoPlayConfirmationResponseJson;
    private int casinoPlayConfirmationResponseStatusCode;
    /**
     * Null unless the confirmation part had status 200 and its data mapped without error.
     */
    public CasinoPostConfirmPlayResponse getCasinoPlayConfirmationResponse() {
        return casinoPlayConfirmationResponse;
    }
    public int getCasinoPlayConfirmationResponseStatusCode() {
        return casinoPlayConfirmationResponseStatusCode;
    }

    private CreateDailyCreditResponse createDailyCreditResponse;
    /**
     * Raw daily-credit sub-tree, set in setCreateDailyCreditResponseJson together with the status
     * code below.
     */
    private JsonNode createDailyCreditsResponseJson;
    private int createDailyCreditResponseStatusCode;
    public CreateDailyCreditResponse getCreateDailyCreditResponse() {
        return createDailyCreditResponse;
    }
    public int getCreateDailyCreditResponseStatusCode() {
        return createDailyCreditResponseStatusCode;
    }
    // endregion

    // region METHODS
    @JsonProperty(POST_CASINO_PLAY_CONFIRMATION_RESPONSE_KEY)
    public void setCasinoPlayConfirmationResponseJson(JsonNode casinoPlayConfirmationResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "setCasinoPlayConfirmationResponseJson()");
        this.casinoPlayConfirmationResponseJson = casinoPlayConfirmationResponseJson;

        // The first field named status in the sub-tree, or 0 if there is none; a confirmation
        // without any status therefore stays unmapped.
        int statusCode = casinoPlayConfirmationResponseJson.findPath("status").asInt();
        this.casinoPlayConfirmationResponseStatusCode = statusCode;

        // Only 200 maps data; the status is stored either way so a caller can inspect a failed
        // confirmation.
        if(statusCode == 200) {
            JsonNode dataJson = casinoPlayConfirmationResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    // The data sub-tree is turned back into text and parsed again, with unknown
                    // properties ignored by this mapper.
                    CasinoPostConfirmPlayResponse result = mapper.readValue(dataJson.toString(), CasinoPostConfirmPlayResponse.class);
                    casinoPlayConfirmationResponse = result;
                } catch (IOException e) {
                    // A failure is only logged; the typed response stays null while the stored
                    // status can still be 200.
                    Logger2.log(TAG, "chainRequestDebug:    " + "setCasinoPlayConfirmationResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(CREATE_DAILY_CREDIT_RESPONSE_KEY)
    public void setCreateDailyCreditResponseJson(JsonNode createDailyCreditsResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "setCreateDailyCreditResponseJson()");
        this.createDailyCreditsResponseJson = createDailyCreditsResponseJson;

        // Same status lookup as the confirmation part, so the two results succeed or fail
        // independently.
        int statusCode = createDailyCreditsResponseJson.findPath("status").asInt();
        this.createDailyCreditResponseStatusCode = statusCode;

        // A daily credit is mapped only when this part's own status is 200, regardless of the
        // confirmation's status.
        if(statusCode == 200) {
            JsonNode dataJson = createDailyCreditsResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    CreateDailyCreditResponse result = mapper.readValue(dataJson.toString(), CreateDailyCreditResponse.class);
                    createDailyCreditResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "setCreateDailyCreditResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }
    // endregion
}
