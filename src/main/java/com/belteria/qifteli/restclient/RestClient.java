package com.belteria.qifteli.restclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One blocking HTTP request per execute call, so it must run off the main thread. The JSON body
 * is sent only with POST and PUT; on other methods it is ignored.
 */
public class RestClient {

    private final String url;
    private String jsonString;
    private int responseCode;
    private String response;

    public RestClient(String url) {
        this.url = url;
    }

    public void setJSONString(String jsonString) {
        this.jsonString = jsonString;
    }

    public void execute(RequestMethod method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            if (method == RequestMethod.POST || method == RequestMethod.PUT) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(jsonString.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            responseCode = connection.getResponseCode();
            // Error codes carry their body, if any, on the error stream.
            InputStream in = responseCode >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? null : read(in);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body of the last response, or null when there was none.
     */
    public String getResponse() {
        return response;
    }
}
