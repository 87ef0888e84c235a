/*
 * Blocks or unblocks the user identified by a slug, with the direction fixed at construction, and
 * returns the updated UserProfile from the shared ApiClient. Success needs a 200 with a body. Any
 * other response goes to ErrorReporter and is then mapped to an HttpClientErrorException for 400,
 * 401, 404, 409 and 500, or to a generic Exception carrying the code.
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

public class RequestBlockUserAsyncRequest extends AsyncRequest<UserProfile> {
  private final static String TAG = "RequestBlockUserAsyncRequest";
  private final String _slugOfUserToBlock;
  private final boolean _blockUser;

  /**
   * A true flag makes executeRequest call blockUser and false calls unblockUser, so one instance
   * always repeats the same action.
   */
  public RequestBlockUserAsyncRequest(String slug, boolean blockOnDeviceLevel, ResponseCallback<UserProfile> responseCallback) {
    super(responseCallback);
    _slugOfUserToBlock = slug;
    _blockUser = blockOnDeviceLevel;
  }

  @Override
  protected UserProfile executeRequest() throws Exception {
    try {
      ApiClient.ApiResponse response;
      if(_blockUser)
        response = ApiClient.getInstance().blockUser(_slugOfUserToBlock, UserProfile.class);
      else
        response = ApiClient.getInstance().unblockUser(_slugOfUserToBlock, UserProfile.class);

      // A 200 without a body is not treated as success; with no case for 200 below, it ends in the
      // generic Exception.
      if (response.statusCode == HttpStatus.OK.value() && response.body != null) {
        UserProfile result = (UserProfile) response.body;
        Logger2.info(TAG, "Finished executeRequest with result => " + result.toString());
        return result;
      }

      ErrorReporter.report(response);

      switch (response.statusCode) {
        case 400:
          throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
        case 401:
          throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
        case 404:
          // The 404 message depends on the direction, and for an unblock it also allows that the
          // user was not blocked at all; both branches throw, so control never reaches the 409
          // case.
          if (_blockUser)
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
          else
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist, is deactivated or is already unblocked");
        case 409:
          // The 409 gets the "already blocked" message whichever action was requested.
          throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile to block is already blocked");
        case 500:
          throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
      }

      throw new Exception(TAG + " response is " + response.statusCode);
    }
    catch (Exception ex) {
      // Logs every failure, mapped or not, then rethrows it unchanged.
      Logger2.error(TAG, ex.getMessage(), ex);
      throw ex;
    }
  }
}
