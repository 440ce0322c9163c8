/*
 * Shows the signed-in user's referral code and lets them share it. Tapping share builds a
 * plain-text invitation, lists every app that can take it in a dialog, and hands the Facebook app
 * a link through the Facebook share dialog, while any other app gets the text intent directly. The
 * CallbackManager made in onCreate must also get onActivityResult, or the share dialog's success,
 * cancel and error toasts never fire.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.utils.ActivityUtil;

import java.util.List;

// 推荐码页面
public class ReferActivity extends BaseActivity {
    /**
     * Created in onCreate before shareDialog registers its callback on it; onActivityResult feeds
     * it the results it dispatches.
     */
    public CallbackManager callbackManager;
    public ShareDialog shareDialog;
    public View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);

        // Must exist before the registerCallback call below, which ties the share dialog's outcome
        // to this manager.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                BaseApp.shortToast(R.string.share_ok);
            }

            @Override
            public void onCancel() {
                BaseApp.shortToast(R.string.share_cancel);
            }

            @Override
            public void onError(FacebookException error) {
                // The exception's own text is appended, so the toast shows whatever message the
                // SDK reports.
                BaseApp.shortToast("Share error: "+error);
            }
        });

        setContentView(R.layout.activity_refer);
        progressBar = findViewById(R.id.progressBar);

        TextView referView = (TextView)findViewById(R.id.referView);
        // Read from the shared BaseApp.mUser, the same source goShare uses, so the shown code and
        // the shared code match.
        referView.setText(BaseApp.mUser.getReferCode());//邀请码
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the Facebook SDK; without this the callbacks registered in
        // onCreate are never called after a Facebook share.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The View argument is not used; a null or empty referral code returns without opening any
     * dialog.
     */
    public void goShare(View view) {
        String referCode = BaseApp.mUser.getReferCode();
        if (!TextUtils.isEmpty(referCode)) {
            showShareChooser(referCode);
        }
    }//分享

    public void facebookShare(String referCode) {
        String imageUrl = "https://cdn.example/ads/image_share.jpg";
        // Both the image address and the referral code go into the query string of the link, so
        // the shared page gets both values.
        String contentUrl = "http://app.example/referral.php?imageUrl="+imageUrl+"&referCode="+referCode;
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build();
        // Uses the dialog registered in onCreate, so its outcome ends in one of the three toasts.
        shareDialog.show(content);
    }

    //直接调用系统的内容分享功能
    private void showShareChooser(final String referCode) {
        String msg = "Bull Bear - Special Offer for NEW JOIN! " +
                "\nExtra \uD83D\uDCB0 BB$1,000 for you! " +
                "\nJoin together & Earn more! \uD83D\uDE0A " +
                "\nReferral Code: "+ referCode +" " +
                "\nAndroid: https://play.google.com/store/apps/details?id=com.dravatro.bullbear " +
                "\nIOS: https://itunes.apple.com/us/app/bull-bear/idYOUR_APP_STORE_ID?mt=8";
        // Final because the click listener below reuses this same intent, adding a target package
        // before starting it.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);  //直接将文字传到指定应用了
        intent.setType("text/plain");  //纯文本型

        // 列出可用的应用
        final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.share_via)
                .setAdapter(new ShareItemAdapter(activities), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a row position, and the adapter shows this same list in the
                        // same order, so it picks the tapped app.
                        ResolveInfo info = activities.get(which);
                        // The Facebook app gets the link from facebookShare instead of the text
                        // message built above.
                        if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                            //点击了FB
                            facebookShare(referCode);
                        } else {
                            // Naming the package sends the intent straight to the chosen app with
                            // no second system chooser.
                            intent.setPackage(info.activityInfo.packageName);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Feeds the ResolveInfo list to the dialog; row positions equal list indexes, which the click
     * handler relies on.
     */
    public class ShareItemAdapter extends BaseAdapter {
        List<ResolveInfo> list;

        public ShareItemAdapter(List<ResolveInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list has no ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is none to reuse; attachToRoot is false because the
            // list adds the row itself.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_share, parent, false);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            ResolveInfo info = list.get(position);
            // Name and icon come from the package manager, so each row shows the app as the system
            // labels it.
            nameView.setText(info.loadLabel(ReferActivity.this.getPackageManager()));
            iconView.setImageDrawable(info.loadIcon(ReferActivity.this.getPackageManager()));

            return convertView;
        }
    }
}
