// Stand-in for the Callback of the okhttputils library (com.zhy:okhttputils), which no registry
// serves. RequestCall decides when each method runs.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Runs on the calling thread before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** Runs on the main thread after onResponse or onError. */
    public void onAfter(int id) {
    }

    /** Upload or download progress; the stand-in never reports any. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Runs on OkHttp's thread; false sends the response to onError. */
    public boolean validateReponse(Response response, int id) {
        return response.isSuccessful();
    }

    /** Runs on OkHttp's thread after validateReponse accepted the response. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** Runs on the main thread. */
    public abstract void onError(Call call, Exception e, int id);

    /** Runs on the main thread. */
    public abstract void onResponse(T response, int id);
}
