// Part of the stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): a tiny
// ContentProvider, declared in the app's manifest, whose onCreate keeps the application context
// so FirebaseInstanceId.getInstance() can reach its SharedPreferences. It serves no data.
package com.google.firebase.iid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class InstanceIdProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            FirebaseInstanceId.setContext(getContext().getApplicationContext());
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
