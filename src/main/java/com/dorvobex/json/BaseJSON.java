package com.dorvobex.json;

import com.dorvobex.utils.NetworkUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls of the web service. A failed request or an error status throws IOException; a reply
 * that is not the expected JSON throws JSONException.
 */
public class BaseJSON {

    protected String getReturn(String url) throws IOException {
        return NetworkUtils.request(url, null);
    }

    /**
     * json is a JSONArray or a JSONObject; its text is posted.
     */
    protected JSONArray postReturnJSONArray(String url, Object json) throws IOException, JSONException {
        return new JSONArray(NetworkUtils.request(url, json.toString()));
    }

    protected JSONObject postReturnJSONObject(String url, Object json) throws IOException, JSONException {
        return new JSONObject(NetworkUtils.request(url, json.toString()));
    }
}
