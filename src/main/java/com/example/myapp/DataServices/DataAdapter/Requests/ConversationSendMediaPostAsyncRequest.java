/*
 * Sends a chat message carrying a media URL and optional text to the conversation named by the
 * DTO's slug, and yields the server's MessageStructure. The constructor only stores the DTO and
 * passes the callback to AsyncRequest, and all network work happens in executeRequest through the
 * shared ApiClient singleton. A 200 with a body returns the parsed message and, except for the
 * "myapp-help" slug, records a message-sent analytics event. Any other outcome is reported to
 * ErrorReporter and thrown as an exception matching the status code.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMediaRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ConversationSendMediaPostAsyncRequest extends AsyncRequest<MessageStructure>
{
    private static final String TAG = "ConversationSendMediaPostAsyncRequest";

    /**
     * Payload read only inside executeRequest; its slug must be non-null by then because equals is
     * called on it after a successful send.
     */
    private final ConversationSendMediaRequestDto _dto;

    public ConversationSendMediaPostAsyncRequest(final ConversationSendMediaRequestDto dto, final ResponseCallback<MessageStructure> callback)
    {
        super(callback);
        _dto = dto;
    }

    @Override
    protected MessageStructure executeRequest() throws Exception
    {
        try
        {
            // The sticker argument is null here, so only slug, text and media URL are sent; the
            // sticker and text-only requests call this same ApiClient method with other argument
            // combinations.
            final ApiClient.ApiResponse response = ApiClient.getInstance().sendConversationMessage(_dto.getSlug(), _dto.getText(), null, _dto.getMediaUrl(), MessageStructure.class);
            // Both conditions must hold: a 200 with a null body takes the failure branch, and
            // since 200 has no case in the switch it reaches the default, throwing
            // "ConversationSendMediaPostAsyncRequest response is 200".
            if (response.statusCode == 200 && response.body != null)
            {
                final MessageStructure structure = (MessageStructure) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + structure.toString());
                // Exact string comparison, so only the slug "myapp-help" skips the analytics event
                // and the debug log line below it.
                if (!_dto.getSlug().equals("myapp-help")) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_MESSAGE_SENT");
                    Logger2.debug("NEWEVENTTEST", "message sent.");
                }
                return structure;
            }
            else
            {
                // Called before the switch, so every non-success response reaches ErrorReporter,
                // including codes with no case of their own.
                ErrorReporter.reportFailedResponse(response);
                // Listed statuses become HttpClientErrorException with the matching HttpStatus, so
                // a caller can tell 402 (no credits) from 403; any other code, e.g. 502, becomes a
                // plain Exception naming the code.
                switch (response.statusCode)
                {
                    case 400:
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 402:
                        throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to send message");
                    case 403:
                        throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "sending message not possible (maybe block)");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception("ConversationSendMediaPostAsyncRequest response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Catches both the status exceptions above and anything ApiClient throws, logs it, and
            // rethrows the same instance so callers keep its type and message.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
