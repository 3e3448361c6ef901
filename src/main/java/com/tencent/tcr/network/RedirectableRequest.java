/*
 * String-body Volley request with redirect following layered on error delivery: deliverError
 * inspects the failed response and, for a redirect with a usable Location, queues a FollowUp
 * instead of reporting the error. Every FollowUp points back to the first request, so body,
 * headers, priority, cancellation and success delivery stay bound to it, while the hop count
 * travels forward from hop to hop.
 */
package com.tencent.tcr.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.utils.StandardCharsets;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * A request whose response body is delivered as a String. When the server answers with a redirect
 * (301, 302, 303, 307, 308) that the HTTP stack did not follow itself, the request is sent again
 * to the Location through the given queue: same method, headers and body (303 turns it into a
 * GET), same listeners, tag and retry policy, at most {@link #MAX_REDIRECTS} times. Subclasses
 * override {@link #getBody()} as usual; the body is taken from them again for each hop.
 */
public class RedirectableRequest extends Request<String> {

    private static final String TAG = "RedirectableRequest";
    private static final int MAX_REDIRECTS = 5;

    private final RequestQueue mQueue;
    private final Response.Listener<String> mListener;
    /**
     * Hops already taken to reach this request: 0 for the first, set by FollowUp to the previous
     * count plus one.
     */
    private int mRedirects;

    public RedirectableRequest(RequestQueue queue, int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mQueue = queue;
        mListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from Content-Type, UTF-8 when none is named; an unknown name
            // throws and falls back to UTF-8 below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Only an error carrying a network response with a redirect status and a non-empty,
        // resolvable Location gives a non-null location.
        String location = getRedirectLocation(error);
        if (location != null && mQueue != null) {
            // Worked limit: the first request has mRedirects 0, so follow-ups with counts 1 to 5
            // can be queued; a request whose count is 5 reports the error.
            if (mRedirects < MAX_REDIRECTS) {
                int status = error.networkResponse.statusCode;
                // 303 switches to GET as HTTP defines it; 301, 302, 307 and 308 keep the original
                // method.
                int method = status == 303 ? Method.GET : getMethod();
                LogUtils.i(TAG, "redirect " + status + " " + getUrl() + " -> " + location);
                // Returning here keeps the error listener silent; the outcome comes from the
                // follow-up.
                mQueue.add(new FollowUp(this, method, location));
                return;
            }
            LogUtils.w(TAG, "too many redirects at " + getUrl());
        }
        // Non-redirects, a null queue and an exhausted hop count all deliver the original error.
        super.deliverError(error);
    }

    /**
     * The absolute target of a redirect answer, or null when the error is no redirect.
     */
    private String getRedirectLocation(VolleyError error) {
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response == null) {
            return null;
        }
        int status = response.statusCode;
        if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
            return null;
        }
        String location = null;
        // allHeaders is searched first with a case-insensitive name match; the headers map is the
        // fallback, looked up by the exact name "Location".
        if (response.allHeaders != null) {
            for (Header header : response.allHeaders) {
                if ("Location".equalsIgnoreCase(header.getName())) {
                    location = header.getValue();
                    break;
                }
            }
        }
        if (location == null && response.headers != null) {
            location = response.headers.get("Location");
        }
        if (TextUtils.isEmpty(location)) {
            return null;
        }
        // For example, from a URL whose path is /a/x, Location "c" resolves to /a/c and "/b" to /b
        // on the same host.
        try {
            // A relative Location is resolved against the URL that answered.
            return new URL(new URL(getUrl()), location).toString();
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "bad redirect location " + location);
            return null;
        }
    }

    /**
     * The request sent to a redirect's Location; body, headers and delivery come from the first
     * request.
     */
    private static class FollowUp extends RedirectableRequest {
        private final RedirectableRequest mOrigin;

        FollowUp(RedirectableRequest from, int method, String url) {
            super(from.mQueue, method, url, from.mListener, from.getErrorListener());
            // Taking the origin's origin keeps chains flat: the fifth hop still delegates straight
            // to the first request.
            mOrigin = from instanceof FollowUp ? ((FollowUp) from).mOrigin : from;
            // Set after super(), which leaves the count at 0; this is the value deliverError
            // compares with MAX_REDIRECTS.
            super.mRedirects = from.mRedirects + 1;
            setRetryPolicy(from.getRetryPolicy());
            setTag(from.getTag());
            setShouldCache(from.shouldCache());
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return mOrigin.getBody();
        }

        @Override
        public String getBodyContentType() {
            return mOrigin.getBodyContentType();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return mOrigin.getHeaders();
        }

        @Override
        public Priority getPriority() {
            return mOrigin.getPriority();
        }

        @Override
        public boolean isCanceled() {
            // Cancelling the first request also stops any follow-up queued from it.
            return super.isCanceled() || mOrigin.isCanceled();
        }

        @Override
        protected void deliverResponse(String response) {
            // Delivery goes through the origin, so a subclass's deliverResponse override still
            // runs.
            mOrigin.deliverResponse(response);
        }
    }
}
