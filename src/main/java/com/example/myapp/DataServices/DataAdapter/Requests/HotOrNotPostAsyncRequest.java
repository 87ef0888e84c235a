/*
 * Sends a hot or not rating for another profile, identified by slug, and returns the UserProfile
 * from the response. If the first attempt yields no status code at all, the request returns null
 * at once. It then schedules one repeat of the same call 31 seconds later on its own single-thread
 * executor. Both paths share handleCatlopResponse, which turns a 200 with a body into the result
 * and anything else into an exception by status.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class HotOrNotPostAsyncRequest extends AsyncRequest<UserProfile> {
    private static final String TAG = "HotOrNotPostAsyncRequest";
    private final String _ratedUserSlug;
    /**
     * True posts a hot rating, false a not rating; passed to postHotOrNot together with the slug.
     */
    private final boolean hot;

    public HotOrNotPostAsyncRequest(String ratedUserSlug, boolean hot, ResponseCallback<UserProfile> responseCallback) {
        super(responseCallback);
        this._ratedUserSlug = ratedUserSlug;
        this.hot = hot;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().postHotOrNot(hot, _ratedUserSlug, UserProfile.class);
            // A status of zero or below is taken as no answer from the server; any positive status
            // goes straight to handleCatlopResponse.
            if (response.statusCode <= 0) {
                // No status received: send the rating again after 31 seconds
                final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                // Submitted as a Callable, so its return value or thrown exception is stored in
                // the Future that schedule returns, and the catch below does not see it.
                executorService.schedule(() -> {
                    ApiClient.ApiResponse response1 = ApiClient.getInstance().postHotOrNot(hot, _ratedUserSlug, UserProfile.class);
                    return handleCatlopResponse(response1);
                }, 31, TimeUnit.SECONDS);
                // Shutdown still lets the delayed retry run, after which the thread ends, so each
                // retry has its own short-lived executor.
                executorService.shutdown();
                // Null here means the retry is queued; the caller gets no profile from this call.
                return null;
            }
            return handleCatlopResponse(response);
        } catch (Exception ex){
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Returns the parsed profile on a 200 with a body. Otherwise it reports the response and
     * throws, with 404 covering an unknown or deactivated rated profile.
     */
    private UserProfile handleCatlopResponse(ApiClient.ApiResponse response) throws Exception {
        if (response.statusCode == 200 && response.body != null) {
            UserProfile result =  (UserProfile) response.body;
            Logger2.debug(TAG, "Finished executeRequest with result => " + result.getUsername());
            return result;
        }
        ErrorReporter.reportFailedResponse(response);
        final int code = response.statusCode;
        if (code  == 400) {
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
        } else if (code  == 401){
            throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
        } else if (code  == 404){
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
        } else if (code  == 500){
            throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
        } else {
            throw new Exception(TAG + " response is " + response.statusCode);
        }
    }
}
