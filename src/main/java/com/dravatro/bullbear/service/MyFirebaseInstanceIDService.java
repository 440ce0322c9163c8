/*
 * Sends a refreshed Firebase Cloud Messaging token to the server: onTokenRefresh calls refToken,
 * which reads the current token and passes it to ApiManager.pairToken. Nothing is sent while the
 * token is null, and the response goes to the base ApiCallback with no further handling.
 */
package com.dravatro.bullbear.service;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.page.BaseApp;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        refToken();
    }

    private void refToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        BaseApp.LogE("FCM", "Token refreshed");
        if(token==null)
            return;
        // only pair the push token once the user is logged in
        if(!TextUtils.isEmpty(BaseApp.mToken))
            ApiManager.pairToken(token, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                }
            });
    }
}
