/*
 * Base thread for background HTTP requests: a subclass stores the target with setUrl, then calls
 * executePost or executeGet from its run method to fetch the response body as a string. Both
 * requests share the url field and the same timeout and redirect settings. Each returns null when
 * no url is set or the status is not 200. isSuccessful then reads the body as JSON. The Handler
 * given at construction is kept for subclasses to use.
 */
package com.ss.android.common.thread;

import android.os.Handler;
import android.util.Log;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractThread extends Thread {
    //handler
    protected final Handler mHandler;
    /**
     * Milliseconds, used as both the connect timeout and the socket read timeout, so each phase
     * can wait up to 20 seconds.
     */
    private final int TIMEOUT = 20000;
    /**
     * Stays null until setUrl runs; a null or empty url makes both execute methods skip the
     * request and return null.
     */
    private String url = null;

    public AbstractThread(Handler handler) {
        this.mHandler = handler;
    }

    protected void setUrl(String url) {
        // What is stored is the value returned by NetworkUtils.applyApiBase, not the raw argument,
        // and getUrl returns that value.
        this.url = NetworkUtils.applyApiBase(url);
    }

    protected String getUrl() {
        return this.url;
    }

    /**
     * Returns the body only for status 200 and null otherwise; IOExceptions from the request
     * propagate to the caller after the finally block has run.
     */
    protected String executePost(List<BasicNameValuePair> params)
            throws ClientProtocolException, IOException {
        String result = null;
        if (!StringUtils.isEmpty(getUrl())) {
            HttpPost post = new HttpPost(getUrl());
            // Parameters are form-encoded as UTF-8, so [("id","7"),("name","a b")] is sent as
            // id=7&name=a+b.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(entity);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            // Redirects are followed by the client, so the status checked below is the one from
            // the final response.
            HttpClientParams.setRedirecting(httpParameters, true);
            // A new client is built on every call, so no connections are shared between requests;
            // it is shut down when the call ends.
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            try {
                Log.v("AbstractThread.executePost", "url=" + getUrl());
                HttpResponse response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                // For any other status, such as 404 or 500, the body is not read and the method
                // returns null.
                if (statusCode == HttpStatus.SC_OK) {
                    // No default charset is passed here, so a response that declares none is
                    // decoded with HttpClient's own default rather than UTF-8 as in executeGet.
                    result = EntityUtils.toString(response.getEntity());
                }
            } finally {
                // Running in finally releases the client's connections even when execute or
                // reading the body throws.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Follows the same contract as executePost: the body on status 200, null for an empty url or
     * any other status.
     */
    protected String executeGet() throws ClientProtocolException, IOException {
        String result = null;
        if (!StringUtils.isEmpty(getUrl())) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            HttpClientParams.setRedirecting(httpParameters, true);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            try {
                Log.v("AbstractThread.executeGet", "url=" + getUrl());
                HttpGet get = new HttpGet(getUrl());
                HttpResponse response = httpClient.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.v("AbstractThread.executeGet", "statusCode=" + statusCode);
                if (statusCode == HttpStatus.SC_OK) {
                    // UTF-8 is applied only when the response declares no charset of its own.
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * A null result gives false. Text that is not JSON, or that has no "message" key, throws
     * JSONException. The match is exact and case-sensitive, so "Success" gives false.
     */
    protected boolean isSuccessful(String result) throws JSONException {
        if (result != null) {
            JSONObject jsonObj = new JSONObject(result);
            String message = jsonObj.getString("message");
            if ("success".equals(message)) {
                return true;
            }
        }
        return false;
    }
}
