/*
 * Volley JSON request that sends caller-supplied headers, waits up to 20 seconds with no retries,
 * and turns each network response into an HttpResponse posted on the default EventBus before
 * building the result. Statuses 200, 201 and 204 succeed with the parsed body or an empty object;
 * other statuses fail with a VolleyError whose message ends in the status code. Log tags and
 * messages come from passing HttpErrorListener.decryptString results through
 * HttpResponse.decryptString.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request
 */

public class JsonHeaderRequest extends JsonObjectRequest {

    /**
     * Computed once when the class loads.
     */
    private static final String TAG = HttpResponse.decryptString(HttpErrorListener.decryptString(""));
    private JSONObject headers;

    public JsonHeaderRequest(int method, String url, JSONObject params, JSONObject headers,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(method, url, params, listener, errorListener);
        // 20000 ms timeout and 0 retries, so a failed request is not resent.
        setRetryPolicy(new DefaultRetryPolicy(20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging by URL lets pending requests be cancelled through the queue's cancelAll(url).
        setTag(url);
        this.headers = headers;
    }

    @Override
    public Map getHeaders() {
        HashMap<String, String> params = new HashMap<String, String>();

        // A null headers object throws NullPointerException here.
        Iterator<String> i = headers.keys();

        try {
            while(i.hasNext()) {
                String k = i.next();
                if (k != null) {
                    params.put(k, headers.getString(k));
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the copy early, returning the headers read so far.
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response)
    {
        Response result;
        TSLog.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + response.statusCode);

        HttpResponse httpResult = new HttpResponse(response.statusCode, response.data);
        // Posted for every status, so subscribers also see failures.
        EventBus.getDefault().post(httpResult);

        if (httpResult.isSuccess()) {
            JSONObject json = new JSONObject();
            // An empty body, as with 204, yields an empty JSONObject.
            if ((httpResult.responseText != null) && (httpResult.responseText.length() > 0)) {
                try {
                    json = new JSONObject(httpResult.responseText);
                } catch (JSONException e) {
                    // Invalid JSON is only logged; the request still succeeds with an empty
                    // object.
                    TSLog.w(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
                }
            }
            result = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } else if (httpResult.responseText != null) {
            // Non-success statuses log the body before failing.
            TSLog.e(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
            Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), httpResult.responseText);
            result = Response.error(new VolleyError(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + response.statusCode));
        } else {
            result = Response.error(new VolleyError(HttpResponse.decryptString(HttpErrorListener.decryptString(""))));
        }
        return result;
    }
}
