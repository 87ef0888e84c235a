/*
 * Fetches one page of blocked users from the shared ApiClient, using the limit and offset fixed at
 * construction, and returns the parsed UserProfileListResponse. Only a 200 with a body counts as
 * success. Other responses go to ErrorReporter and are then mapped to HttpClientErrorException for
 * 400, 401 and 500, or to a generic Exception naming the code.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RequestBlockedUsersAsyncRequest extends AsyncRequest<UserProfileListResponse> {
  String TAG = "RequestBlockedUsersAsyncRequest";

  private final int _limit;
  private final int _offset;

  /**
   * Limit and offset are passed to getBlockedUsers unchanged, with no range check here.
   */
  public RequestBlockedUsersAsyncRequest(int limit, int offset, ResponseCallback<UserProfileListResponse> responseCallback) {
    super(responseCallback);
    _limit = limit;
    _offset = offset;
  }

  @Override
  protected UserProfileListResponse executeRequest() throws Exception {
    try {
      ApiClient.ApiResponse response;
      response = ApiClient.getInstance().getBlockedUsers(_limit, _offset, UserProfileListResponse.class);

      // A 200 with an empty body is not success and ends in the generic Exception below.
      if (response.statusCode == HttpStatus.OK.value() && response.body != null) {
        UserProfileListResponse result = (UserProfileListResponse) response.body;
        Logger2.info(TAG, "Finished executeRequest with result => " + result.toString());
        return result;
      }

      ErrorReporter.report(response);

      // There is no 404 case here: a 404, like any unlisted code, ends in the generic Exception,
      // e.g. "RequestBlockedUsersAsyncRequest response is 404".
      switch (response.statusCode) {
        case 400:
          throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
        case 401:
          throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
        case 500:
          throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
      }

      throw new Exception(TAG + " response is " + response.statusCode);
    }
    catch (Exception ex) {
      // Logs every failure once, then rethrows it unchanged to the caller.
      Logger2.error(TAG, ex.getMessage(), ex);
      throw ex;
    }
  }
}
