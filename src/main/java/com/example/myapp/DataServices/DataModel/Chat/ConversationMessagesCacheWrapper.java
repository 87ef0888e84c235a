/*
 * Keeps a process-wide cache of conversation message responses, keyed by the chat partner's slug,
 * plus a second index from positive conversation ids to those slugs. Both maps are static, so
 * every instance of the wrapper shares one cache. Incoming server responses are merged into cached
 * entries field by field, and single new or pending messages are appended to an already cached
 * conversation. Methods that touch both maps lock the id index first and the response map second.
 * The slug lookup and the slug removal lock only the response map.
 */
package com.example.myapp.DataServices.DataModel.Chat;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;

import java.util.HashMap;

import app.util.Logger2;

public class ConversationMessagesCacheWrapper {

    public static final String TAG = "ConversationMessagesCacheWrapper";

    /**
     * Primary store from the slave profile's slug to its response. Entries are added only through
     * put, which rejects responses without a usable slug.
     */
    private static final HashMap<String, ConversationMessagesResponse> _cachedConversationMessagesResponses = new HashMap<>();
    /**
     * Secondary index from conversation id to slug; it holds only ids greater than zero. It is not
     * cleaned when a slug entry is removed, so lookups through it must re-check the primary map.
     */
    private static final SparseArray<String> cachedConversationSlugs = new SparseArray<>();

    /**
     * Stores or overwrites the entry under its profile slug. It is skipped when the response,
     * profile or slug is missing, when the slug is empty, or when the username starts with "#".
     * Callers already hold both locks; re-entering them here is allowed because Java monitors are
     * reentrant.
     */
    private void put(ConversationMessagesResponse conversationMessagesResponse) {
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                if (conversationMessagesResponse != null &&
                        conversationMessagesResponse.getSlaveProfile() != null &&
                        conversationMessagesResponse.getSlaveProfile().getSlug() != null &&
                        !conversationMessagesResponse.getSlaveProfile().getSlug().isEmpty() &&
                        !conversationMessagesResponse.getSlaveProfile().getUsername().startsWith("#")) {
                    _cachedConversationMessagesResponses.put(conversationMessagesResponse.getSlaveProfile().getSlug(), conversationMessagesResponse);
                    if (conversationMessagesResponse.getId() > 0) {
                        cachedConversationSlugs.put(conversationMessagesResponse.getId(), conversationMessagesResponse.getSlaveProfile().getSlug());
                    }
                }
            }
        }
    }

    public String addNewMessageToCacheAndReturnSlugIfConversationExists(
            @NonNull MessageStructure messageStructure,
            @Nullable String modelAddedAt,
            @Nullable String slug) {
        ConversationMessagesResponse conversationMessagesResponse;
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                // A non-empty slug takes priority; only without one is the message's conversation
                // id resolved through the id index.
                if (slug != null && !slug.isEmpty()) {
                    conversationMessagesResponse = getConversationMessagesResponseBySlug(slug);
                } else {
                    conversationMessagesResponse = getConversationMessagesResponseByConversationId(messageStructure.getConversationId());
                }
                // A message whose type ChatMessageTypeIdentifier.fromInt cannot map (returns null)
                // is not added, and null is returned as if the conversation were not cached.
                if (conversationMessagesResponse != null &&
                        ChatMessageTypeIdentifier.fromInt(messageStructure.getType()) != null) {
                    conversationMessagesResponse.addMessageToList(messageStructure, true, modelAddedAt);
                    // Re-putting refreshes the id index in case the entry's id has become positive
                    // since it was first stored.
                    put(conversationMessagesResponse);
                    // Returns the slug from the cached profile, which is the key the entry is
                    // stored under, not necessarily the slug argument.
                    return conversationMessagesResponse.getSlaveProfile().getSlug();

                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Returns true only when the slug is already cached and the message type is known. The message
     * is appended with a null added-at value.
     */
    public boolean addPendingDispatchMessageToCacheIfConversationExistsAndReturnConversationId(String slug, MessageStructure messageStructure) {
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                ConversationMessagesResponse conversationMessagesResponse = getConversationMessagesResponseBySlug(slug);
                if (conversationMessagesResponse != null &&
                        ChatMessageTypeIdentifier.fromInt(messageStructure.getType()) != null) {
                    conversationMessagesResponse.addMessageToList(messageStructure, true, null);
                    put(conversationMessagesResponse);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Merges a server response into the cache and returns whether anything in the cache changed. A
     * response whose profile or slug is missing or empty is rejected with false before any lookup.
     */
    public boolean cacheConversationMessagesResponseAndReportSuccess(ConversationMessagesResponse conversationMessagesResponse) {
        boolean updated = false;
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                UserProfileObjectForMessageResponse slaveProfile = conversationMessagesResponse.getSlaveProfile();
                if (slaveProfile == null ||
                        conversationMessagesResponse.getSlaveProfile().getSlug() == null ||
                        conversationMessagesResponse.getSlaveProfile().getSlug().isEmpty()) {
                    // Invalid conversation messages response; return false
                    return false;
                }
                ConversationMessagesResponse localCachedConversationMessagesResponse = _cachedConversationMessagesResponses.get(conversationMessagesResponse.getSlaveProfile().getSlug());
                if (localCachedConversationMessagesResponse != null) {
                    // When the server's copy is no longer pending dispatch but the cached one
                    // still is, the cached entry takes over the server's id. This change alone
                    // does not set updated.
                    if (!conversationMessagesResponse.getIsPendingDispatchConversation() &&
                            localCachedConversationMessagesResponse.getIsPendingDispatchConversation()) {
                        localCachedConversationMessagesResponse.setIsPendingDispatchConversation(false);
                        localCachedConversationMessagesResponse.setId(conversationMessagesResponse.getId());
                    }
                    if (localCachedConversationMessagesResponse.getMessage_length() != conversationMessagesResponse.getMessage_length()) {
                        Logger2.log(
                                TAG,
                                "chatMessagesCachingDebug:     ConversationMessagesCacheWrapper - cacheConversationMessagesResponseAndReportSuccess() - messageLength changed from " +
                                        localCachedConversationMessagesResponse.getMessage_length() +
                                        " to " +
                                        conversationMessagesResponse.getMessage_length()
                        );
                        localCachedConversationMessagesResponse.setMessage_length(conversationMessagesResponse.getMessage_length());
                        updated = true;
                    }
                    if (localCachedConversationMessagesResponse.getMessage_price() != conversationMessagesResponse.getMessage_price()) {
                        Logger2.log(
                                TAG,
                                "chatMessagesCachingDebug:     ConversationMessagesCacheWrapper - cacheConversationMessagesResponseAndReportSuccess() - messagePrice changed from " +
                                        localCachedConversationMessagesResponse.getMessage_price() +
                                        " to " +
                                        conversationMessagesResponse.getMessage_price()
                        );
                        localCachedConversationMessagesResponse.setMessage_price(conversationMessagesResponse.getMessage_price());
                        updated = true;
                    }
                    // The cached last date is replaced only when the incoming one is smaller. For
                    // example, cached 200 and incoming 150 gives 150 and updated true, while
                    // incoming 250 leaves 200 untouched.
                    if (conversationMessagesResponse.getLastdate() < localCachedConversationMessagesResponse.getLastdate()) {
                        Logger2.log(
                                TAG,
                                "chatMessagesCachingDebug:     ConversationMessagesCacheWrapper - cacheConversationMessagesResponseAndReportSuccess() - lastDate changed from " +
                                        localCachedConversationMessagesResponse.getLastdate() +
                                        " to " +
                                        conversationMessagesResponse.getLastdate()
                        );
                        localCachedConversationMessagesResponse.setLastdate(conversationMessagesResponse.getLastdate());
                        updated = true;
                    }
                    // The cached entry was found under the incoming slug, so this compares that
                    // key with the slug inside the cached profile. On a mismatch the whole
                    // incoming profile replaces it.
                    if (!conversationMessagesResponse.getSlaveProfile().getSlug().equals(localCachedConversationMessagesResponse.getSlaveProfile().getSlug())) {
                        Logger2.log(
                                TAG,
                                "chatMessagesCachingDebug:     ConversationMessagesCacheWrapper - cacheConversationMessagesResponseAndReportSuccess() - slaveProfile changed from " +
                                        localCachedConversationMessagesResponse.getSlaveProfile().getSlug() +
                                        " to " +
                                        conversationMessagesResponse.getSlaveProfile().getSlug()
                        );
                        localCachedConversationMessagesResponse.setSlaveProfile(conversationMessagesResponse.getSlaveProfile());
                        updated = true;
                    }
                    if (conversationMessagesResponse.getMessagesList() != null &&
                            conversationMessagesResponse.getMessagesList().size() > 0) {
                        // The merge call comes first in the expression so it runs even when an
                        // earlier field already set updated. Otherwise short-circuit evaluation
                        // would skip the new messages.
                        updated = localCachedConversationMessagesResponse.addMessagesToListAndReportChanges(conversationMessagesResponse.getMessagesList()) || updated;
                    }
                    if (updated) {
                        // Writing back only on change keeps unchanged merges from touching the
                        // maps. The write still goes through put's filters.
                        put(localCachedConversationMessagesResponse);
                    }
                } else {
                    // Filter out messages of unknown type, and then store
                    if (conversationMessagesResponse.getMessagesList() != null) {
                        // Only the messages whose type maps to a known ChatMessageTypeIdentifier
                        // are kept before a new conversation is first stored.
                        conversationMessagesResponse.getMessagesList().removeIf(messageStructure -> ChatMessageTypeIdentifier.fromInt(messageStructure.getType()) == null);
                    }
                    put(conversationMessagesResponse);
                    // Any new response with a valid slug reports true, even though put may still
                    // decline it because of the username check.
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Empties both maps under both locks, so no reader sees one map cleared and the other not.
     */
    public void clear() {
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                cachedConversationSlugs.clear();
                _cachedConversationMessagesResponses.clear();
            }
        }
    }

    /**
     * Resolves an id to a slug through the index, then to the response. An id of zero or less, an
     * unknown id, or a slug no longer in the primary map gives null.
     */
    public ConversationMessagesResponse getConversationMessagesResponseByConversationId(
            int conversationId) {
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                // Ids of zero or less are never indexed by put, so they are not looked up.
                if (conversationId > 0) {
                    String slug = cachedConversationSlugs.get(conversationId);
                    if (slug != null && !slug.isEmpty() &&
                            _cachedConversationMessagesResponses.containsKey(slug)) {
                        return _cachedConversationMessagesResponses.get(slug);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Returns null for a null, empty or unknown slug. It needs only the response map's lock
     * because it never reads the id index.
     */
    public ConversationMessagesResponse getConversationMessagesResponseBySlug(
            String slug) {
        synchronized (_cachedConversationMessagesResponses) {
            if (slug != null && !slug.isEmpty() &&
                    _cachedConversationMessagesResponses.containsKey(slug)) {
                return _cachedConversationMessagesResponses.get(slug);
            }
            return null;
        }
    }

    /**
     * Deletes only the slug entry and reports whether one existed. Any id still mapped to this
     * slug will then resolve to null in getConversationMessagesResponseByConversationId.
     */
    public boolean removeFromCachedConversationMessagesResponses(String slug) {
        synchronized (_cachedConversationMessagesResponses) {
            if (slug != null && !slug.isEmpty() &&
                    _cachedConversationMessagesResponses.containsKey(slug)) {
                _cachedConversationMessagesResponses.remove(slug);
                return true;
            }
            return false;
        }
    }

    /**
     * Looks the conversation up by its pending-dispatch slug and re-puts it. That stores it under
     * its profile's current slug and, if its id is positive, indexes that id. Returns whether the
     * pending slug was cached.
     */
    public boolean removePendingDispatchMessageFromCacheIfConversationExistsAndReturnConversationId(String pendingDispatchConversationSlug, String slug) {
        synchronized (cachedConversationSlugs) {
            synchronized (_cachedConversationMessagesResponses) {
                ConversationMessagesResponse conversationMessagesResponse = getConversationMessagesResponseBySlug(pendingDispatchConversationSlug);
                if (conversationMessagesResponse != null) {
                    put(conversationMessagesResponse);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
