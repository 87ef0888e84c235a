/*
 * Adds the profile identified by a slug to the user's bookmarks through the ApiClient singleton
 * and yields the UserProfile the server returns. The constructor stores the slug and passes the
 * callback to AsyncRequest. A 200 with a body returns the profile; any other response is reported
 * to ErrorReporter and thrown as an exception keyed to the status, with bookmark-specific messages
 * for 402 and 409.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateBookmarkAsyncRequest extends AsyncRequest<UserProfile>
{
    private static final String TAG = "CreateBookmarkAsyncRequest";

    /**
     * Slug of the profile to bookmark, sent unchanged to the createBookmark call.
     */
    private final String _slugToAddToBookmarks;

    public CreateBookmarkAsyncRequest(final String slug, final ResponseCallback<UserProfile> callback)
    {
        super(callback);

        _slugToAddToBookmarks = slug;
    }

    @Override
    protected UserProfile executeRequest() throws Exception
    {
        try
        {
            // The response body is parsed as UserProfile, the profile just bookmarked.
            final ApiClient.ApiResponse response = ApiClient.getInstance().createBookmark(_slugToAddToBookmarks, UserProfile.class);
            // A 200 without a body is a failure here; it has no switch case, so it ends in the
            // default branch with status 200 in the message.
            if (response.statusCode == 200 && response.body != null)
            {
                final UserProfile profile = (UserProfile) response.body;
                // Logs only the status code, which is always 200 on this path, rather than the
                // profile contents.
                Logger2.debug(TAG, "Finished executeRequest with result => " + response.statusCode);
                return profile;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);
                // 402 and 409 get their own cases so callers can tell an exhausted bookmark
                // allowance from a duplicate bookmark.
                switch (response.statusCode)
                {
                    case 400:
                        // A null body yields an empty message rather than the text "null".
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 402:
                        throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "no free bookmarks available");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                    case 409:
                        throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile is already bookmarked");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs every failure from this method and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
