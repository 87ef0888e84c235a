/*
 * Looks up information for an IP address and makes sure the result carries a usable two-letter
 * country code where one can be found. The first call asks ApiClient by IP. When the returned code
 * is null or not two characters long, a country is picked from the device, else the cached current
 * user, else the validated registration area, and a second call asks by that country. The second
 * result replaces the first. Failures on either call are reported to ErrorReporter, mapped to
 * exceptions by status, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.IpInfoResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;
import app.util.Utils;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetIpInfoAsyncRequest extends AsyncRequest<IpInfoResponse> {
    private static final String TAG = "GetIpInfoAsyncRequest";
    /**
     * Stored as given and passed to getIpInfo without any check here.
     */
    private final String ip;

    public GetIpInfoAsyncRequest(String ip, ResponseCallback<IpInfoResponse> responseCallback) {
        super(responseCallback);
        this.ip = ip;
    }

    @Override
    protected IpInfoResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getIpInfo(ip, IpInfoResponse.class);
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                IpInfoResponse requestResult = (IpInfoResponse)requestResponse.body;
                // Logs only the status code of the first call.
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResponse.statusCode);
                // The null test must come first so that length() is never called on null. A code
                // such as "DE" passes, while null, "" or "DEU" starts the country fallback.
                if(requestResult.getCountryCode() == null || requestResult.getCountryCode().length() != 2){
                    final String countryCodeToUse = Utils.getDeviceCountryCode(true);
                    //at first, try on device level
                    String country = null;
                    // A device code, when present, wins outright, and the user and area are not
                    // consulted. The user's country is checked only when there is a cached current
                    // user. The validated area is used only when there is no such user.
                    if(countryCodeToUse == null){
                        if(DataCachingManager.getInstance().getCurrentUser() != null){
                            //at second, try on user level
                            country = DataCachingManager.getInstance().getCurrentUser().getCountry();
                        }else if(BasicRegistrationInformation.getInstance().getValidatedArea() != null){
                            //at third, try on data-level
                            country = BasicRegistrationInformation.getInstance().getValidatedArea().getCountryCode();
                        }
                    }else{
                        country = countryCodeToUse;
                    }

                    // If no source yields a country, the first result is returned below as it
                    // stands, even though its country code failed the check.
                    if(country != null){
                        requestResponse =
                                ApiClient.getInstance()
                                        .getIpInfoByCountry(country, IpInfoResponse.class);
                        // As with the first call, a 200 without a body counts as a failure.
                        if (requestResponse.statusCode == HttpStatus.OK.value() &&
                                requestResponse.body != null){
                            requestResult = (IpInfoResponse) requestResponse.body;
                            return requestResult;
                        }else{
                            ErrorReporter.reportFailedResponse(requestResponse);
                            // This switch has a 404 case but no 401, unlike the switch for the
                            // first call, which has neither. Unlisted statuses reach the generic
                            // exception that follows.
                            switch(requestResponse.statusCode){
                                case 400:
                                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, requestResponse.body != null ? requestResponse.body.toString() : "");
                                case 404:
                                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "country not found");
                                case 500:
                                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                            }
                        }
                        throw new Exception("GetIpInfoAsyncRequest response is " + requestResponse.statusCode);
                    }
                }
                // Reached when the code already passed the check, or when no fallback country was
                // found.
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                // For the first call only 400 and 500 have their own exceptions; 401, 404 and any
                // other status fall through to the generic one.
                switch(requestResponse.statusCode){
                    case 400:
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, requestResponse.body != null ? requestResponse.body.toString() : "");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            throw new Exception("GetIpInfoAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // Failures from both calls end here. They are logged and rethrown unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
