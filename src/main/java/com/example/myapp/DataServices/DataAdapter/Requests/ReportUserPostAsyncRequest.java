/*
 * Sends a report against the user identified by a slug, with the reason id and text message taken
 * from the DTO, through the shared ApiClient, and returns the UserProfile the server sends back. A
 * failed response goes first to ErrorReporter and is then turned into an exception. Codes 400,
 * 401, 404 and 500 become HttpClientErrorException with a fixed or body-derived message, and any
 * other code becomes a generic Exception that names it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.ReportUserRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ReportUserPostAsyncRequest extends AsyncRequest<UserProfile> {
  private final static String TAG = "ReportUserPostAsyncRequest";
  private final ReportUserRequestDto _requestDto;
  private final String _slugToReport;

  /**
   * The callback goes to the AsyncRequest base, while the slug and DTO are only read when
   * executeRequest runs, so the DTO must be non-null by then.
   */
  public ReportUserPostAsyncRequest(String slugToReport, ReportUserRequestDto requestDto, ResponseCallback<UserProfile> responseCallback) {
    super(responseCallback);
    _requestDto = requestDto;
    _slugToReport = slugToReport;
  }

  @Override
  protected UserProfile executeRequest() throws Exception {
    try{
      ApiClient.ApiResponse response = ApiClient.getInstance().reportUser(
              _slugToReport,
              _requestDto.getReasonId(),
              _requestDto.getTextMessage(),
              UserProfile.class);

      // Success needs both a 200 status and a non-null body; a 200 with no body reaches
      // ErrorReporter and, having no case below, ends in the generic Exception.
      if (response.statusCode == HttpStatus.OK.value() && response.body != null) {
        UserProfile result = (UserProfile) response.body;
        Logger2.info(TAG, "Finished executeRequest with result => " + result.getUsername());
        return result;
      }

      ErrorReporter.report(response);

      switch (response.statusCode) {
        case 400:
          // For a 400 the server's body text, if any, becomes the exception message so the caller
          // can see what was rejected.
          throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
        case 401:
          throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
        case 404:
          throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
        case 500:
          throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
      }

      throw new Exception(TAG + " response is " + response.statusCode);
    }
    catch (Exception ex) {
      // Every exception, including the ones thrown just above, is logged once here and rethrown
      // unchanged.
      Logger2.error(TAG, ex.getMessage(), ex);
      throw ex;
    }
  }
}
