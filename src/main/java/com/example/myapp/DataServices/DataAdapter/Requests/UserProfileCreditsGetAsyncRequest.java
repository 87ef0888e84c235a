/*
 * Fetches one page of the caller's credit balance report through the shared ApiClient and returns
 * the BalanceReportResponse on success. The page is chosen by a limit and an offset fixed at
 * construction. Failed responses are reported to ErrorReporter, mapped by status to exceptions,
 * logged and rethrown for the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.BalanceReportResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UserProfileCreditsGetAsyncRequest extends AsyncRequest<BalanceReportResponse> {

    private static final String TAG = "UserProfileCreditsGetAsyncRequest";

    /**
     * Page size and start position are passed to getProfileCredits in the order limit, offset. For
     * example, limit 20 with offset 40 asks for the third page of 20 entries.
     */
    private final int limit;
    private final int offset;

    public UserProfileCreditsGetAsyncRequest(int limit, int offset, ResponseCallback<BalanceReportResponse> callback) {
        super(callback);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    protected BalanceReportResponse executeRequest() throws Exception {
        try {
            // No range check is made on limit or offset here; zero or negative values go to the
            // server as given.
            ApiClient.ApiResponse<BalanceReportResponse> response = ApiClient.getInstance().getProfileCredits(limit, offset, BalanceReportResponse.class);
            // A 200 with a null body is not accepted: it is reported and then ends in the generic
            // Exception below.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                BalanceReportResponse responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            // The body's toString is used as the status text when a body exists, and an empty
            // string otherwise.
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Logs every exception raised in the try block, including the ones built above, and
            // rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
