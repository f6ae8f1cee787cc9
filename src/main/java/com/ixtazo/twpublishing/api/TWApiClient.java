/*
 * Calls the api in two ways. execute posts a JSON object over HttpURLConnection and blocks until
 * the JSON answer is read. executeAsync hands a url to a new RecurrentAndroidQuery, which retries
 * and then answers a listener. getDefaultJsonPostObject gives a post body that already holds the
 * stored email and password.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client used to call the api: synchronous JSON posts (from an AsyncTask) and asynchronous queries
 */
public class TWApiClient {

    private final Context mContext;

    public TWApiClient(Context context) {
        mContext = context;
    }

    /**
     * @param context application context
     * @return the base url of the api, ending in "/"
     */
    public static String getApiUrl(Context context) {
        return context.getString(R.string.api_url);
    }

    /**
     * @return the post object every api call starts from, holding the stored email and password
     */
    public JSONObject getDefaultJsonPostObject() throws JSONException {
        JSONObject post = new JSONObject();
        // org.json drops a key that is put with a null value, so with no stored email or password
        // the body lacks that key rather than holding null.
        post.put("Email", TWLoginHelper.getEmail(mContext));
        post.put("Password", TWLoginHelper.getPassword(mContext));
        return post;
    }

    /**
     * Posts the given object to the api and returns its answer; not to be called from the main thread
     *
     * @param baseUrl the api url
     * @param path the method's path under the api url
     * @param post the object to post
     * @return the answer of the api
     */
    public JSONObject execute(String baseUrl, String path, JSONObject post) throws TWApiException, JSONException {
        try {
            // The api url ends in "/", so path is given without a leading slash, as in
            // "Session/SessionService.svc/json/Validate_Subscription".
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Writing a request body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(post.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // An HTTP error status makes getInputStream throw, and that becomes a TWApiException
            // below.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            }
            // An answer that is not JSON throws JSONException to the caller, unwrapped.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException e) {
            // The message is the exception's class and text, for example a refused connection when
            // no server listens.
            throw new TWApiException(e.toString());
        }
    }

    /**
     * Runs an asynchronous query, tried again a few times before it reports failure
     *
     * @param url the url to query
     * @param type the type of the answer
     * @param listener the listener receiving the answer on the main thread
     */
    public <T> void executeAsync(String url, Class<T> type, RecurrentAndroidQuery.RecurrentQueryListener<T> listener) {
        new RecurrentAndroidQuery<T>(mContext, url, type, listener).query();
    }
}
