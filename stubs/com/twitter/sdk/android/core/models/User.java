// Stand-in for the User model of Twitter Kit (com.twitter.sdk.android), which no registry serves:
// only the fields the app reads.
package com.twitter.sdk.android.core.models;

public class User {
    public String email;
    public String createdAt;
    public String description;
    public String idStr;
    public String name;
    public String profileImageUrl;
    public String profileImageUrlHttps;
    public String screenName;
}
