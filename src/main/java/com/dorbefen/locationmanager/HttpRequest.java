/*
 * Wraps a Volley JSON request that sends a JSON body with caller-supplied headers and reports only
 * whether the server accepted it. The constructor stores the headers and disables retries. Volley
 * later calls getHeaders to copy those headers into the outgoing request, and parseNetworkResponse
 * to turn the status code into success or error.
 */
package com.dorbefen.locationmanager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private JSONObject _headers;

    public HttpRequest(int method, String url, JSONObject jsonRequest, JSONObject headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws JSONException {
        super(method, url, jsonRequest, listener, errorListener);
        // Zero retries: a timed-out or failed request reaches the error listener after a single
        // attempt.
        this.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the URL lets queued requests for that URL be cancelled together through the
        // Volley queue.
        this.setTag(url);
        _headers = headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> res;
        // Only 200, 201 and 204 count as success, and the body is never parsed, so a 204 with no
        // content works and the listener always gets an empty JSONObject; a 404 instead gives an
        // error ending in status: 404.
        if ((response.statusCode != 200) && (response.statusCode != 201) && (response.statusCode != 204)) {
            res = Response.error(new VolleyError("invalid server response; status: " + response.statusCode));
        } else {
            res = Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        }
        return res;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Iterator<String> i = _headers.keys();
        try {
            while(i.hasNext()){
                String key = i.next();
                if (key != null) {
                    headers.put(key, _headers.getString(key));
                }
            }
        } catch (JSONException e) {
            // A failing key stops the loop, but headers copied before it are still returned.
            e.printStackTrace();
        }
        return headers;
    }

}
