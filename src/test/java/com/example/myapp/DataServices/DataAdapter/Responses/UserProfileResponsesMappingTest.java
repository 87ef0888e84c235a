/*
 * Parses server JSON into UserProfile, UserProfileListResponse and ConversationMessagesResponse
 * and checks the fields, including numeric codes turned into identifier enums. PROFILE is used
 * both as a single profile and as the only element of a list, so a change to it affects two tests.
 * The conversation test also checks that markAllMessagesAsReadByMe changes the parsed messages
 * themselves.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/**
 * Profiles, profile lists and a conversation's messages as the server sends them map into the
 * app's classes with their values intact.
 */
public class UserProfileResponsesMappingTest {
    /**
     * The asserts expect gender 1, body 2 and search_gender 2 to become FEMALE, Athletic and MALE;
     * the second gallery entry carries hidden true while the first has no hidden key.
     */
    private static final String PROFILE = "{\"slug\":\"anna-1\",\"username\":\"anna\",\"gender\":1,\"city\":\"Berlin\","
            + "\"avatar\":{\"id\":7,\"url\":\"http://127.0.0.1/a.jpg\",\"avatar\":true},"
            + "\"gallery\":[{\"id\":7,\"url\":\"http://127.0.0.1/a.jpg\",\"avatar\":true},{\"id\":8,\"url\":\"http://127.0.0.1/b.jpg\",\"hidden\":true}],"
            + "\"properties\":{\"body\":2,\"size\":170,\"marketing_permission\":1},"
            + "\"settings\":{\"search_gender\":2,\"search_age_from\":25,\"search_age_to\":40}}";

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void profileMaps() throws Exception {
        UserProfile profile = mapper.readValue(PROFILE, UserProfile.class);
        assertEquals("anna-1", profile.getSlug());
        assertEquals("anna", profile.getUsername());
        assertEquals(GenderIdentifier.FEMALE, profile.getGenderIdentifier());
        // The avatar object's id 7 comes back from getImageId, so the image's "id" key maps to the
        // image id.
        assertEquals(7, profile.getAvatarImage().getImageId());
        assertEquals(2, profile.getGallery().length);
        assertTrue(profile.getGallery()[1].isHidden());
        assertEquals(BodyIdentifier.Athletic, profile.getProperties().getBodyIdentifier());
        assertEquals(170, profile.getProperties().getSize());
        // hasMarketingPermission is compared with the number 1 as sent, not with a boolean.
        assertEquals(1, profile.getProperties().hasMarketingPermission());
        assertEquals(SearchGenderIdentifier.MALE, profile.getSettings().getSearchGenderIdentifier());
        // The keys search_age_from and search_age_to (25 and 40) come back through getAge_from and
        // getAge_to.
        assertEquals(25, profile.getSettings().getAge_from());
        assertEquals(40, profile.getSettings().getAge_to());
    }

    @Test
    public void profileListMaps() throws Exception {
        // The list holds PROFILE once while total is 12, so getTotal must return the server's
        // count and not the list length of 1.
        UserProfileListResponse response = mapper.readValue("{\"total\":12,\"list\":[" + PROFILE + "]}", UserProfileListResponse.class);
        assertEquals(12, response.getTotal());
        assertEquals(1, response.getList().length);
        assertEquals("anna-1", response.getList()[0].getSlug());
    }

    @Test
    public void conversationMessagesMap() throws Exception {
        // The messages arrive with id 2 before id 1, and getMessagesList keeps that order, so
        // index 0 is the message with id 2.
        String json = "{\"id\":33,\"message_length\":500,\"message_price\":2,\"lastdate\":1700000000,"
                + "\"profile\":{\"slug\":\"anna-1\",\"username\":\"anna\",\"avatar\":{\"id\":7,\"url\":\"http://127.0.0.1/a.jpg\"}},"
                + "\"messages\":[{\"id\":2,\"conversation_id\":33,\"type\":0,\"master\":false,\"read\":false,\"content\":{\"text\":\"hi\"}},"
                + "{\"id\":1,\"conversation_id\":33,\"type\":0,\"master\":true,\"read\":true,\"content\":{\"text\":\"hello\"}}]}";
        ConversationMessagesResponse response = mapper.readValue(json, ConversationMessagesResponse.class);
        assertEquals(33, response.getId());
        assertEquals(500, response.getMessage_length());
        assertEquals(2, response.getMessage_price());
        // lastdate is read as a long: 1700000000 is compared with a long literal.
        assertEquals(1700000000L, response.getLastdate());
        // The "profile" key comes back through getSlaveProfile, and its "avatar" through getImage.
        assertEquals("anna-1", response.getSlaveProfile().getSlug());
        assertEquals("http://127.0.0.1/a.jpg", response.getSlaveProfile().getImage().getUrl());
        assertEquals(2, response.getMessagesList().size());
        MessageStructure newest = response.getMessagesList().get(0);
        assertEquals(2, newest.getMessageId());
        // getType returns the raw number 0, which fromInt turns into CHAT_MESSAGE_WITHOUT_STICKER.
        assertEquals(ChatMessageTypeIdentifier.CHAT_MESSAGE_WITHOUT_STICKER, ChatMessageTypeIdentifier.fromInt(newest.getType()));
        assertEquals("hi", newest.getMessageContent().getText());
        assertFalse(newest.isRead());
        // The call returns true while one message is unread. Afterwards the same object taken from
        // the list reports isRead, so the call changes the held messages in place.
        assertTrue(response.markAllMessagesAsReadByMe());
        assertTrue(newest.isRead());
    }
}
