/*
 * Collects the answers of several requests that arrive together in one JSON object, with one
 * sub-object per key listed below. Jackson calls each annotated setter with the raw sub-tree for
 * its key. The setter keeps that tree and records the value found under "status". Only when that
 * value is 200 does it map the "data" sub-tree into its typed response, using the class's own
 * lenient ObjectMapper. Callers read each typed response and its status code through the paired
 * getters. A key absent from the JSON leaves its response null and its status 0, and each setter
 * touches only its own fields, so their call order does not matter.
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
public class GetInitialAppDataAsChainResponse extends ResponseBase {
    // region CONSTANTS
    public static final String TAG = "GetInitialAppDataAsChainResponse";

    public static final String GET_BLOCKED_PROFILES_LIST_RESPONSE_KEY = "blocked_profiles_list";
    public static final String GET_STICKER_GROUPS_RESPONSE_KEY = "sticker_groups";
    public static final String GET_COUNTER_CREDIT_BALANCE_RESPONSE_KEY = "counter_credit_balance";
    public static final String GET_PROFILE_SETTINGS_RESPONSE_KEY = "profile_settings";
    public static final String GET_COUNTER_LIKE_NEW_RESPONSE_KEY = "counter_like_new";
    public static final String GET_COUNTER_LIKE_ALL_RESPONSE_KEY = "counter_like_all";
    // endregion

    // region VARIABLES
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // endregion

    // region GETTERS AND SETTERS
    private UserProfileListResponse blockedUsersListResponse;
    /**
     * Raw sub-tree as received, kept next to the typed result; the status field stays 0 until the
     * setter runs, so 0 also means the key never appeared.
     */
    private JsonNode blockedUsersListResponseJson;
    private int blockedUsersListResponseStatusCode;
    /**
     * Null when the key was absent, the status was not 200, data was missing, or mapping failed; a
     * 200 status with a null result means mapping failed.
     */
    public UserProfileListResponse getBlockedUsersListResponse() {
        return blockedUsersListResponse;
    }
    /**
     * Holds whatever status was found, even a failure code, so a refused request can be told apart
     * from an absent key, which reads as 0.
     */
    public int getBlockedUsersListResponseStatusCode() {
        return blockedUsersListResponseStatusCode;
    }

    /**
     * Same triple as the blocked-profiles group: raw tree, typed result and status code, all
     * filled only by setCounterCreditBalanceResponseJson.
     */
    private CounterCreditBalanceResponse counterCreditBalanceResponse;
    private JsonNode counterCreditBalanceResponseJson;
    private int counterCreditBalanceResponseStatusCode;
    public CounterCreditBalanceResponse getCounterCreditBalanceResponse() {
        return counterCreditBalanceResponse;
    }
    public int getCounterCreditBalanceResponseStatusCode() {
        return counterCreditBalanceResponseStatusCode;
    }

    /**
     * All-likes and new-likes counters are kept apart, each filled only by its own setter from its
     * own key.
     */
    private CounterLikeAllResponse counterLikeAllResponse;
    private JsonNode counterLikeAllResponseJson;
    private int counterLikeAllResponseStatusCode;
    public CounterLikeAllResponse getCounterLikeAllResponse() {
        return counterLikeAllResponse;
    }
    public int getCounterLikeAllResponseStatusCode() {
        return counterLikeAllResponseStatusCode;
    }

    private CounterLikeNewResponse counterLikeNewResponse;
    private JsonNode counterLikeNewResponseJson;
    private int counterLikeNewResponseStatusCode;
    public CounterLikeNewResponse getCounterLikeNewResponse() {
        return counterLikeNewResponse;
    }
    public int getCounterLikeNewResponseStatusCode() {
        return counterLikeNewResponseStatusCode;
    }

    /**
     * Typed as SettingsResponse, whose setters clamp the age bounds while this object is mapped
     * from the data field.
     */
    private SettingsResponse settingsResponse;
    private JsonNode settingsResponseJson;
    private int settingsResponseStatusCode;
    public SettingsResponse getSettingsResponse() {
        return settingsResponse;
    }
    public int getSettingsResponseStatusCode() {
        return settingsResponseStatusCode;
    }

    private ConversationGetStickerResponse stickerGroupsResponse;
    private JsonNode stickerGroupsResponseJson;
    private int stickerGroupsResponseStatusCode;
    public ConversationGetStickerResponse getStickerGroupsResponse() {
        return stickerGroupsResponse;
    }
    public int getStickerGroupsResponseStatusCode() {
        return stickerGroupsResponseStatusCode;
    }
    // endregion


    // region METHODS
    @JsonProperty(GET_BLOCKED_PROFILES_LIST_RESPONSE_KEY)
    public void setBlockedUsersListResponseJson(JsonNode blockedUsersListResponseJson) {
        // Logged on every call, so a trace shows which parts of the combined response were
        // present.
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setBlockedUsersListResponseJson()");

        // Stored before any check, so the raw tree is kept even when the status is not 200 or
        // mapping fails.
        this.blockedUsersListResponseJson = blockedUsersListResponseJson;

        // findPath searches the sub-tree depth-first for a field named status, so a nested one can
        // be used when the top level has none; asInt yields 0 when no such field exists, which
        // then skips mapping.
        int statusCode = blockedUsersListResponseJson.findPath("status").asInt();
        // Recorded before the success test so callers can see non-200 codes even though no typed
        // result is built.
        this.blockedUsersListResponseStatusCode = statusCode;

        // Only an exact 200 counts as success; any other code, such as 201 or 0, leaves the typed
        // response null.
        if(statusCode == 200) {
            // Found by the same depth-first search as status; when no data field exists the typed
            // response stays null and nothing is logged.
            JsonNode dataJson = blockedUsersListResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    // The data sub-tree is written back to text and parsed again by the field
                    // mapper, which ignores unknown properties, so extra server fields do not fail
                    // the mapping.
                    UserProfileListResponse result = mapper.readValue(dataJson.toString(), UserProfileListResponse.class);
                    blockedUsersListResponse = result;
                } catch (IOException e) {
                    // A mapping failure is only logged: the status still reads 200 while the typed
                    // response stays null on a fresh object.
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setBlockedUsersListResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same steps as the blocked-profiles setter: store the tree, record the status, and map data
     * into CounterCreditBalanceResponse only on 200.
     */
    @JsonProperty(GET_COUNTER_CREDIT_BALANCE_RESPONSE_KEY)
    public void setCounterCreditBalanceResponseJson(JsonNode counterCreditBalanceResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterCreditBalanceResponseJson()");

        this.counterCreditBalanceResponseJson = counterCreditBalanceResponseJson;

        int statusCode = counterCreditBalanceResponseJson.findPath("status").asInt();
        this.counterCreditBalanceResponseStatusCode = statusCode;

        if(statusCode == 200) {
            JsonNode dataJson = counterCreditBalanceResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    CounterCreditBalanceResponse result = mapper.readValue(dataJson.toString(), CounterCreditBalanceResponse.class);
                    counterCreditBalanceResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterCreditBalanceResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(GET_COUNTER_LIKE_ALL_RESPONSE_KEY)
    public void setCounterLikeAllResponseJson(JsonNode counterLikeAllResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterLikeAllResponseJson()");

        this.counterLikeAllResponseJson = counterLikeAllResponseJson;

        int statusCode = counterLikeAllResponseJson.findPath("status").asInt();
        this.counterLikeAllResponseStatusCode = statusCode;

        // A sub-object like {"status": 404} is recorded with code 404 and no typed result, because
        // the data step is skipped entirely.
        if(statusCode == 200) {
            JsonNode dataJson = counterLikeAllResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    CounterLikeAllResponse result = mapper.readValue(dataJson.toString(), CounterLikeAllResponse.class);
                    counterLikeAllResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterLikeAllResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(GET_COUNTER_LIKE_NEW_RESPONSE_KEY)
    public void setCounterLikeNewResponseJson(JsonNode counterLikeNewResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterLikeNewResponseJson()");

        this.counterLikeNewResponseJson = counterLikeNewResponseJson;

        int statusCode = counterLikeNewResponseJson.findPath("status").asInt();
        this.counterLikeNewResponseStatusCode = statusCode;

        if(statusCode == 200) {
            JsonNode dataJson = counterLikeNewResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    CounterLikeNewResponse result = mapper.readValue(dataJson.toString(), CounterLikeNewResponse.class);
                    counterLikeNewResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setCounterLikeNewResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(GET_PROFILE_SETTINGS_RESPONSE_KEY)
    public void setSettingsResponseJson(JsonNode settingsResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setSettingsResponseJson()");

        this.settingsResponseJson = settingsResponseJson;

        int statusCode = settingsResponseJson.findPath("status").asInt();
        this.settingsResponseStatusCode = statusCode;

        if(statusCode == 200) {
            JsonNode dataJson = settingsResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    // Mapping goes through SettingsResponse's annotated setters, so the age bounds
                    // arrive already clamped.
                    SettingsResponse result = mapper.readValue(dataJson.toString(), SettingsResponse.class);
                    settingsResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setSettingsResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(GET_STICKER_GROUPS_RESPONSE_KEY)
    public void setStickerGroupsResponseJson(JsonNode stickerGroupsResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setStickerGroupsResponseJson()");
        
        this.stickerGroupsResponseJson = stickerGroupsResponseJson;

        int statusCode = stickerGroupsResponseJson.findPath("status").asInt();
        this.stickerGroupsResponseStatusCode = statusCode;

        // Same success test as the other setters; sticker groups are mapped only when the status
        // is exactly 200.
        if(statusCode == 200) {
            JsonNode dataJson = stickerGroupsResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    ConversationGetStickerResponse result = mapper.readValue(dataJson.toString(), ConversationGetStickerResponse.class);
                    stickerGroupsResponse = result;
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetInitialAppDataAsChainResponse - setStickerGroupsResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }
    // endregion
}
