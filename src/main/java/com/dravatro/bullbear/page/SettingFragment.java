/*
 * Settings screen whose host activity must implement OnMusicSetListener, or onAttach throws. The
 * notification switch is sent to the server with ApiManager.setUser and copied into BaseApp.mUser
 * only on success; the music switch is saved locally and passed to the host; the language choice
 * is saved as an index and restarts the app from SplashActivity. Three links open WebViewActivity,
 * and logout ends the server, Facebook and page-index state. configMe reloads the notification
 * switch once the fragment is both resumed and visible, whichever of the two happens last.
 */
package com.dravatro.bullbear.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.utils.StoreUtil;

// 设置
public class SettingFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so the music switch checks it for null before use.
     */
    private OnMusicSetListener mListener;
    View progressBar;
    Switch notifyView, musicView, soundView;
    TextView localeView, languageView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that lacks the interface makes attaching fail with a RuntimeException naming
        // that host.
        if (context instanceof OnMusicSetListener) {
            mListener = (OnMusicSetListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMusicSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_setting, container, false);

        // 通知设置
        notifyView = (Switch) mView.findViewById(R.id.notifyView);
        // setChecked in configMe also fires this listener when it changes the state, so a refresh
        // from BaseApp.mUser sends a setUser call too.
        notifyView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //更新用户通知设置
                final int notifOn = isChecked ? 1 : 0;
                // The user name and the 1 or 0 flag are sent; the -1 argument is passed as is.
                ApiManager.setUser(notifOn, -1, BaseApp.mUser.getUserName(), new ApiCallback(progressBar) {
                    @Override
                    public void onResponse(ApiResult result, int id) {
                        super.onResponse(result, id);
                        if (result.status == 200) {
                            // The local copy changes only after the server accepts; on failure the
                            // switch keeps its new position while mUser keeps the old value, so
                            // the next configMe sets it back.
                            BaseApp.mUser.setUserNotifyOn(notifOn);
                        } else {
                            BaseApp.shortToast(result.data);
                        }
                    }
                });
            }
        });

        // 音乐
        musicView = (Switch) mView.findViewById(R.id.musicView);
        // Read and applied before the listener is attached, so setting the stored value neither
        // saves it again nor calls the host.
        boolean musicOn = StoreUtil.getBool(getContext(), Params.KEY_MUSIC);
        musicView.setChecked(musicOn);
        musicView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved first, then the host is told, so the stored value is already current when
                // onMusicSet runs.
                StoreUtil.setBool(getContext(), Params.KEY_MUSIC, isChecked);
                if (mListener != null) {
                    mListener.onMusicSet(isChecked);
                }
            }
        });

        // 语言
        localeView = (TextView) mView.findViewById(R.id.localeView);
        languageView = (TextView) mView.findViewById(R.id.languageView);
        final String[] languages = getResources().getStringArray(R.array.languages);
        // The stored index picks straight from the languages array, so it must lie within that
        // array; it is read once when the view is built.
        final int current = StoreUtil.getInt(getContext(), Params.KEY_LOCALE);
        languageView.setText(languages[current]);
        localeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The list listener is null, so the choice lives only in the list's checked row
                // and is read when confirm is pressed.
                new AlertDialog.Builder(getContext(), R.style.AlertTheme)
                    .setTitle(R.string.language)
                    .setSingleChoiceItems(R.array.languages, current, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 选择的语言序号
                            int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();

                            // Choosing the current language does nothing; with current 0 and row 2
                            // picked, 2 is stored and the app restarts from SplashActivity.
                            if (selectedPosition != current) {
                                StoreUtil.setInt(getContext(), Params.KEY_LOCALE, selectedPosition);

                                AppManager.finishAllAndExit();
                                Intent intent = new Intent(getContext(), SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
            }
        });

        // terms of use
        mView.findViewById(R.id.goTermsView).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                // The title goes as a string resource id, an int extra, not as text.
                intent.putExtra("title", R.string.terms_of_use);
                intent.putExtra("link", "https://www.app.example/terms");
                startActivity(intent);
            }
        });

        // Privacy Policy
        mView.findViewById(R.id.goPolicyView).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", R.string.privacy_policy);
                intent.putExtra("link", "https://www.app.example/privacy");
                startActivity(intent);
            }
        });

        // Game Rule
        mView.findViewById(R.id.goRuleView).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", R.string.game_rule);
                intent.putExtra("link", "https://www.app.example/rules");
                startActivity(intent);
            }
        });

        // Logout
        mView.findViewById(R.id.logoutButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                BaseApp.showAlert(getContext(), R.string.logout, R.string.logout_hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The null callback means the server's reply is not acted on here.
                        ApiManager.logout(null);
                        MainActivity.pageIndex = 0; //退出登录时，清空pageIndex

                        // Also ends the Facebook SDK login, so the next Facebook login does not
                        // reuse it.
                        LoginManager.getInstance().logOut();//fb

                        AppManager.finishAllAndExit();
                        AppManager.forceLogout();
                    }
                });
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        // Refreshes only when visible; a fragment resumed while hidden waits for
        // setUserVisibleHint.
        super.onResume();

        if (getUserVisibleHint()) {
            configMe();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check covers a hint that comes before the views exist, when notifyView is
        // still null.
        if (isVisibleToUser && isResumed()) {
            configMe();
        }
    }

    public void configMe() {
        // Skips the refresh once the fragment is detached or being removed.
        if (isDetached() || isRemoving()) {
            return;
        }
        // A stored 1 means notifications are on; any other value leaves the switch off.
        notifyView.setChecked(BaseApp.mUser.getUserNotifyOn() == 1);
    }

    /**
     * Must be implemented by the host activity; onMusicSet gets the new switch state after it is
     * saved.
     */
    public interface OnMusicSetListener {
        void onMusicSet(boolean on);
    }
}
