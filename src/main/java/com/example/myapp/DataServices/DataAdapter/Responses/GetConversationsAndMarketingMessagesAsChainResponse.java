/*
 * Splits one chained server answer into two results. Jackson hands the JSON under "conversations"
 * and "marketing_messages" to the two annotated setters as raw trees. Each setter records the
 * status found in its tree. Only when that status is 200 and a "data" node exists does it map that
 * node into a ConversationsResponse or a MarketingMessageContent array. The two parts are
 * independent, so one can be filled while the other stays null, and each result should be read
 * together with its own status code.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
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
public class GetConversationsAndMarketingMessagesAsChainResponse extends ResponseBase {
    // region CONSTANTS
    public static final String TAG = "GetConversationsAndMarketingMessagesAsChainResponse";

    /**
     * The setters are bound to these keys, so they must equal the keys of the two parts in the
     * chained JSON. If a key differs, that part is silently ignored.
     */
    public static final String GET_CONVERSATIONS_RESPONSE_KEY = "conversations";
    public static final String GET_MARKETING_MESSAGES_RESPONSE_KEY = "marketing_messages";
    // endregion

    // region VARIABLES
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // endregion

    // region GETTERS AND SETTERS
    private ConversationsResponse conversationsResponse;
    /**
     * 0 until the conversations setter runs. It stays 0 if the key never appears or if its tree
     * holds no "status".
     */
    private int conversationsResponseStatusCode;
    /**
     * Null unless the element's status was 200 and its "data" mapped without error.
     */
    public ConversationsResponse getConversationsResponse() {
        return conversationsResponse;
    }
    public int getConversationsResponseStatusCode() {
        return conversationsResponseStatusCode;
    }

    private MarketingMessageContent[] marketingMessagesArray;
    private int marketingMessagesListResponseStatusCode;
    public MarketingMessageContent[] getMarketingMessagesArray() {
        return marketingMessagesArray;
    }
    public int getMarketingMessagesListResponseStatusCode() {
        return marketingMessagesListResponseStatusCode;
    }
    // endregion

    // region METHODS
    @JsonProperty(GET_CONVERSATIONS_RESPONSE_KEY)
    public void setConversationsResponseJson(JsonNode conversationsResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetConversationsAndMarketingMessagesAsChainResponse - setConversationsResponseJson()");

        // findPath searches depth-first and returns the first "status" field anywhere in the tree,
        // or a missing node if there is none, which asInt turns into 0.
        int statusCode = conversationsResponseJson.findPath("status").asInt();
        // Stored before the check, so a failed part still reports its code: a part with status 404
        // leaves 404 here and a null result.
        this.conversationsResponseStatusCode = statusCode;

        if(statusCode == 200) {
            JsonNode dataJson = conversationsResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    // The data node is written back to JSON text and parsed again as the target
                    // class. On failure the exception is only logged, and the field keeps its
                    // earlier value, which is null on a fresh object.
                    conversationsResponse = mapper.readValue(dataJson.toString(), ConversationsResponse.class);
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetConversationsAndMarketingMessagesAsChainResponse - setConversationsResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @JsonProperty(GET_MARKETING_MESSAGES_RESPONSE_KEY)
    public void setMarketingMessagesResponseJson(JsonNode marketingMessagesResponseJson) {
        Logger2.log(TAG, "chainRequestDebug:    " + "- GetConversationsAndMarketingMessagesAsChainResponse - setMarketingMessagesResponseJson()");

        int statusCode = marketingMessagesResponseJson.findPath("status").asInt();
        this.marketingMessagesListResponseStatusCode = statusCode;

        if(statusCode == 200) {
            JsonNode dataJson = marketingMessagesResponseJson.findPath("data");
            if(!dataJson.isMissingNode()) {
                try {
                    // Same path as the conversations part, but "data" must be a JSON array here.
                    // An object or other value throws, is logged, and leaves the array null.
                    marketingMessagesArray = mapper.readValue(dataJson.toString(), MarketingMessageContent[].class);
                } catch (IOException e) {
                    Logger2.log(TAG, "chainRequestDebug:    " + "- GetConversationsAndMarketingMessagesAsChainResponse - setMarketingMessagesResponseJson() - mapping exception: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "GetConversationsAndMarketingMessagesAsChainResponse{conversationsStatus=" + conversationsResponseStatusCode + ", marketingMessagesStatus=" + marketingMessagesListResponseStatusCode + "}";
    }
    // endregion
}
