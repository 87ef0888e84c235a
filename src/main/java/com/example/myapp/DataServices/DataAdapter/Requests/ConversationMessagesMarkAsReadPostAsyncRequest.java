package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Marks the conversation with this slug as read and, on success, sends one analytics event per
 * message that was unread. It returns null on success and throws on any other outcome.
 */
public class ConversationMessagesMarkAsReadPostAsyncRequest extends AsyncRequest<EmptyResponse>
{
    private static final String TAG = "ConversationMessagesMarkAsReadPostAsyncRequest";

    private final String slug;
    /**
     * The two unread counts are not sent to the server; they only set how many analytics events
     * are tracked. Zero or a negative count tracks none.
     */
    private final int unreadCount;

    private final int unreadHelpCount;

    public ConversationMessagesMarkAsReadPostAsyncRequest(final String slug, int unreadCount, int unreadHelpCount, final ResponseCallback<EmptyResponse> callback)
    {
        super(callback);
        this.slug = slug;
        this.unreadCount = unreadCount;
        this.unreadHelpCount = unreadHelpCount;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception
    {
        try
        {
            final ApiClient.ApiResponse response = ApiClient.getInstance().markConversationMessagesAsRead(slug);
            // Success is the 204 (No Content) the server answers: a 204 carries no body to check.
            if (response.statusCode == 204)
            {
                Logger2.debug(TAG, "Finished executeRequest with result => " + response.statusCode);
                Logger2.debug("NEWEVENTTEST", "message unread count: " + unreadCount);
                // Counts come from the caller at construction time. For example, unreadCount 3
                // with unreadHelpCount 1 tracks three message-read events and one help-chat event.
                for (int i = 0; i < unreadCount; i++)
                {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_MESSAGE_READ");
                }
                for (int i = 0; i < unreadHelpCount; i++)
                {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_HELPCHAT_MESSAGE_READ");
                }
                return null;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);
                switch (response.statusCode)
                {
                    case 400:
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 403:
                        throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "marking messages as read not possible (maybe block)");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // All failures, including the ones thrown above, are logged and then rethrown
            // unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
