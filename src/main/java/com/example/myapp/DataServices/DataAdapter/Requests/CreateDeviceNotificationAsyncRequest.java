/*
 * Registers a device's push-notification token with the backend and returns the server's parsed
 * reply. The callback is handed to the AsyncRequest superclass, and executeRequest does the work
 * through the shared ApiClient singleton. A 200 response with a body is returned as the typed
 * result. Any other response is passed to ErrorReporter and then turned into an exception chosen
 * by status code.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDeviceNotificationResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateDeviceNotificationAsyncRequest extends AsyncRequest<CreateDeviceNotificationResponse> {

    /**
     * Token sent to the backend. The constructor does not check it, so a null goes straight into
     * createDeviceNotification.
     */
    private final String _fcmToken;

    private static final String TAG = "CreateDeviceNotificationAsyncRequest";

    public CreateDeviceNotificationAsyncRequest(String fcmToken, ResponseCallback<CreateDeviceNotificationResponse> responseCallback) {
        super(responseCallback);
        _fcmToken = fcmToken;
    }

    @Override
    protected CreateDeviceNotificationResponse executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().createDeviceNotification(_fcmToken, CreateDeviceNotificationResponse.class);

            // Success needs both a 200 and a non-null deserialized body. A 200 with no body falls
            // through, matches no case below and ends in the generic Exception.
            if (apiResponse.statusCode == 200 && apiResponse.body != null)  {

                // The cast assumes body was built as the class passed to createDeviceNotification.
                // Any other type raises a ClassCastException, which the catch below logs and
                // rethrows.
                CreateDeviceNotificationResponse response = (CreateDeviceNotificationResponse)apiResponse.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + response.toString());

                return response;
            }

            // Every response that is not a success reaches ErrorReporter here before the switch
            // throws.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    // For 400, the server's body text, if there is one, becomes the exception's
                    // status text. Otherwise the text is empty.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("CreateDeviceNotificationAsyncRequest response is " + apiResponse.statusCode );
            }

        } catch (Exception ex) {
            // Failures raised in the try, including those thrown by the switch, are logged here
            // and rethrown unchanged, so the caller receives the original exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
