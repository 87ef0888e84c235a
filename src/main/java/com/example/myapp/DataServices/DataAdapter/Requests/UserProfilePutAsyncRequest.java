/*
 * Sends a profile update DTO to the API and returns the profile from the server's response.
 * executeRequest calls ApiClient.updateUserProfile once and returns the body on a 200. Otherwise
 * it reports the response, maps the status code to an exception, logs the exception and rethrows
 * it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UserProfilePutAsyncRequest extends AsyncRequest<UserProfile> {
	private static final String TAG = "UserProfilePutAsyncRequest";

	private final UserProfileUpdateRequestDto _requestDto;

	public UserProfilePutAsyncRequest(UserProfileUpdateRequestDto requestDto, ResponseCallback<UserProfile> responseCallback) {
		super(responseCallback);
		_requestDto = requestDto;
	}
	
	@Override
	protected UserProfile executeRequest() throws Exception {
		try {
			ApiClient.ApiResponse apiResponse = ApiClient.getInstance().updateUserProfile(_requestDto, UserProfile.class);
			// A 200 with a null body is treated as a failure, reported, and ends as
			// "UserProfilePutAsyncRequest response is 200".
			if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                UserProfile result = (UserProfile) apiResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.getUsername());
                return result;
            }
			else {
				// Every failed response is reported before its status code is examined.
				ErrorReporter.reportFailedResponse(apiResponse);
				if (apiResponse.statusCode == 400) { // -- Bad Request
					// For a 400, the body's toString becomes the exception's status text; an empty
					// string is used when there is no body.
					throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
				}
				else if (apiResponse.statusCode == 401) { // -- Unauthorized
					throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
				}
				else if (apiResponse.statusCode == 500) { //-- InternalServerError
					throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
				}
				else {
					// There is no 404 branch here, so a 404 ends as "UserProfilePutAsyncRequest
					// response is 404".
					String message = "UserProfilePutAsyncRequest response is " + apiResponse.statusCode;
					throw new Exception(message);
				}
			}
		}
		catch (Exception ex) {
			// The mapped HTTP exceptions pass through this catch as well and are logged, then
			// rethrown unchanged.
			Logger2.error(TAG, ex.getMessage(), ex);
			throw ex;
		}
	}

}
