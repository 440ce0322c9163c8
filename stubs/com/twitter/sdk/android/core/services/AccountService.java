// Stand-in for AccountService of Twitter Kit (com.twitter.sdk.android), which no registry serves.
// verifyCredentials answers with the one stand-in account (StandInAccount), delivered on the
// main looper; nothing goes over the network.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.StandInAccount;
import com.twitter.sdk.android.core.models.User;

import java.io.IOException;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * verifyCredentials gives a fresh one-shot call that answers with a fixed user, built anew per
 * answer. A second execute or enqueue throws IllegalStateException, and a cancel before the answer
 * gives an IOException instead.
 */
public class AccountService {

    /** The flags are accepted; the stand-in account always carries its email. */
    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
        return new UserCall();
    }

    private static User standInUser() {
        User user = new User();
        user.idStr = String.valueOf(StandInAccount.USER_ID);
        user.name = StandInAccount.NAME;
        user.screenName = StandInAccount.SCREEN_NAME;
        user.email = StandInAccount.EMAIL;
        user.createdAt = "Mon Jan 01 00:00:00 +0000 2018";
        user.description = "";
        user.profileImageUrl = "http://example.com/standin_normal.png";
        user.profileImageUrlHttps = "https://example.com/standin_normal.png";
        return user;
    }

    private static class UserCall implements Call<User> {
        private boolean executed;
        private volatile boolean canceled;

        @Override
        public synchronized Response<User> execute() throws IOException {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
            if (canceled) throw new IOException("Canceled");
            return Response.success(standInUser());
        }

        @Override
        public synchronized void enqueue(final Callback<User> callback) {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (canceled) {
                        callback.onFailure(UserCall.this, new IOException("Canceled"));
                    } else {
                        callback.onResponse(UserCall.this, Response.success(standInUser()));
                    }
                }
            });
        }

        @Override
        public synchronized boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public Call<User> clone() {
            return new UserCall();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://example.com/account/verify_credentials").build();
        }
    }
}
