/*
 * Sends an array of media upload items to a caller-supplied URL as a JSON POST and turns the
 * server's JSON reply into one MediaUploadResponse per entry. The constructor only stores the
 * items and URL, and executeRequest does all the network work. That method first checks the HTTP
 * layer, then branches on the "status" field inside the JSON body. Any failure is logged under TAG
 * and rethrown unchanged.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataAdapter.Responses.MediaUploadResponse;
import net.dorredex.lib.ApiClient;
import com.example.myapp.DataServices.RequestDataContainer.MediaUploadItem;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.util.Logger2;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class MediaUploadAsyncRequest extends AsyncRequest<MediaUploadResponse[]> {

    private static final String TAG = "MediaUploadAsyncRequest";

    /**
     * Becomes the request body in the order given. The result array is sized and ordered by the
     * server's "data" array, not by this array.
     */
    private final MediaUploadItem[] _mediaUploadItems;
    private final String _mediaUploadUrl;

    public MediaUploadAsyncRequest(MediaUploadItem[] mediaUploadItems, String mediaUploadUrl, ResponseCallback<MediaUploadResponse[]> responseCallback) {
        super(responseCallback);
        _mediaUploadItems = mediaUploadItems;
        _mediaUploadUrl = mediaUploadUrl;
    }

    /**
     * Returns null rather than an empty array when the envelope status is 200 but "data" is
     * missing or is not an array.
     */
    @Override
    protected MediaUploadResponse[] executeRequest() throws Exception {

        try {
            RestTemplate rt = ApiClient.getRestTemplate();

            // get the headers
            HttpHeaders headers = MyRestClient.getDefaultHeader(null);
            // Set after fetching the default headers, so JSON overrides any content type those
            // headers may carry.
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Create request entity
            HttpEntity<MediaUploadItem[]> he = new HttpEntity<>(
                    _mediaUploadItems, headers);

            ResponseEntity<JsonNode> response = rt.exchange(_mediaUploadUrl, HttpMethod.POST, he, JsonNode.class);
            JsonNode responseJson = response.getBody();
            // A missing body, or any HTTP status other than 200, throws with that HTTP status
            // before the body's own "status" field is read.
            if (responseJson == null || response.getStatusCode() != HttpStatus.OK) {
                throw new HttpClientErrorException(response.getStatusCode(), "network http-exception");
            }
            // findPath searches the whole tree for the first "status" field. asInt yields 0 when
            // it is absent or not numeric, so such a body ends in the default branch as "response
            // is 0".
            int status = responseJson.findPath("status").asInt();
            JsonNode dataJson;
            JsonNode statusResultJson;

            switch (status) {
                case 200:
                    ObjectMapper mapper = new ObjectMapper();
                    // Turning off unknown-property failures lets extra server fields pass instead
                    // of aborting the mapping.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    dataJson = responseJson.findPath("data");
                    MediaUploadResponse[] mediaUploadResponses = null;
                    if (dataJson.isArray()) {
                        int responseCount = dataJson.size();
                        mediaUploadResponses = new MediaUploadResponse[responseCount];
                        for (int i = 0; i < responseCount; i++) {
                            statusResultJson = dataJson.get(i);
                            // Each array element is its own small envelope: its nested "data" is
                            // mapped and its nested "status" is copied in. For example, data
                            // [{status:200,…},{status:403,…}] yields two responses with statuses
                            // 200 and 403.
                            mediaUploadResponses[i] = mapper.treeToValue(statusResultJson.findPath("data"), MediaUploadResponse.class);
                            mediaUploadResponses[i].setStatus(statusResultJson.findPath("status").asInt());
                        }
                    }
                    return mediaUploadResponses;
                // Each non-200 envelope status maps to an HttpClientErrorException with the
                // matching HttpStatus. Only 400 carries the full response JSON as its message.
                case 409:
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "sticker group already bought");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, responseJson.toString());
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 402:
                    throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to buy sticker group");
                case 403:
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "max image count reached or image file not valid");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "sticker group does not exist");
                default:

                    // Statuses outside the listed cases throw a plain Exception, not an HTTP
                    // exception.
                    throw new Exception("MediaUploadAsyncRequest response is " + status);
            }
        } catch(Exception ex) {
            // Also catches the exceptions thrown above, so every failure is logged once and
            // propagates unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
