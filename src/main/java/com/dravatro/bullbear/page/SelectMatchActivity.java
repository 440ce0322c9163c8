/*
 * Runs a match picker. onCreate sets the orientation, binds an empty list to a MatchAdapter and
 * loads the matches. A 200 response replaces the list's contents in place and notifies the
 * adapter. A tap reads the match back through the ListView's adapter, returns it with RESULT_OK
 * and closes the screen.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.MatchAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Match;
import com.dravatro.bullbear.utils.ActivityUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the matches from getMatches (the server sends them by uts, as MatchAdapter's date headers
 * need); a tap returns the match to CreateSoccerActivity (request 333) as extras matchId and
 * matchName.
 */
public class SelectMatchActivity extends BaseActivity {

    View progressBar;
    ListView mListView;
    MatchAdapter mListAdapter;
    /**
     * The adapter keeps this list object itself, so it is only ever cleared and refilled, never
     * reassigned.
     */
    List<Match> mListData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the orientation is set before BaseActivity's setup and
        // before the layout is inflated.
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_match);

        progressBar = findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new MatchAdapter(mContext, mListData);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView's adapter returns Object from getItem, hence the cast; the object
                // is the Match held at that position in the shared list.
                Match match = (Match) parent.getAdapter().getItem(position);
                // The name has the same form as the one CreateSoccerActivity shows when editing.
                Intent data = new Intent();
                data.putExtra("matchId", match.getMatchId());
                data.putExtra("matchName", match.getMatchName());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        initData();
    }

    /**
     * Public, so it can be called again to reload; each successful call replaces the whole list
     * and does not append to it.
     */
    public void initData() {
        ApiManager.getMatches(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        // The TypeToken subclass keeps List<Match> as a generic type, so Gson
                        // builds Match objects rather than maps.
                        Type type = new TypeToken<List<Match>>() {
                        }.getType();
                        List<Match> matches = Params.gson.fromJson(result.data, type);
                        // No sorting happens here, so the rows keep the server's order.
                        mListData.clear();
                        mListData.addAll(matches);
                        mListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // On failure the previous list stays on screen and the server's text is
                        // shown.
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }
}
