/*
 * Creates a soccer event, or edits an existing one when the launching intent carries a nonzero
 * eventId. onCreate reads the extras and wires the views in initView; for an existing event
 * initData then fetches it and fills the form, and goSave validates the form and sends it to
 * createSoccer or updateSoccer. Results from other screens land in shared fields that goSave
 * reads: a photo picked through GraphUtil is uploaded and its returned URL kept in eventImageUrl,
 * SelectMatchActivity supplies matchId, and AddFriendActivity supplies the players array. Editing
 * locks match, pool and odds, and offers a funding dialog that adds to the pool through fundEvent.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.utils.ActivityUtil;
import com.dravatro.bullbear.utils.GraphUtil;
import com.dravatro.bullbear.view.PressButton;
import com.dravatro.bullbear.view.PressImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CreateSoccerActivity extends BaseActivity {

    /**
     * Static, so the values are shared by every instance of this activity and onCreate overwrites
     * both from the intent. errorImageIdx indexes Params.bgFootballEvents for the fallback
     * picture, and eventId 0 means a new event.
     */
    private static int errorImageIdx, eventId;
    /**
     * matchId 0 means no match is chosen and blocks saving; evType holds the position checked in
     * the room-type dialog and is compared with the Params.EVENT_* constants.
     */
    private int matchId, evType;
    /**
     * Request code for AddFriendActivity, recognised in onActivityResult to read the invited
     * players.
     */
    public static final int PLAYERS_REQUEST = 1545;
    /**
     * Stays empty until an upload succeeds or an existing event is loaded, and is sent unchanged
     * with the save request.
     */
    public String eventImageUrl = "";

    private String matchName, hashtag, pool, odd;

    private Event mEvent;
    /**
     * Starts empty so a save without invitations sends no players; each AddFriendActivity result
     * replaces it whole.
     */
    private int[] players = {};

    public View progressBar, inviteButton;
    public EditText nameView, hashtagView,
            descView, poolView, oddView;
    public PressButton typeView, matchView;
    public ImageView imageView;
    public PressImage fundButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_soccer);
        showSave();
        Random random = new Random();
        // This random index is used only when the intent has no "errorImageIdx" extra.
        int randomIdx = random.nextInt(Params.bgFootballEvents.length);
        eventId = getIntent().getIntExtra("eventId", 0);
        errorImageIdx = getIntent().getIntExtra("errorImageIdx", randomIdx);
        // eventId and errorImageIdx must be set before initView, which uses them for the fallback
        // image and for locking fields; initData comes last because it writes into the views
        // initView looks up.
        initView();
        GraphUtil.getInstance(true, 2).setOnGraphOKListener(new GraphUtil.OnGraphOKListener() {
            @Override
            public void onGraphOK(Uri uri) {
                File file = new File(uri.getPath());
                try {
                    // Size is in KB: a 3,145,728-byte photo gives 3072, above 2048, and is
                    // compressed; a 1,048,576-byte photo gives 1024 and is sent as is.
                    long size = file.length() / 1024;
                    if (size > 2048) file = GraphUtil.compress(mContext, uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If compression throws, file still points at the original photo, which is
                // uploaded instead; the preview below shows the local image before the upload
                // finishes.
                upload(file);
                Glide.with(mContext).load(uri).into(imageView);
            }
        });
        initData();
    }

    public void initView(){
        progressBar = findViewById(R.id.progressBar);
        inviteButton = findViewById(R.id.inviteButton);
        typeView = (PressButton) findViewById(R.id.typeView);
        imageView = (ImageView) findViewById(R.id.imageView);
        nameView = (EditText) findViewById(R.id.nameView);
        hashtagView = (EditText) findViewById(R.id.hashtagView);
        descView = (EditText) findViewById(R.id.descView);
        poolView = (EditText) findViewById(R.id.poolView);
        oddView = (EditText) findViewById(R.id.oddView);
        matchView = (PressButton) findViewById(R.id.matchView);

        // The image from the intent's URL is loaded, with the indexed background as the error
        // fallback; for an existing event initData reloads it from the server.
        Glide.with(getApplicationContext())
                .load(getIntent().getStringExtra("eventImageUrl"))
                .error(Params.bgFootballEvents[errorImageIdx])
                .into(imageView);

        typeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The room type can be chosen only for a new event; for an existing one the tap
                // does nothing.
                if(eventId <= 0) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checked position becomes evType, and the dialog reopens with it
                            // preselected. Only the private type shows the invite button; a
                            // position matching no case leaves the label as it was.
                            int checkedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            evType = checkedItemPosition;
                            switch (checkedItemPosition) {
                                case Params.EVENT_PUBLIC:
                                    typeView.setText(R.string.ev_public);
                                    inviteButton.setVisibility(View.GONE);
                                    break;
                                case Params.EVENT_FRIEND:
                                    typeView.setText(R.string.ev_friend);
                                    inviteButton.setVisibility(View.GONE);
                                    break;
                                case Params.EVENT_PRIVATE:
                                    typeView.setText(R.string.ev_private);
                                    inviteButton.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(mContext, R.style.AlertTheme)
                            .setTitle(R.string.type_of_room)
                            .setSingleChoiceItems(R.array.event_types, evType, null)
                            .setPositiveButton(R.string.confirm, clickListener)
                            .show();
                }
            }
        });

        hashtagView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String hashtag = s.toString();
                // Keeps Params.JING in front. The setText here fires this watcher again, but the
                // new text already starts with the prefix, so the recursion ends after one pass.
                // The cursor is moved to the end so typing continues after the text.
                if (!hashtag.startsWith(Params.JING)) {
                    hashtagView.setText(Params.JING.concat(hashtagView.getText() + ""));
                    Selection.setSelection(hashtagView.getText(), hashtagView.getText().length());
                }
            }
        });

        poolView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pool = s.toString();
                // Same pattern with Params.DOLLAR; the formatted pools that initData and fundEvent
                // write also gain the prefix this way.
                if (!pool.startsWith(Params.DOLLAR)) {
                    poolView.setText(Params.DOLLAR.concat(poolView.getText() + ""));
                    Selection.setSelection(poolView.getText(), poolView.getText().length());
                }
            }
        });

        oddView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String odd = s.toString();
                // Same pattern with Params.ODD; goSave strips this prefix by dropping two
                // characters, where the other two fields drop one.
                if (!odd.startsWith(Params.ODD)) {
                    oddView.setText(Params.ODD.concat(oddView.getText() + ""));
                    Selection.setSelection(oddView.getText(), oddView.getText().length());
                }
            }
        });

        fundButton = (PressImage) findViewById(R.id.fundButton);
        fundButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View mView = inflater.inflate(R.layout.layout_fund_event, null);
                final EditText poolValueEdit = (EditText) mView.findViewById(R.id.poolValueEdit);
                // The positive button starts with a null listener and is given its own below,
                // after show(), when getButton can return it. That listener does not dismiss the
                // dialog, so it stays open on errors and only fundEvent closes it on success.
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.add_value)
                        .setView(mView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, null)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        poolValueEdit.setError(null);
                        String poolValue = poolValueEdit.getText().toString().trim();
                        if(poolValue.isEmpty()){
                            poolValueEdit.setError(getString(R.string.error_field_required));
                        }else{
                            Double fundValue = parseNumber(poolValueEdit, poolValue);
                            // A null result from parseNumber ends the click without sending
                            // anything.
                            if (fundValue == null) return;
                            // The accepted range is 0 up to the user's net worth inclusive, e.g.
                            // with net worth 300 a fund of 350 is rejected and 300 is accepted.
                            if(fundValue < 0.) {
                                poolValueEdit.setError(getString(R.string.error_fund_negative));
                            }else if(fundValue > BaseApp.mUser.getNetWorth()) {
                                poolValueEdit.setError(getString(R.string.error_fund_too_large));
                            }else{
                                fundEvent(fundValue, dialog);
                            }
                        }
                    }
                });
            }
        });

        // An existing event keeps its match, pool and odds fixed and shows the fund button
        // instead.
        if(eventId != 0){
            matchView.setEnabled(false);
            poolView.setEnabled(false);
            oddView.setEnabled(false);
            fundButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "NewEventPage", null);
        mFirebaseAnalytics.logEvent("NewEventPage", null);
    }

    public void initData(){
        if(eventId == 0) {
            setTitle(R.string.create_event);
        }else {
            setTitle(R.string.update_event);
            // The progress view is handed to the callback while the event loads; the form fields
            // are filled only on status 200.
            ApiManager.getEventInfo(eventId, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    switch (result.status) {
                        case 200:
                            String json = result.data;
                            mEvent = new Gson().fromJson(json, Event.class);
                            nameView.setText(mEvent.getEventName());
                            // Each setText here passes through the text watchers, so the loaded
                            // hashtag, pool and odds gain their prefixes.
                            hashtagView.setText(mEvent.getEventHashtag());
                            descView.setText(mEvent.getEventDesc());
                            poolView.setText(Params.poolFormat.format(mEvent.getEventPool()));
                            oddView.setText(Params.poolFormat.format(mEvent.getEventOdd()));

                            // Same labelling as the type dialog; a type matching no case leaves
                            // the button text unchanged.
                            evType = mEvent.getEventType();
                            switch (evType) {
                                case Params.EVENT_PUBLIC:
                                    typeView.setText(R.string.ev_public);
                                    inviteButton.setVisibility(View.GONE);
                                    break;
                                case Params.EVENT_FRIEND:
                                    typeView.setText(R.string.ev_friend);
                                    inviteButton.setVisibility(View.GONE);
                                    break;
                                case Params.EVENT_PRIVATE:
                                    typeView.setText(R.string.ev_private);
                                    inviteButton.setVisibility(View.VISIBLE);
                                    break;
                            }

                            eventImageUrl = mEvent.getEventImageUrl();
                            // The server's index replaces the one from the intent, so a later save
                            // sends the event's own fallback index.
                            errorImageIdx = mEvent.getErrorImageIdx();
                            Glide.with(getApplicationContext())
                                    .load(eventImageUrl)
                                    .placeholder(R.drawable.colorDraw_SemiTrans)
                                    .error(Params.bgFootballEvents[errorImageIdx])
                                    .into(imageView);

                            // Loading matchId lets goSave pass its match check even though
                            // matchView is locked for existing events.
                            matchId = mEvent.getMatchId();
                            matchView.setText(mEvent.getTeams().home.name + " VS " + mEvent.getTeams().away.name);
                            break;
                        default:
                            BaseApp.longToast(result.data);
                    }
                }
            });
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure, so one problem is reported at a
     * time: name, description, match, pool, odds, then numeric ranges.
     */
    public void goSave(View view){
        nameView.setError(null);
        descView.setError(null);
        poolView.setError(null);
        oddView.setError(null);

        String name = nameView.getText().toString().trim();
        String desc = descView.getText().toString().trim();
        hashtag = hashtagView.getText().toString().trim();
        pool = poolView.getText().toString().trim();
        odd = oddView.getText().toString().trim();
        // Prefixes added by the watchers are removed before checking and sending: one character
        // for the hashtag and pool, two for the odds.
        if(hashtag.startsWith(Params.JING)) hashtag = hashtag.substring(1);
        if(pool.startsWith(Params.DOLLAR)) pool = pool.substring(1);
        if(odd.startsWith(Params.ODD)) odd = odd.substring(2);

        if(name.isEmpty()){
            nameView.setError(getString(R.string.error_field_required));
        }else if(desc.isEmpty()){
            descView.setError(getString(R.string.error_field_required));
        }else if(matchId == 0){
            BaseApp.longToast(R.string.pls_select_match);
        }else if(pool.isEmpty()){
            poolView.setError(getString(R.string.error_field_required));
        }else if(odd.isEmpty()) {
            oddView.setError(getString(R.string.error_field_required));
        }else{
            Double poolSize = parseNumber(poolView, pool);
            if (poolSize == null) return;
            // Range checks apply only to new events, since pool and odds cannot be edited on an
            // existing one; e.g. a new pool of -5 is rejected.
            if (eventId == 0 && poolSize < 0.) {
                poolView.setError(getString(R.string.error_pool_negative));
            }else if(eventId == 0 && poolSize > BaseApp.mUser.getNetWorth()) {
                poolView.setError(getString(R.string.error_pool_too_large));
            }else{
                Double oddValue = parseNumber(oddView, odd);
                if (oddValue == null) return;
                // Odds must lie in 0.1 to 10 inclusive: 0.05 and 12 are rejected, 0.1 and 10 pass.
                if(eventId == 0 && (oddValue < 0.1 || oddValue > 10.)){
                    oddView.setError(getString(R.string.error_odd_out_of_range));
                }else{
                    // The request carries the stripped text of pool and odds, not the parsed
                    // numbers.
                    Map<String,String> params = new HashMap<>();
                    params.put("eventName", name);
                    params.put("eventHashtag", hashtag);
                    params.put("eventDesc", desc);
                    params.put("eventPool", pool);
                    params.put("eventOdd", odd);
                    params.put("eventType", String.valueOf(evType));
                    params.put("errorImageIdx", String.valueOf(errorImageIdx));
                    params.put("eventImageUrl", eventImageUrl);
                    params.put("matchId", String.valueOf(matchId));

                    if(eventId == 0){
                        ApiManager.createSoccer(params, players, new ApiCallback(progressBar){
                            @Override
                            public void onResponse(ApiResult result, int id) {
                                super.onResponse(result, id);
                                switch(result.status){
                                    case 200:
                                        // Both 200 and 201 close the screen once the alert is
                                        // dismissed; 601 and any other status leave the form open
                                        // for another try.
                                        BaseApp.showAlert(mContext, R.string.alert, R.string.new_event_submitted, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                        break;
                                    case 201: //create a new event
                                        BaseApp.showAlert(mContext, R.string.alert, R.string.event_created, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                        break;
                                    case 601:
                                        BaseApp.shortToast(R.string.createEvent_601);
                                        break;
                                    default:
                                        BaseApp.shortToast(result.data);
                                        break;
                                }
                            }
                        });
                    }else{
                        ApiManager.updateSoccer(eventId, params, players, new ApiCallback(progressBar){
                            @Override
                            public void onResponse(ApiResult result, int id) {
                                super.onResponse(result, id);
                                switch(result.status){
                                    // An update keeps the screen open and only shows a toast, so
                                    // editing can go on.
                                    case 200: //update successfully
                                        BaseApp.longToast(R.string.event_updated);
                                        break;
                                    case 201:
                                        BaseApp.shortToast(R.string.info_submitted);
                                        break;
                                    case 601:
                                        BaseApp.shortToast(R.string.updateEvent_601);
                                        break;
                                    default:
                                        BaseApp.shortToast(result.data);
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public void goShowHashtag(View view) {
        final AlertDialog mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                .setView(R.layout.layout_hashtag).show();
        mAlert.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mAlert.dismiss();
            }
        });
    }

    public void goShowOdds(View view) {
        final AlertDialog mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                .setView(R.layout.layout_odds).show();
        mAlert.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mAlert.dismiss();
            }
        });
    }

    public void goSelectMatch(View v) {
        Intent intent = new Intent(mContext, SelectMatchActivity.class);
        startActivityForResult(intent, Params.SELECT_MATCH_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GraphUtil sees every result first, which covers the photo picker, before the match and
        // player results are handled; any result other than RESULT_OK changes nothing here.
        GraphUtil.getInstance(true, 2).onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case Params.SELECT_MATCH_REQUEST:
                    // A missing extra yields 0, which goSave still treats as no match chosen.
                    matchId = data.getIntExtra("matchId", 0);
                    matchName = data.getStringExtra("matchName");
                    matchView.setText(matchName);
                    break;
                case PLAYERS_REQUEST:
                    // Replaces any earlier list; getIntArrayExtra returns null if the extra is
                    // absent.
                    players = data.getIntArrayExtra("players");
                    break;
            }
        }
    }

    public void goTakePhoto(View v) {
        GraphUtil.popUp(this);
    }

    public void upload(File file){
        ApiManager.upload(file, new ApiCallback(progressBar){
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch(result.status){
                    case 200:
                        // On success the server returns the image URL, which goSave sends; after
                        // several uploads the last success wins.
                        eventImageUrl = result.data;
                        BaseApp.longToast(R.string.image_uploaded);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.upload_601);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                }
            }
        });
    }

    public void goAdd(View v){
        Intent intent = new Intent(mContext, AddFriendActivity.class);
        intent.putExtra("eventId", eventId);
        // The chosen players come back under PLAYERS_REQUEST.
        startActivityForResult(intent, PLAYERS_REQUEST);
    }

    public void fundEvent(final double fundValue, final AlertDialog dialog) {
        // Funding needs an existing event; for a new one nothing is sent and the dialog stays
        // open.
        if(eventId != 0) {
            ApiManager.fundEvent(eventId, fundValue, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    switch(result.status) {
                        case 200: //fund event successfully
                            // The pool is updated locally by adding the fund without reloading,
                            // e.g. 500 + 50 = 550. On failure the dialog stays open so the user
                            // can retry.
                            // Before the event info has loaded, that load shows the new pool.
                            if(mEvent != null){
                                mEvent.setEventPool(mEvent.getEventPool() + fundValue);
                                poolView.setText(Params.poolFormat.format(mEvent.getEventPool()));
                            }
                            dialog.dismiss();
                            BaseApp.shortToast(R.string.value_added);
                            break;
                        default:
                            BaseApp.shortToast(result.data);
                            break;
                    }
                }
            });
        }
    }
}
