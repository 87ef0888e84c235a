/*
 * Asks the server for its current time, records it on ApiClient together with local
 * elapsed-realtime and wall-clock readings, and returns the value in milliseconds as a Long.
 * executeRequest brackets the call with SystemClock.elapsedRealtime readings so the server time
 * can be paired with a local moment. On a -2 or 5xx status, if the constructor flag is set and the
 * network is available, it also asks DataService for the server state and shows a general error
 * notification before throwing. All exceptions are logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import android.os.Build;
import android.os.SystemClock;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.JsonNode;

import app.notifications.MyNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import java.util.HashMap;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetServerTimeAsyncRequest extends AsyncRequest<Long>
{
    private final String TAG = "GetServerTimeAsyncRequest";
    /**
     * When true, server-side failures also trigger a server-state request and a user notification.
     */
    private boolean checkServerError;
    
    public GetServerTimeAsyncRequest(ResponseCallback<Long> responseCallback, boolean checkServerError)
    {
        super(responseCallback);
        this.checkServerError = checkServerError;
    }
    
    @Override
    protected Long executeRequest() throws Exception
    {
        try
        {
            // Elapsed realtime keeps counting even when the wall clock is changed, so the bracket
            // measures the real duration of the call.
            final long beforeTimeElapsed = SystemClock.elapsedRealtime();
            ApiClient.ApiResponse response = ApiClient.getInstance().getServerTime(JsonNode.class);
            final long afterTimeElapsed = SystemClock.elapsedRealtime();
            // Wall-clock time taken right after the reply, later shifted back to the moment the
            // request was sent.
            final long afterTime = System.currentTimeMillis();

            if(response.statusCode == 200 && (response.body != null))
            {
                long serverTime;
                JsonNode node = (JsonNode) response.body;
                // servertime is read as seconds and scaled to milliseconds, so 1234 becomes
                // 1234000. A missing or non-numeric field yields 0 through asLong(0).
                serverTime = 1000 * node.findPath("servertime").asLong(0);
                // Adds 500 ms to the whole-second value, so 1234000 becomes 1234500.
                serverTime += 500;

                // Only a positive seconds value passes. A missing field gives exactly 500 and is
                // rejected, and so is any negative value.
                if (serverTime > 500)
                {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + serverTime);

                    long afterTimeElapsedMatchLocal = afterTimeElapsed;
                    long afterTimeMatchClient = afterTime;
                    if (afterTimeElapsed > beforeTimeElapsed)
                    {
                        long afterTimeElapsedDiff = afterTimeElapsed - beforeTimeElapsed;
                        // The result equals beforeTimeElapsed, and the client time moves back by
                        // the same span, so both refer to the start of the request. Example:
                        // before 10000, after 10300 and wall clock 5000300 give a diff of 300, a
                        // local value of 10000 and a client value of 5000000.
                        afterTimeElapsedMatchLocal = afterTimeElapsed - afterTimeElapsedDiff;
                        afterTimeMatchClient = afterTime - afterTimeElapsedDiff;
                        // The SDK check gates only this log line, not the calculation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Logger2.debug(TAG, "server_time client time diff: " + afterTimeElapsedDiff);
                    } else
                    {
                        // elapsed clock did not advance: assume 100 ms
                        afterTimeElapsedMatchLocal -= 100;
                        afterTimeMatchClient -= 100;
                    }

                    Logger2.debug(TAG, "server_time before: " + beforeTimeElapsed + " jvm time after: " + afterTimeElapsed +
                        " jvm time match: " + afterTimeElapsedMatchLocal + " client time match: " + afterTimeMatchClient);

                    // ApiClient gets the server time together with the matching local readings.
                    // This happens only for values that passed the check above.
                    ApiClient.getInstance().setServerTime(serverTime, afterTimeElapsedMatchLocal, afterTimeMatchClient);
                } else
                {
                    ErrorReporter.reportError(new Throwable("server time 0, negative or not number"), "server time 0, negative or not number");
                }
                
                // Returned even when rejected, so a bad reply yields 500 and leaves ApiClient's
                // stored time unchanged.
                return serverTime;
            }
            else
            {
                // -2 is grouped with 5xx statuses. This failure path never calls
                // ErrorReporter.reportFailedResponse.
                if (response.statusCode == -2 || response.statusCode >= 500)
                {
                    if (checkServerError && Utils.isNetworkAvailable())
                    {
                        DataService.getInstance().requestServerState();

                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
                    }
                }

                // After the optional notification, 400 and 500 become HttpClientErrorException.
                // Every other code, such as 502 or -2, becomes a plain Exception.
                if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                else throw new Exception("GetServerTimeAsyncRequest response is " + response.statusCode);
            }
        }
        catch (Exception e)
        {
            // Logs each exception once, including those thrown just above, and rethrows it
            // unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
