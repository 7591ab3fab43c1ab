/*
 * Base for the app's JSON API requests. The constructor joins the path to the API base URL and
 * turns the body into JSON once. Volley then sends those bytes, parses the reply on its network
 * thread with the reply's charset, and reads it into responseType with Gson. A blank body or a
 * Void type yields a null result, and encoding or JSON errors become ParseError.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cyretra.essenzaapp.util.JsonSerializer;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * A request to the app's API: path is relative to the base URL, the body (when not null) is sent as
 * JSON and the answer is read with Gson as responseType (Void.class or null: no result).
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * One shared Gson instance for reading answers; request bodies are written by JsonSerializer
     * instead.
     */
    private static final Gson GSON = new Gson();

    private final String body;
    private final Type responseType;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String path, Object body, Type responseType,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The path is appended as given, with no separator added.
        super(method, PreferenceStore.getApiBaseUrl() + path, errorListener);
        // Serialized once here, so later changes to the body object are not sent.
        this.body = body == null ? null : JsonSerializer.toJson(body);
        this.responseType = responseType;
        this.listener = listener;
        // Caching is off by default; subclasses can turn it back on.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no request body at all.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = null;
            // A null or Void type, or a blank reply such as an empty 204, gives success with a
            // null result and skips Gson.
            if (responseType != null && responseType != Void.class && !json.trim().isEmpty()) {
                result = GSON.fromJson(json, responseType);
            }
            // The cache entry from the reply headers matters only when caching is on.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // A bad charset or bad JSON goes to the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on the main thread; requests with no result pass null to the listener.
        listener.onResponse(response);
    }
}
