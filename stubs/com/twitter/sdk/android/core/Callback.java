// Stand-in for Callback of Twitter Kit (com.twitter.sdk.android), which no registry serves: a
// retrofit2 Callback that turns a reply into success(Result) and a failure into failure(TwitterException).
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<>(response.body()));
        } else {
            failure(new TwitterException("HTTP " + response.code()));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request Failure", t));
    }

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
