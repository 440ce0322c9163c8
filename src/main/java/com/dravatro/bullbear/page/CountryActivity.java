/*
 * Runs a country picker. onCreate binds an empty list to a CountryAdapter, sets the tap handler
 * and then requests the countries. A 200 response refills that same list in place and notifies the
 * adapter; any other status shows the server's text as a toast and leaves the list as it was.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.CountryAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Country;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries from ApiManager.getCountryList. SignupActivity and ProfileActivity start it
 * for result (request 1111); a tap returns RESULT_OK with "countryId" (int) and "countryFlag" (the
 * flag's URL).
 */
public class CountryActivity extends BaseActivity {
    private View progressBar;
    ListView mListView;
    CountryAdapter mListAdapter;
    /**
     * The adapter keeps this list object itself, so it must be changed in place and never
     * reassigned.
     */
    List<Country> mListData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        progressBar = findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new CountryAdapter(mContext, mListData);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = mListAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("countryId", country.getCountryId());
                intent.putExtra("countryFlag", country.getCountryFlag());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        initData();
    }

    private void initData() {
        ApiManager.getCountryList(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        // The anonymous TypeToken subclass keeps the generic List<Country> type,
                        // which List.class would lose, so Gson builds Country objects rather than
                        // maps.
                        Type type = new TypeToken<List<Country>>() {
                        }.getType();
                        List<Country> list = Params.gson.fromJson(result.data, type);
                        // Clearing and refilling, instead of assigning a new list, keeps the
                        // adapter's reference valid, and notifyDataSetChanged then redraws the
                        // rows from it.
                        mListData.clear();
                        mListData.addAll(list);
                        mListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // On failure, result.data is shown as the message as it stands.
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }
}
