/*
 * Sends the user's search and email-notification settings to the server in one updateSettings call
 * and returns the SettingsResponse body on success. All ten values are read from the stored DTO
 * when executeRequest runs. Failures are reported to ErrorReporter, converted by status into
 * exceptions, logged and rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UpdateSettingsAsyncRequest extends AsyncRequest<SettingsResponse> {

    private static final String TAG = "UpdateSettingsAsyncRequest";

    /**
     * The DTO is kept by reference, so its values are read when the request runs, not when it is
     * built.
     */
    private final SettingsUpdateRequestDto _requestDto;

    public UpdateSettingsAsyncRequest(SettingsUpdateRequestDto requestDto, ResponseCallback<SettingsResponse> callback) {
        super(callback);
        _requestDto = requestDto;
    }

    @Override
    protected SettingsResponse executeRequest() throws Exception {
        try {
            // The arguments are positional and follow updateSettings' parameter order:
            // auto-unlock, radar, gender, intention, then the age range (from, to), then the four
            // email flags. Swapping two entries of the same type would still compile.
            ApiClient.ApiResponse<SettingsResponse> response = ApiClient.getInstance().updateSettings(
                    _requestDto.getAutoUnlockImages(),
                    _requestDto.getSearchRadar(),
                    _requestDto.getSearchGender(),
                    _requestDto.getSearchIntention(),
                    _requestDto.getSearchAgeFrom(),
                    _requestDto.getSearchAgeTo(),
                    _requestDto.getNotificationEmailDaily(),
                    _requestDto.getNotificationEmailMessage(),
                    _requestDto.getNotificationEmailBookmark(),
                    _requestDto.getNotificationEmailVisit(),
                    SettingsResponse.class);
            // Success needs a 200 together with a body. A 200 with a null body is reported and
            // then ends in the generic Exception.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                SettingsResponse responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // The body's toString is used as the status text when a body is present; otherwise
                // the text is empty.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                // Any code not listed above, for example 403, becomes a plain Exception carrying
                // TAG and the code.
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Catches the exceptions thrown above and any thrown by the ApiClient call, logs each
            // once and rethrows it.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
