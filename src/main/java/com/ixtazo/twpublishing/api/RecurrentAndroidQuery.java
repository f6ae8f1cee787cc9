/*
 * Runs one AQuery ajax request and, while its callback gets a null result, sends the same request
 * again, up to MAX_TRIES calls in all. The listener hears once: with the first non-null result, or
 * with onQueryFailure after the last try.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

/**
 * AQuery query that is tried again a few times before it reports failure
 */
public class RecurrentAndroidQuery<T> {

    private static final int MAX_TRIES = 3;

    /**
     * Listener receiving the answer of the query, or its failure after the last try
     */
    public interface RecurrentQueryListener<T> {
        void onQuerySuccess(T result);
        void onQueryFailure();
    }

    private final Context mContext;
    private final String mUrl;
    private final Class<T> mType;
    private final RecurrentQueryListener<T> mListener;
    private int mTries;

    public RecurrentAndroidQuery(Context context, String url, Class<T> type, RecurrentQueryListener<T> listener) {
        mContext = context;
        mUrl = url;
        mType = type;
        mListener = listener;
    }

    public void query() {
        mTries++;
        new AQuery(mContext).ajax(mUrl, mType, new AjaxCallback<T>() {
            @Override
            public void callback(String url, T result, AjaxStatus status) {
                // Any failed try gives a null result here. mTries counts every query() call on
                // this instance, so with MAX_TRIES 3 the third null result reports failure.
                if (result != null) mListener.onQuerySuccess(result);
                else if (mTries < MAX_TRIES) query();
                else mListener.onQueryFailure();
            }
        });
    }
}
