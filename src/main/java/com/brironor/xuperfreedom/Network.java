/*
 * The app's HTTP access on one OkHttp client: the portal's requests and diagnosis, subtitles,
 * covers (ArtworkCache builds on client) and media (mediaClient).
 */
package com.brironor.xuperfreedom;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class Network {
    public final OkHttpClient client = new OkHttpClient();

    /**
     * A client for the player's data source; its interceptor keeps media bodies unencoded.
     */
    public OkHttpClient mediaClient() {
        return client.newBuilder().addInterceptor(new RequestInterceptor(this, 1)).build();
    }

    /**
     * Byte ranges count in the stored bytes, so media is asked for without a transfer encoding
     * unless the stream's own headers name one.
     */
    public static Response interceptMedia(Network network, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Accept-Encoding") == null) {
            request = request.newBuilder().header("Accept-Encoding", "identity").build();
        }
        return chain.proceed(request);
    }

    /**
     * Options: url, method (GET by default), headers (an object) and body (text). Answers status,
     * headers and body; a transport failure or a status outside 2xx throws.
     */
    public JSONObject request(JSONObject options) throws IOException, JSONException {
        String method = options.optString("method", "GET").toUpperCase(Locale.ROOT);
        RequestBody body = options.has("body") || method.equals("POST") || method.equals("PUT")
                ? RequestBody.create(options.optString("body"), null) : null;
        Request.Builder builder = new Request.Builder().url(options.getString("url")).method(method, body);
        JSONObject headers = options.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> names = headers.keys(); names.hasNext();) {
                String name = names.next();
                builder.header(name, headers.getString(name));
            }
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            JSONObject replyHeaders = new JSONObject();
            for (String name : response.headers().names()) replyHeaders.put(name, response.header(name));
            return new JSONObject().put("status", response.code()).put("headers", replyHeaders)
                    .put("body", response.body().string());
        }
    }

    /**
     * Whether target (a URL) answers, with its status and the time taken; returnValue stays true
     * because the diagnosis itself ran.
     */
    public JSONObject diagnose(String target) throws JSONException {
        JSONObject result = new JSONObject().put("returnValue", true).put("target", target);
        long started = System.nanoTime();
        try (Response response = client.newCall(new Request.Builder().url(target).build()).execute()) {
            result.put("reachable", true).put("status", response.code());
        } catch (IOException | IllegalArgumentException error) {
            result.put("reachable", false).put("errorText", String.valueOf(error.getMessage()));
        }
        return result.put("millis", (System.nanoTime() - started) / 1_000_000L);
    }
}
