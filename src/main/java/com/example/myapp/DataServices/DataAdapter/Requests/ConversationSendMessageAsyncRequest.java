/*
 * Sends a text-only chat message to the conversation named by the DTO's slug and yields the
 * server's MessageStructure. The constructor stores the DTO and hands the callback to
 * AsyncRequest, and executeRequest performs the call through the ApiClient singleton. On a 200
 * with a body the parsed message is returned and, unless the slug is "myapp-help", a message-sent
 * analytics event is tracked. Every other response is reported to ErrorReporter and converted into
 * an exception chosen by status code, which is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMessageRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ConversationSendMessageAsyncRequest extends AsyncRequest<MessageStructure>
{
    private static final String TAG = "ConversationSendMessageAsyncRequest";

    /**
     * Supplies slug and message text; the slug must be non-null at execution time because the
     * success path calls equals on it.
     */
    private final ConversationSendMessageRequestDto _requestDto;

    public ConversationSendMessageAsyncRequest(final ConversationSendMessageRequestDto requestDto, final ResponseCallback<MessageStructure> callback)
    {
        super(callback);

        _requestDto = requestDto;
    }

    @Override
    protected MessageStructure executeRequest() throws Exception
    {
        try
        {
            // Both the sticker and media arguments are null, so the server receives only the slug
            // and text.
            final ApiClient.ApiResponse response = ApiClient.getInstance().sendConversationMessage(_requestDto.getSlug(), _requestDto.getMessage(), null, null, MessageStructure.class);
            // A 200 without a body counts as failure; 200 is not a switch case, so it lands in the
            // default branch and throws "ConversationSendMessageAsyncRequest response is 200".
            if (response.statusCode == 200 && response.body != null)
            {
                final MessageStructure structure = (MessageStructure) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + structure.toString());
                // Only the exact slug "myapp-help" suppresses tracking; every other conversation
                // counts as a sent message.
                if (!_requestDto.getSlug().equals("myapp-help")) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_MESSAGE_SENT");
                    Logger2.debug("NEWEVENTTEST", "message sent.");
                }
                return structure;
            }
            else
            {
                // Reporting happens once, before any exception is built, for every failing status
                // including unlisted ones.
                ErrorReporter.reportFailedResponse(response);
                // Mapped codes throw HttpClientErrorException with a fitting HttpStatus so callers
                // can branch on it, for example 402 when credits run out.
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
                        // Codes without a case, such as 503, end here as a generic Exception whose
                        // message carries the numeric status.
                        throw new Exception("ConversationSendMessageAsyncRequest response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs any failure from the call or the switch and rethrows it unchanged, so the
            // callback side still sees the original exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
