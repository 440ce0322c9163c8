// Stand-in for RequestCall of the okhttputils library (com.zhy:okhttputils), which no registry
// serves. It enqueues the request on OkHttp and runs the Callback in this order: onBefore on the
// calling thread; validateReponse, then parseNetworkResponse on OkHttp's thread; then onResponse
// or onError, then onAfter, on the main looper. A cancelled call ends in onError, never onResponse.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    /** Used by execute(null): the request is sent and its outcome dropped. */
    private static final Callback<Object> NO_CALLBACK = new Callback<Object>() {
        @Override
        public Object parseNetworkResponse(Response response, int id) {
            return null;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }
    };

    private final Request request;
    private final int id = 0;

    public RequestCall(Request request) {
        this.request = request;
    }

    @SuppressWarnings("unchecked")
    public void execute(Callback callback) {
        final Callback<Object> cb = callback == null ? NO_CALLBACK : (Callback<Object>) callback;
        cb.onBefore(request, id);
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailure(call, e, cb);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendFailure(call, new IOException("Canceled"), cb);
                    } else if (!cb.validateReponse(response, id)) {
                        sendFailure(call, new IOException("Response code " + response.code()), cb);
                    } else {
                        sendSuccess(call, cb.parseNetworkResponse(response, id), cb);
                    }
                } catch (Exception e) {
                    sendFailure(call, e, cb);
                } finally {
                    if (response.body() != null) response.body().close();
                }
            }
        });
    }

    private void sendFailure(final Call call, final Exception e, final Callback<Object> cb) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onError(call, e, id);
                cb.onAfter(id);
            }
        });
    }

    private void sendSuccess(final Call call, final Object result, final Callback<Object> cb) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // cancelTag may have run between parsing and this post.
                if (call.isCanceled()) {
                    cb.onError(call, new IOException("Canceled"), id);
                } else {
                    cb.onResponse(result, id);
                }
                cb.onAfter(id);
            }
        });
    }
}
