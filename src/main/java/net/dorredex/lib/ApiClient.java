package net.dorredex.lib;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Plain JSON over HTTP. exchange() sends one request and hands back the status, the raw bytes and
 * the body read by Jackson as an ApiResponse; an HTTP error status is returned, never thrown.
 * A request that gets no answer at all has statusCode NO_CONNECTION.
 */
public class ApiClient {

    /** statusCode of a request that reached no server (connection refused, timeout, ...). */
    public static final int NO_CONNECTION = -2;

    private static final int TIMEOUT_MILLIS = 30000;

    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static RestTemplate restTemplate;

    /**
     * One answer: the HTTP status, the body read as T (null when empty or unreadable) and the
     * bytes as received.
     */
    public static class ApiResponse<T> {
        public int statusCode;
        public T body;
        public byte[] rawBody;

        @Override
        public String toString() {
            return "ApiResponse{statusCode=" + statusCode + ", body=" + (rawBody != null ? new String(rawBody) : "null") + "}";
        }
    }

    /** An OkHttp client with the given connect and read timeout. */
    public static OkHttpClient createClient(int timeoutMillis) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * The shared rest template: JSON (Jackson) and byte[] bodies, and it throws for no HTTP
     * status, so callers read the status from the answer.
     */
    public static synchronized RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            factory.setConnectTimeout(TIMEOUT_MILLIS);
            factory.setReadTimeout(TIMEOUT_MILLIS);
            restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().clear();
            restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
            MappingJackson2HttpMessageConverter json = new MappingJackson2HttpMessageConverter();
            json.setObjectMapper(MAPPER);
            restTemplate.getMessageConverters().add(json);
            restTemplate.setErrorHandler(new ResponseErrorHandler() {
                @Override
                public boolean hasError(ClientHttpResponse response) {
                    return false;
                }

                @Override
                public void handleError(ClientHttpResponse response) {
                }
            });
        }
        return restTemplate;
    }

    /**
     * Sends body (any object, written as JSON; null for none) with the given headers and reads the
     * answer into type.
     */
    public static <T> ApiResponse<T> exchange(String url, HttpMethod method, HttpHeaders headers, Object body, Class<T> type) {
        ApiResponse<T> result = new ApiResponse<>();
        try {
            HttpEntity<byte[]> entity;
            if (body != null) {
                headers.setContentType(MediaType.APPLICATION_JSON);
                entity = new HttpEntity<>(MAPPER.writeValueAsBytes(body), headers);
            } else {
                entity = new HttpEntity<>(headers);
            }
            headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
            ResponseEntity<byte[]> response = getRestTemplate().exchange(java.net.URI.create(url), method, entity, byte[].class);
            result.statusCode = response.getStatusCode().value();
            result.rawBody = response.getBody();
        } catch (Exception e) {
            result.statusCode = NO_CONNECTION;
            return result;
        }
        if (type != null && result.rawBody != null && result.rawBody.length > 0) {
            try {
                result.body = MAPPER.readValue(result.rawBody, type);
            } catch (Exception e) {
                // not of that type (e.g. an error text): body stays null, rawBody holds it
            }
        }
        return result;
    }
}
