/*
 * Requests a MessageProposalResponse for the slug given at construction, through
 * ApiClient.getMessageProposal. executeRequest returns the typed body only for a 200 that has a
 * body. Every other outcome is reported to ErrorReporter and mapped to an exception by status. All
 * exceptions are logged under TAG and rethrown to the caller.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.MessageProposalResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetMessageProposalAsyncRequest extends AsyncRequest<MessageProposalResponse>
{
    private static final String TAG = "GetMessageProposalAsyncRequest";
    /**
     * Identifier sent with the request. It is set once in the constructor and is not checked for
     * null here.
     */
    private final String _slug;

    public GetMessageProposalAsyncRequest(String slug, ResponseCallback<MessageProposalResponse> responseCallback)
    {
        super(responseCallback);
        _slug = slug;
    }

    @Override
    protected MessageProposalResponse executeRequest() throws Exception
    {
            try
            {
                ApiClient.ApiResponse response = ApiClient.getInstance().getMessageProposal(_slug, MessageProposalResponse.class);
                // A 200 without a body is treated as a failure and ends in the generic Exception.
                if ((response.statusCode == 200) && (response.body != null))
                {
                    MessageProposalResponse result = (MessageProposalResponse) response.body;
                    // The whole result goes through toString into the debug log, so the response
                    // type's toString decides what is written.
                    Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                    return result;
                }
                else
                {
                    ErrorReporter.reportFailedResponse(response);

                    // A 400 keeps the body text as its message. 401, 404 and 500 get fixed
                    // messages, and any other code becomes a plain Exception naming it.
                    if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                    else if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    else if (response.statusCode == 404) throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                    else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    else throw new Exception("GetMessageProposalAsyncRequest response is " + response.statusCode);
                }
            }
            catch (Exception e)
            {
                // Logs each exception from the try block once, including those thrown just above,
                // then rethrows it unchanged.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
