/*
 * Spring HTTP client interceptor that executes each request, reads the whole response body into
 * DeviceConstants.otherString and returns the response unchanged. Failures while reading are
 * reported to ErrorReporter and never thrown to the caller.
 */
package com.example.myapp.DataServices.DataAdapter;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.Shared.DeviceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor
{
    private void log(String TAG, HttpRequest request, byte[] body, ClientHttpResponse response)
    {
        try
        {
            // Lines are appended without separators, so a body of "a\nb" is stored as "ab". The
            // reader uses the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }

            DeviceConstants.otherString = builder.toString();

            // getBody is fetched again and rewound with reset only when the stream supports marks.
            // Otherwise the stream is left where the read above stopped.
            InputStream iis = response.getBody();

            if (iis.markSupported())
                iis.reset();

        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex);
        }
    }


    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException
    {
        // The request runs first and its IOException propagates. Everything the log step throws is
        // caught inside log.
        ClientHttpResponse response = execution.execute(request, body);
        String tag = LoggingRequestInterceptor.class.getCanonicalName();
        log(tag, request, body, response);
        return response;
    }
}
