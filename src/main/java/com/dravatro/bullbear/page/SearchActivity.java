/*
 * Runs a live event search: each edit that leaves non-blank trimmed text sends a request, and the
 * reply is parsed from JSON into events. Those events are filtered by BaseApp.isFootball to
 * category 1 as soccer rows or category 0 as normal rows, written into mListData, and shown
 * through MyEventAdapter. A reply for text that is no longer in the box is dropped, so a late
 * answer cannot replace newer results. Tapping a row opens EventActivity with the event's details
 * as extras.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Explode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.MyEventAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.MyEvent;
import com.dravatro.bullbear.utils.ActivityUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// 搜索页面
public class SearchActivity extends BaseActivity {
    private EditText searchEdit;
    ListView mListView;
    MyEventAdapter mListAdapter;
    /**
     * Shared with mListAdapter: search clears and refills this same list in place, then notifies
     * the adapter, so the list must not be replaced by a new one.
     */
    List<MyEvent> mListData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // The Explode enter transition exists only from Lollipop on; older devices open the screen
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(new Explode());
        }   // build transition

        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new MyEventAdapter(mContext, mListData);
        mListView.setAdapter(mListAdapter);
        // Shown while the list is empty: before the first search and whenever the filter keeps no
        // events.
        mListView.setEmptyView(findViewById(R.id.emptyView));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only normal and soccer rows open an event; any other view type ignores the tap.
                int viewType = parent.getAdapter().getItemViewType(position);
                MyEvent myEvent = (MyEvent) parent.getAdapter().getItem(position);
                if (viewType == Params.TYPE_NORMAL || viewType == Params.TYPE_SOCCER) {
                    Intent intent = new Intent(mContext, EventActivity.class);
                    intent.putExtra("eventId", myEvent.event.getEventId());
                    intent.putExtra("eventCategory", myEvent.event.getEventCategory());
                    intent.putExtra("errorImageIdx", myEvent.event.getErrorImageIdx());
                    intent.putExtra("eventImageUrl", myEvent.event.getEventImageUrl());
                    intent.putExtra("matchId", myEvent.event.getMatchId());
                    startActivity(intent);
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed, so blank edits send nothing and the last results stay; deleting
                // "ab" down to "" leaves the rows found for "a".
                String content = s.toString().trim();
                if (!content.isEmpty()) {   // 搜索
                    search(content);
                }
            }
        });
    }

    private void search(final String content) {
        ApiManager.searchEvents(content, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                // The base handler runs first, then the staleness check below.
                super.onResponse(result, id);
                // An answer for older text than the box holds now is dropped.
                if (!content.equals(searchEdit.getText().toString().trim())) return;
                // Only status 200 holds event JSON; otherwise data holds a message, which is shown
                // as a toast.
                if (result.status == 200) {
                    String data = result.data;

                    // The anonymous TypeToken subclass keeps the List<Event> element type so Gson
                    // builds Event objects.
                    Type type = new TypeToken<List<Event>>() {
                    }.getType();
                    List<Event> list = new Gson().fromJson(data, type);
                    // Cleared before refilling so each reply replaces the rows rather than adding
                    // to them.
                    mListData.clear();
                    for (Event event : list) {
                        // With isFootball true and events of category 0, 1 and 1, two soccer rows
                        // result; with it false, only the category-0 event becomes a normal row.
                        if (BaseApp.isFootball) {
                            if (event.getEventCategory() == 1) {    // 显示matches
                                mListData.add(new MyEvent(event, null, Params.TYPE_SOCCER));
                            }
                        } else {
                            if (event.getEventCategory() == 0) {
                                mListData.add(new MyEvent(event, null, Params.TYPE_NORMAL));
                            }
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }
}
