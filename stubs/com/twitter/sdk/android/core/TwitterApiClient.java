// Stand-in for TwitterApiClient of Twitter Kit (com.twitter.sdk.android), which no registry
// serves: only the account service the app calls.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {
    private final AccountService accountService = new AccountService();

    public AccountService getAccountService() {
        return accountService;
    }
}
