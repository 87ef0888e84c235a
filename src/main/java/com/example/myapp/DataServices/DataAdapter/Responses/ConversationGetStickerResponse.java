package com.example.myapp.DataServices.DataAdapter.Responses;

import java.util.ArrayList;

/**
 * The sticker groups the user can use in chats. The server sends a JSON array.
 */
public class ConversationGetStickerResponse extends ArrayList<StickerGroupGetGsonResponse> {
}
