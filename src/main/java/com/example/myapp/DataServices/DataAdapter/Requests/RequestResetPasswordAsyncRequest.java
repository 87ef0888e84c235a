/*
 * Asks the server, through the shared ApiClient, to start a password reset for a username or email
 * address. A 200 completes the request with a null result. Any other code goes to ErrorReporter
 * and is then mapped to an exception: 400, 404 and 500 get an HttpClientErrorException, and the
 * rest get a generic Exception with the code.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RequestResetPasswordAsyncRequest extends AsyncRequest<EmptyResponse> {
  private final static String TAG = "RequestResetPasswordAsyncRequest";
  private final String _usernameOrEmail;

  /**
   * One string may hold either a username or an email; it is sent unchanged, and the error
   * messages below show how the server responds to each case.
   */
  public RequestResetPasswordAsyncRequest(String usernameOrEmail, ResponseCallback<EmptyResponse> responseCallback) {
    super(responseCallback);
    _usernameOrEmail = usernameOrEmail;
  }

  @Override
  protected EmptyResponse executeRequest() throws Exception {
    try {
      ApiClient.ApiResponse response = ApiClient.getInstance().requestPasswordReset(_usernameOrEmail, EmptyResponse.class);

      // Success is judged on the status code, not a parsed body: a 200 with an empty body counts as
      // success, since no result object is expected.
      if (response.statusCode == HttpStatus.OK.value()) {
        Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);
        // The result is null rather than an EmptyResponse instance, so the callback must accept a
        // null result on success.
        return null;
      }

      ErrorReporter.report(response);

      switch (response.statusCode) {
        case 400:
          throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter problem or email does not exist");
        case 404:
          throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "username does not exist");
        case 500:
          throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
      }

      // Codes other than 200, 400, 404 and 500, such as 401, end here with the code in the
      // message.
      throw new Exception(TAG + " response is " + response.statusCode);
    }
    catch (Exception ex) {
      // Logs every failure once, then rethrows it unchanged.
      Logger2.error(TAG, ex.getMessage(), ex);
      throw ex;
    }
  }
}
