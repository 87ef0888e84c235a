/*
 * Posts the latitude and longitude from a Location and returns the UserProfile the server sends
 * back. Unlike most requests here, every failure, whatever its status, becomes one generic
 * exception after being reported.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import android.location.Location;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

public class LocationPostAsyncRequest extends AsyncRequest<UserProfile> {
    private static final String TAG = "LocationPostAsyncRequest";
    /**
     * Must be non-null: a null location throws inside the try when its coordinates are read, and
     * is logged and rethrown like any other error.
     */
    private final Location _currentLocation;

    public LocationPostAsyncRequest(Location _currentLocation, ResponseCallback<UserProfile> responseCallback) {
        super(responseCallback);
        this._currentLocation = _currentLocation;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().postLocation(_currentLocation.getLatitude(), _currentLocation.getLongitude(), UserProfile.class);
            if (response.statusCode != 200 || response.body == null) {
                ErrorReporter.reportFailedResponse(response);
                // The message carries the status code, e.g. "LocationPostAsyncRequest response is
                // 404".
                throw new Exception(TAG + " response is " + response.statusCode);
            }
            UserProfile result  = (UserProfile) response.body;
            // Only the username is logged, not the whole profile.
            Logger2.debug(TAG, "Finished executeRequest with result => " + result.getUsername());
            return result;
        } catch (Exception ex){
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
