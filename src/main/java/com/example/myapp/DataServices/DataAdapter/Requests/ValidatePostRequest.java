/*
 * Posts a registration validation DTO to the API and returns the parsed ValidateResponse. A 200
 * with a body is returned directly. Other responses are reported, mapped to HTTP or generic
 * exceptions, logged and rethrown. The one exception is an HttpMessageNotReadableException, which
 * is only logged and leads to a null result.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpClientErrorException;

public class ValidatePostRequest extends AsyncRequest<ValidateResponse> {
	private static final String TAG = "ValidatePostRequest";

	private final ValidateRegistrationRequestDto _requestDto;

	public ValidatePostRequest(ValidateRegistrationRequestDto requestDto, ResponseCallback<ValidateResponse> responseCallback) {
		super(responseCallback);
		_requestDto = requestDto;
	}
	
	@Override
	protected ValidateResponse executeRequest() throws Exception {
		try {
			ApiClient.ApiResponse apiResponse = ApiClient.getInstance().validateRegistration(_requestDto, ValidateResponse.class);
			// A 200 with a null body goes to the else branch and ends as "ValidatePostRequest
			// response is 200".
			if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                ValidateResponse result = (ValidateResponse) apiResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
			else {
				ErrorReporter.reportFailedResponse(apiResponse);
				if (apiResponse.statusCode == 400) { // -- Bad Request
					// For a 400, the body's toString is the status text, or an empty string when
					// there is no body.
					throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
				}
				else if (apiResponse.statusCode == 500) { //-- InternalServerError
					throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
				}
				else {
					// Every status other than 400 and 500, including 401 and 404, becomes a plain
					// Exception naming the code, for example "ValidatePostRequest response is
					// 404".
					String message = "ValidatePostRequest response is " + apiResponse.statusCode;
					throw new Exception(message);
				}
			}
		}
		catch (HttpMessageNotReadableException ex) {
			Logger2.error(TAG, ex.getMessage(), ex);
		}
		catch (Exception ex) {
			Logger2.error(TAG, ex.getMessage(), ex);
			throw ex;
		}
		// Reached only after the HttpMessageNotReadableException branch; every other path returns
		// the result or throws.
		return null;
	}

}
