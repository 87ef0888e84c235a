/*
 * Parses a login answer with a default Jackson ObjectMapper and compares every getter with the
 * value in the text. A default mapper rejects keys it cannot bind, so the passing parse with
 * unknown_field shows AuthenticationResponse ignores unknown keys.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/**
 * A login answer as the server sends it maps into AuthenticationResponse with its values intact.
 */
public class AuthenticationResponseMappingTest {

    @Test
    public void loginAnswerMaps() throws Exception {
        // The snake_case keys such as api_key and persist_id reach getApiKey and getPersistID, so
        // the class's JSON names, not its getter names, decide the match.
        String json = "{\"api_key\":\"k-123\",\"slug\":\"anna-1\",\"username\":\"anna\",\"persist_id\":\"p-9\","
                + "\"instagram_user_id\":\"ig-5\",\"instagram_token\":\"t-7\",\"unknown_field\":1}";
        AuthenticationResponse response = new ObjectMapper().readValue(json, AuthenticationResponse.class);
        assertEquals("k-123", response.getApiKey());
        assertEquals("anna-1", response.getSlug());
        assertEquals("anna", response.getUsername());
        assertEquals("p-9", response.getPersistID());
        assertEquals("ig-5", response.getInstagramUserId());
        assertEquals("t-7", response.getInstagramToken());
    }
}
