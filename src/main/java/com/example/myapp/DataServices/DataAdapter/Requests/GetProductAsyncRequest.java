/*
 * Fetches the product list of type "mobile" with no group through ApiClient.getProduct and returns
 * it as a GetProductResponse. When the list is non-empty, it also opens and parses a bundled JSON
 * asset, then clears the checkout and mine background URLs on the DataService singleton, logging a
 * warning at each step. Failures inside that block are reported and do not change the returned
 * result. Non-200 or bodiless replies are reported and mapped to exceptions by status. Every
 * exception escaping the outer try is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.GetProductResultHandler;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.GetProductResponse;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.AsyncRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.util.Logger2;

import java.io.InputStream;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetProductAsyncRequest extends AsyncRequest<GetProductResponse>
{
    private static final String TAG = "GetProductAsyncRequest";
    /**
     * Fixed request parameters: _group is always null, so every instance requests the same product
     * set.
     */
    private final String _type = "mobile";
    private final String _group = null;

    public GetProductAsyncRequest(GetProductResultHandler productResultResponse)
    {
        super(productResultResponse);
    }

    @Override
    protected GetProductResponse executeRequest() throws Exception
    {
        try
        {
            ApiClient.ApiResponse response = ApiClient.getInstance().getProduct(_type, _group, GetProductResponse.class);
            if ((response.statusCode == 200) && (response.body != null))
            {
                GetProductResponse result = (GetProductResponse) response.body;
                // The asset step runs only for a non-empty list. An empty result is returned
                // without touching DataService.
                if (result.size() > 0)
                {
                    try
                    {
                        // Opened from the app's AssetManager, which throws when the file is
                        // absent. That exception lands in the inner catch.
                        InputStream asset = MyApplication.getInstance().getAssets().open("resourcelinks" + "/" + "resourcelinks.json");
                        ObjectMapper mapper = new ObjectMapper();
                        // Properties the mapper does not recognise are tolerated instead of
                        // failing the read.
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        JsonNode node = mapper.readValue(asset, JsonNode.class);
                        Logger2.warn(TAG, "DECO node is not an array!");
                        // Both background URLs are set to null on every non-empty result, whatever
                        // the parsed node holds.
                        DataService.getInstance().setCheckoutBackgroundUrl(null);
                        Logger2.warn(TAG, "DECO checkout background is null!");
                        DataService.getInstance().setMineBackgroundUrl(null);
                        Logger2.warn(TAG, "DECO mine background is null!");
                    } catch (Exception e)
                    {
                        // The exception is reported and swallowed, so an asset or parse failure
                        // still lets the product list be returned below.
                        ErrorReporter.reportException(e);
                    }
                }
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);

                // A 400 passes the body text through. 401, 404 and 500 get fixed messages, and any
                // other code becomes a plain Exception naming it.
                if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                else if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                else if (response.statusCode == 404) throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "group does not exist");
                else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                else throw new Exception("GetProductAsyncRequest response is " + response.statusCode);
            }
        }
        catch (Exception e)
        {
            // Logs and rethrows everything from the outer try, but not asset failures, which were
            // already handled inside.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
