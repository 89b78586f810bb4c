/*
 * Sends one HTTP request with the SDK token and JSON headers, writes the JSON body for non-GET
 * methods and reads the whole answer into an ABResponse. IOExceptions from connecting, writing or
 * reading propagate to the caller. The connection is disconnected on every path.
 */
package io.jalvato.internal.networking;

import io.jalvato.JalvaTo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an ABRequest with its body as JSON and reads the answer. UnknownHostException and
 * ConnectException are left to the caller, which reports them as no network.
 */
public class ABHttpClient {
    /**
     * Applies to connecting and to each read separately, so one call can take longer than 10 s in
     * total.
     */
    private static final int TIMEOUT = 10000;

    public ABResponse call(ABRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod(request.method);
            // JalvaTo.appToken is read at each call, so the current token is used.
            connection.setRequestProperty("Authorization", "JALVATO-SDK-TOKEN " + JalvaTo.appToken);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // A GET never sends a body, even when the request has one.
            if (request.body != null && !"GET".equals(request.method)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body.toString().getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream. When that stream is null,
            // the body stays empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (stream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) body.append(line);
                in.close();
            }
            return new ABResponse(status, body.toString());
        } finally {
            // Also runs when an exception propagates.
            connection.disconnect();
        }
    }
}
