/*
 * Checks with the API whether an email address is free for registration and tracks the anonymous
 * user when the address is an anonymous one. executeRequest validates the new mail and, if there
 * is no conflict, validates the old anonymous mail again. An email conflict is signalled through
 * error400, which broadcasts a failure notification and may update RegistrationFormController. The
 * finally block then stores and broadcasts whether the anonymous user exists. When it exists, that
 * block also starts a background login and profile fetch to learn the username. The anonExists and
 * error400sent fields carry state between these steps within one instance.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;
import app.util.Utils;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ValidateEmailRequest extends AsyncRequest<ValidateResponse> {
	private static final String TAG = "ValidateEmailRequest";

	private final ValidateEmailRequestDto _requestDto;
	private final boolean _displayFormError;
	/**
	 * Set to true only by error400(true); the finally block reads it to record and broadcast
	 * whether the anonymous account exists.
	 */
	private boolean anonExists;
	/**
	 * Guards error400 so that its broadcast and form update happen at most once per instance.
	 */
	private boolean error400sent;

	public ValidateEmailRequest(ValidateEmailRequestDto requestDto, boolean displayFormError, ResponseCallback<ValidateResponse> responseCallback) {
		super(responseCallback);
		_requestDto = requestDto;
		_displayFormError = displayFormError;
	}

	/**
	 * Builds a local broadcast whose action is the given notification name and tags it with the
	 * ValidateEmail request identifier. The data parameter slot is always written as null, and
	 * data is attached as a separate extra only when it is non-null.
	 */
	private void _fireApiRequestFinishedNotification(String notification, Serializable data) {
		DataServiceGlobals.RequestIdentifier requestId = DataServiceGlobals.RequestIdentifier.ValidateEmail;
		Logger2.debug(TAG, "_fireApiRequestFinishedNotification# " + requestId.name());

		// Broadcast the notification to supporting objects
		Intent intent = new Intent(notification);
		Serializable nothing = null;
		intent.putExtra("FLIRTDS_NOTIF_Param_Data", nothing);
		intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestId);

		if (data != null) {
			intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", data);
		}

		LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
	}

	/**
	 * The argument can only raise the anonExists field to true, never reset it; every call after
	 * the first does nothing.
	 */
	private void error400(boolean anonExists) {
		if (!error400sent) {
			error400sent = true;

			if (anonExists) {
				this.anonExists = true;
			}
			_fireApiRequestFinishedNotification("NOTIF_API_Validate_Email_Address_Request_FAILED", _requestDto);

			if (_displayFormError) {
				// When displayFormError is set, the form controller is told of the failed
				// validation with a null result and 0.
				RegistrationFormController.getInstance().onValidationResult(null, 0);
			}
		}
	}

	@Override
	protected ValidateResponse executeRequest() throws Exception {
		// isAnon needs both an anonymous-looking address and an anon user that was non-null at
		// this check; the anon-user calls below and in the finally block depend on it.
		boolean isAnon = RegistrationFormController.getInstance().isAnonymousEmail(_requestDto.getMail()) && DataService.getInstance().getAnonUser() != null;
		if (isAnon) {
			// The anon user's mail is updated before any network call, so it holds the new address
			// even if validation later fails.
			DataService.getInstance().getAnonUser().setMail(_requestDto.getMail());
		}

		try {
			// This DTO carries only the mail and is reused below for the old-mail check by
			// overwriting that mail.
			final ValidateRegistrationRequestDto input = new ValidateRegistrationRequestDto();
			input.setMail(_requestDto.getMail());

			ApiClient.ApiResponse apiResponse = ApiClient.getInstance().validateRegistration(input, ValidateResponse.class);
			if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                ValidateResponse result = (ValidateResponse) apiResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                if (isAnon) {
					DataService.getInstance().getAnonUser().setChecked(true);
				}
                // A conflict entry of "email" means the address is taken. The result is still
                // returned, and error400 gets isAnon so that only an anonymous address sets
                // anonExists.
                if (Utils.jsonArrayContains(result.conflict, "email")) {
					error400(isAnon);
					return result;
				}

				// Reached only when the new mail had no conflict: if the previous mail was
				// anonymous, the anon user's mail is switched back to it and the old mail is
				// validated again.
				if (RegistrationFormController.getInstance().isAnonymousEmail(_requestDto.getOldMail())) {
					if (DataService.getInstance().getAnonUser() != null) {
						DataService.getInstance().getAnonUser().setMail(_requestDto.getOldMail());
					}

					input.setMail(_requestDto.getOldMail());
					ApiClient.ApiResponse r2 = ApiClient.getInstance().validateRegistration(input, ValidateResponse.class);
					if (r2.statusCode == 200 && r2.body != null) {
						// A successful second check replaces the returned result; if it fails, the
						// first result is returned unchanged.
						result = (ValidateResponse) r2.body;
						if (Utils.jsonArrayContains(result.conflict, "email")) {
							// A conflict on the old anonymous mail always sets anonExists, but the
							// finally block publishes it only when isAnon was true.
							error400(true);
						}
					}
				}

				return result;
            }
			else {
				// Failed responses are reported before their status is mapped; 401 and 404 have no
				// branches here and end as the generic Exception.
				ErrorReporter.reportFailedResponse(apiResponse);
				if (apiResponse.statusCode == 400) { // -- Bad Request
					throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
				}
				else if (apiResponse.statusCode == 500) { //-- InternalServerError
					throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
				}
				else {
					String message = "ValidateEmailRequest response is " + apiResponse.statusCode;
					throw new Exception(message);
				}
			}
		}
		catch (Exception ex) {
			Logger2.error(TAG, ex.getMessage(), ex);
			throw ex;
		}
		finally {
			// Runs after success and after exceptions alike. After an exception, anonExists keeps
			// its prior value, which is false unless error400(true) ran first.
			if (isAnon) {
				DataService.getInstance().getAnonUser().setExists(anonExists);
				// The boolean is autoboxed to a Serializable Boolean for the data extra.
				_fireApiRequestFinishedNotification("NOTIF_API_GET_ANON_EXISTS", anonExists);

				if (anonExists) {
					// Get associated anon user name
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					// The username lookup runs with zero delay on its own single-thread scheduler,
					// so executeRequest returns without waiting for it. It logs in with the mail
					// and a generated encoded password, then fetches the profile for the returned
					// API key with a null slug. If the username is non-empty, it stores the name
					// on the anon user and broadcasts NOTIF_API_GET_ANON_USERNAME_FINISHED. Any
					// exception is logged and reported, never rethrown.
					scheduler.schedule(() -> {
						try {
							Logger2.debug(TAG, "searching for anon username..");
							String encodedPass = RegistrationFormController.getInstance().generateEncodedPassword();
							ApiClient.ApiResponse apiResponse = ApiClient.getInstance().login(_requestDto.getMail(), encodedPass, AuthenticationResponse.class);
							if (apiResponse.statusCode == 200 && apiResponse.body != null) {
								AuthenticationResponse result = (AuthenticationResponse) apiResponse.body;
								String apiKey = result.getApiKey();
								if (apiKey != null && !apiKey.isEmpty()) {
									Logger2.debug(TAG, "searching for anon username.. apiKey found.");

									ApiClient.ApiResponse apiResponse2 = ApiClient.getInstance().getUserProfile(null, apiKey, false, UserProfile.class);
									// The instanceof check also rejects a null body.
									if (apiResponse2.statusCode == 200 && apiResponse2.body instanceof UserProfile) {
										UserProfile result2 = (UserProfile)apiResponse2.body;
										String anonUsername = result2.getUsername();
										if (anonUsername != null && !anonUsername.isEmpty()) {
											Logger2.debug(TAG, "searching for anon username.. found: " + anonUsername);
											DataService.getInstance().getAnonUser().setUsername(anonUsername);
											// Broadcast the notification to supporting objects
											Intent intent = new Intent("NOTIF_API_GET_ANON_USERNAME_FINISHED");
											LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
										}
									}
								}
							}
						} catch (Exception e) {
							Logger2.debug(TAG, "searching for anon username.. Exception: " + e.toString());
							ErrorReporter.reportException(e);
						}
					}, 0, TimeUnit.MILLISECONDS);
					// shutdown accepts no new tasks, but under the executor's default policy the
					// already scheduled task still runs; the thread can end afterwards.
					scheduler.shutdown();
				}
			}
		}
	}

}
