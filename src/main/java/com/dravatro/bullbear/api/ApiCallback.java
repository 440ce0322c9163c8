/*
 * Wraps each HTTP call made through OkHttpUtils with shared behaviour. Before a request it checks
 * connectivity: when offline it cancels every request tagged with ApiManager.TAG and briefly shows
 * the app-wide dialog, otherwise it reveals the caller's progress view, which onAfter hides again.
 * The body is parsed into an ApiResult from the JSON "status" and "data" fields. onResponse then
 * handles common statuses, clearing data for 400, 401, 500 and 502 so that code reading
 * result.data afterwards gets null.
 */
package com.dravatro.bullbear.api;

import android.os.Handler;
import android.view.View;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.NetUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class ApiCallback extends Callback<ApiResult> {
    /**
     * May be null, in which case no progress view is shown or hidden.
     */
    private View progressBar;

    public ApiCallback(View view) {
        progressBar = view;
    }

    @Override public void onBefore(Request request, int id) {
        super.onBefore(request, id);

        if (!NetUtil.isNetConnected(BaseApp.mContext)) {
            // Cancels all requests sharing ApiManager.TAG, not just this one.
            OkHttpUtils.getInstance().cancelTag(ApiManager.TAG);

            // Shown only when not already visible, so repeated offline calls do not restart the
            // 10000 ms (10 second) auto-dismiss timer.
            if (BaseApp.dialog != null && !BaseApp.dialog.isShowing()) {
                BaseApp.dialog.show();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (BaseApp.dialog != null)     BaseApp.dialog.dismiss();
                    }
                }, 10000);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public void onAfter(int id) {
        super.onAfter(id);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override public ApiResult parseNetworkResponse(Response response, int id) throws Exception {
        ApiResult apiResult;

        // A non-200 reply keeps the HTTP code as status with null data. For example, a 500 reply
        // reaches onResponse as status 500 and shows the server-error toast. A 200 reply without
        // "status" defaults to 502, which is cleared silently, and a missing "data" becomes an
        // empty string.
        if (response.code() == 200) {
            JSONObject json = new JSONObject(response.body().string());
            int status = json.optInt("status", 502);
            String data = json.optString("data", "");

            apiResult = new ApiResult(status, data);
        } else {
            apiResult = new ApiResult(response.code(), null);
        }

        return apiResult;
    }

    /**
     * Returning true sends every HTTP code to parseNetworkResponse rather than onError.
     */
    @Override public boolean validateReponse(Response response, int id) {
        return true;
    }

    @Override public void inProgress(float progress, long total, int id) {
        super.inProgress(progress, total, id);
    }

    /**
     * Only logs; no toast is shown for transport failures.
     */
    @Override public void onError(Call call, Exception e, int id) {
        BaseApp.LogE("http error", "Call=" + call + ", Exception=" + e + ", id=" + id);
    }

    @Override public void onResponse(ApiResult result, int id) {
        BaseApp.LogE("http", result.toString());

        switch (result.status) {
            case 400:
                result.data = null;
                BaseApp.shortToast(R.string.bad_request);
                break;
            case 401:
                result.data = null;
                BaseApp.shortToast(R.string.token_expire_login);

                // Pending tagged requests are cancelled first so none complete after the
                // activities are finished and the session is logged out.
                OkHttpUtils.getInstance().cancelTag(ApiManager.TAG);
                AppManager.finishAllAndExit();
                AppManager.forceLogout();
                break;
            case 500:
                result.data = null;
                BaseApp.shortToast(R.string.internal_server_error);
                break;
            case 502:
                result.data = null;
                break;
        }
    }
}
