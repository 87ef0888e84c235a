/*
 * Fetches one user profile from the API by slug and API key, with a flag for whether to create a
 * visit. The constructor stores the three inputs, and the overridden executeRequest passes them to
 * ApiClient.getUserProfile. A 200 response with a body is cast and returned as the profile. Any
 * other outcome is reported to ErrorReporter, mapped to an exception, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UserProfileGetAsyncRequest extends AsyncRequest<UserProfile> {
	private static final String TAG = "UserProfileGetAsyncRequest";

	private final String _slug;
	private final String _apiKey;
	private final boolean _createVisit;

	public UserProfileGetAsyncRequest(String slug, String apiKey, boolean createVisit, ResponseCallback<UserProfile> responseCallback) {
		super(responseCallback);
		_slug = slug;
		_apiKey = apiKey;
		_createVisit = createVisit;
	}
	
	@Override
	protected UserProfile executeRequest() throws Exception {
		try {
			// Update type 1 is the debug update mode
			if (_slug == null && MyApplication.getInstance().getUpdateType() == 1) {
				Logger2.debug(TAG, "AppUpdateDebug");
				return null;
			}

			ApiClient.ApiResponse apiResponse = ApiClient.getInstance().getUserProfile(_slug, _apiKey, _createVisit, UserProfile.class);
			// Both conditions are needed: a 200 with an empty body falls into the else branch,
			// matches none of the listed codes and ends as a plain Exception reading
			// "UserProfileGetAsyncRequest response is 200".
			if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                UserProfile result = (UserProfile) apiResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
			else {
				// Reporting happens before the status is examined, so every unsuccessful response
				// is reported once, whatever exception follows.
				ErrorReporter.reportFailedResponse(apiResponse);
				if (apiResponse.statusCode == 400) { // -- Bad Request
					throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
				}
				else if (apiResponse.statusCode == 401) { // -- Unauthorized
					throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
				}
				else if (apiResponse.statusCode == 404) { // -- NotFound
					throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
				}
				else if (apiResponse.statusCode == 500) { //-- InternalServerError
					throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
				}
				else {
					// Codes not mapped above, such as 403 or 503, become a generic Exception that
					// carries only the numeric status.
					String message = "UserProfileGetAsyncRequest response is " + apiResponse.statusCode;
					throw new Exception(message);
				}
			}
		}
		catch (Exception ex) {
			// This catch also receives the HttpClientErrorExceptions thrown just above, so each
			// failure is logged here and then rethrown unchanged.
			Logger2.error(TAG, ex.getMessage(), ex);
			throw ex;
		}
	}

}
