/*
 * Sends a sticker, with optional text, to the conversation named by the DTO's slug and yields the
 * server's MessageStructure. The constructor stores the DTO and passes the callback to
 * AsyncRequest, and executeRequest makes the call through the ApiClient singleton. A 200 with a
 * body returns the parsed message and, for any slug other than "myapp-help", tracks a message-sent
 * analytics event. Any other response goes to ErrorReporter and is thrown as an exception selected
 * by status code; the catch block logs it and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendStickerRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ConversationSendStickerPostAsyncRequest extends AsyncRequest<MessageStructure>
{
    private static final String TAG = "ConversationSendStickerPostAsyncRequest";

    /**
     * Holds slug, text and sticker; the slug must not be null because the success path compares it
     * with equals.
     */
    private final ConversationSendStickerRequestDto _dto;

    public ConversationSendStickerPostAsyncRequest(final ConversationSendStickerRequestDto dto, final ResponseCallback<MessageStructure> callback)
    {
        super(callback);
        _dto = dto;
    }

    @Override
    protected MessageStructure executeRequest() throws Exception
    {
        try
        {
            // The sticker fills the third argument while the media URL is null, the mirror image
            // of the media request.
            final ApiClient.ApiResponse response = ApiClient.getInstance().sendConversationMessage(_dto.getSlug(), _dto.getText(), _dto.getSticker(), null, MessageStructure.class);
            // Requires a body as well as status 200; a 200 with a null body falls through the
            // switch to the default, giving "ConversationSendStickerPostAsyncRequest response is
            // 200".
            if (response.statusCode == 200 && response.body != null)
            {
                final MessageStructure structure = (MessageStructure) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + structure.toString());
                // The analytics event and its debug line are skipped only for the exact slug
                // "myapp-help".
                if (!_dto.getSlug().equals("myapp-help")) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_MESSAGE_SENT");
                    Logger2.debug("NEWEVENTTEST", "message sent.");
                }
                return structure;
            }
            else
            {
                // Runs ahead of the switch, so ErrorReporter sees every failing response whether
                // or not it has a case.
                ErrorReporter.reportFailedResponse(response);
                // 400 through 404 and 500 become HttpClientErrorException with the corresponding
                // HttpStatus; the default builds its message from TAG and the code.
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
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs every exception from this method, including ones raised by ApiClient, then
            // rethrows the same object.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
