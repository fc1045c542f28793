/*
 * Shows a choice list for one profile field named by the typeName extra and returns the chosen key
 * and display value through setResult. onCreate reads the extras and builds valPairList from one
 * of three sources: a JSON object for "userbcchat", fixed pairs for "gender" and "receiveemail",
 * or the build-in type map for any other type. It may also add an empty-key entry. The types
 * interest, relationship, personality and lovercriteria use MultiSelectRecyclerViewAdapter, whose
 * row clicks come back through onItemClicked and onItemLongClicked and are returned from the
 * confirm menu item. All other types use TypeAdapter, which returns and finishes on a single tap.
 */
package com.telroren.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETKeyValuePair;
import com.telroren.app.framework.connection.ETKeyValuePairList;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeSelectionActivity extends AppCompatActivity implements MultiSelectRecyclerViewAdapter.ViewHolder.ClickListener {
    /**
     * Built once in onCreate and passed to whichever adapter is chosen, which reads it by
     * position.
     */
    private ETKeyValuePairList valPairList;
    /**
     * Set only for the four multi-select types; the confirm action reads it only on that path, and
     * toggleSelection is reached through that adapter's click callbacks.
     */
    private MultiSelectRecyclerViewAdapter mAdapter;
    private String emptySelectionVal = "", typeName = "", typeKey = "", typeTitle = "",
            message = "", approvalStatus = "", selectionVals = "";
    private boolean mUsedByYesNo = false, mUsedByUserBCChat = false;
    private boolean mNotShowSelectMessage = false;
    private String comeFrom = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();
        if (intent.hasExtra("typeName") && intent.getStringExtra("typeName") != null) {
            typeName = intent.getStringExtra("typeName");
        }

        if (intent.hasExtra("typeKey") && intent.getStringExtra("typeKey") != null) {
            typeKey = intent.getStringExtra("typeKey");
        }

        if (intent.hasExtra("emptySelectionVal") && intent.getStringExtra("emptySelectionVal") != null) {
            emptySelectionVal = intent.getStringExtra("emptySelectionVal");
        }

        // The extras below are read only for "userbcchat"; for every other type these fields keep
        // their empty or false defaults.
        if(typeName.equals("userbcchat")) {
            if (intent.hasExtra("typeTitle") && intent.getStringExtra("typeTitle") != null) {
                typeTitle = intent.getStringExtra("typeTitle");
            }

            if (intent.hasExtra("Message") && intent.getStringExtra("Message") != null) {
                message = intent.getStringExtra("Message");
            }

            if (intent.hasExtra("approvalStatus") && intent.getStringExtra("approvalStatus") != null) {
                approvalStatus = intent.getStringExtra("approvalStatus");
            }

            if (intent.hasExtra("selectionVals") && intent.getStringExtra("selectionVals") != null) {
                selectionVals = intent.getStringExtra("selectionVals");
            }

            if (intent.hasExtra("comeFrom")) {
                comeFrom = intent.getStringExtra("comeFrom");
            }

            mUsedByYesNo = intent.getBooleanExtra("mUsedByYesNo", false);
            mUsedByUserBCChat = intent.getBooleanExtra("mUsedByUserBCChat", false);
            mNotShowSelectMessage = intent.getBooleanExtra("mNotShowSelectMessage", false);

            // A key of "null" in any case becomes empty, so no row counts as chosen unless an
            // empty-key entry is present, which TypeAdapter then checks.
            if(typeKey.toLowerCase().equals("null"))
                typeKey = "";
        }


        String headerText = typeName;
        // The toolbar title falls back to typeName when typeTitle is absent or only whitespace.
        if (intent.hasExtra("typeTitle") && intent.getStringExtra("typeTitle") != null && !intent.getStringExtra("typeTitle").trim().isEmpty()) {
            headerText = intent.getStringExtra("typeTitle");
        }

        TextView headerView = (TextView) findViewById(R.id.my_toolbar_title);
        headerView.setText(headerText);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here is handled by the android.R.id.home case in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.type_recycler_view);
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        recycler.setLayoutManager(new LinearLayoutManager(this));

        try {
            AppBuildInType mAppBuildInType = AppBuildInType.SharedBuildType();
            // When no shared build-in type is available nothing is built and the recycler gets no
            // adapter.
            if (mAppBuildInType != null) {
                valPairList = new ETKeyValuePairList();
                if(typeName.equals("userbcchat")) {
                    // Each JSON name becomes a key and its trimmed string the label, so {"y":" Yes
                    // "} yields the pair (y, Yes). An empty or malformed selectionVals throws
                    // JSONException, which the catch below logs, leaving the list without an
                    // adapter.
                    JSONObject jObj = new JSONObject(selectionVals);
                    for (int i = 0 ; i<jObj.length() ; i++) {
                        valPairList.add(jObj.names().get(i).toString(), jObj.getString(jObj.names().get(i).toString()).trim());
                    }
                }
                else if(typeName.equals("gender")){
                    valPairList.add("male", getResources().getString(R.string.general_male));
                    valPairList.add("female", getResources().getString(R.string.general_female));
                } else if(typeName.equals("receiveemail")){
                    valPairList.add("true", getResources().getString(R.string.type_select_receive));
                    valPairList.add("false", getResources().getString(R.string.type_select_not_receive));
                }
                else {
                    // Map values "female" and "male" are swapped for their localized labels; any
                    // other value is shown as stored.
                    Map mapValue = mAppBuildInType.getMapValue(typeName, null);
                    if (mapValue != null) {
                        for(String key : (Set<String>) mapValue.keySet()) {
                            String get = (String) mapValue.get(key);
                            if(get.equals("female")){
                                String displayVal = getResources().getString(R.string.general_female);
                                valPairList.add(key, displayVal);
                            } else if(get.equals("male")){
                                String displayVal = getResources().getString(R.string.general_male);
                                valPairList.add(key, displayVal, 0);
                            }
                            else
                                valPairList.add(key, get);
                        }
                    }
                    else if(!AccountHelper.SharedHelper(MyApplication.getApplication()).mIsReloadData){
                        // With no map for this type, a reload is requested only while the flag is
                        // clear; setting it before doReopen makes later attempts skip the call
                        // while it stays set.
                        AccountHelper.SharedHelper(MyApplication.getApplication()).mIsReloadData = true;
                        AccountHelper.SharedHelper(MyApplication.getApplication()).doReopen();
                    }
                }
                // A non-blank emptySelectionVal adds an entry with key "", which lets the user
                // pick no value.
                if (!emptySelectionVal.trim().isEmpty()) {
                    valPairList.add("", emptySelectionVal, 0);
                }

                if (typeName.equals("interest") || typeName.equals("relationship") || typeName.equals("personality")
                        || typeName.equals("lovercriteria")) {
                    mAdapter = new MultiSelectRecyclerViewAdapter(this, valPairList, typeName, typeKey, this);
                    recycler.setAdapter(mAdapter);
                } else {
                    // This local adapter is separate from the mAdapter field, which stays null for
                    // these types.
                    TypeAdapter mAdapter = new TypeAdapter(this, valPairList, typeName, typeKey);
                    // An empty listener is still set because TypeAdapter attaches row click
                    // handlers only when one exists; with it, a tap anywhere on the row selects.
                    mAdapter.setOnItemClickListener(new TypeAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                        }
                    });
                    recycler.setAdapter(mAdapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is reported on every resume, not only on creation.
        AppPixel.setScreenName(this, "TypeSelectionActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the multi-select types get the confirm item; returning true still lets the menu
        // show.
        if (typeName.equals("interest") || typeName.equals("relationship") || typeName.equals("personality")
                || typeName.equals("lovercriteria")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_type_select, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // Leaving through the up arrow sets no result, so the caller sees the default
                // canceled result.
                finish();
                return true;
            }
            case R.id.action_confirm: {
                if (typeName.equals("interest") || typeName.equals("relationship") || typeName.equals("personality")
                        || typeName.equals("lovercriteria")) {
                    String typeVal = "";
                    String typeKeyVal = "";

                    // Selected positions are joined in the order getSelectedItems gives them. With
                    // pairs (a, Apple), (b, Bee), (c, Cat) and positions 0 and 2, typeVal becomes
                    // "Apple, Cat" and typeKey "a|c". With none selected, both are empty.
                    for (Integer item_id : mAdapter.getSelectedItems()) {
                        typeVal = typeVal + (typeVal.isEmpty() ? "" : ", ") + ((ETKeyValuePair) mAdapter.mDataset.get(item_id.intValue())).value.toString();
                        typeKeyVal = typeKeyVal + (typeKeyVal.isEmpty() ? "" : "|") + ((ETKeyValuePair) mAdapter.mDataset.get(item_id.intValue())).key.toString();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("typeName", typeName);
                    intent.putExtra("typeVal", typeVal);
                    intent.putExtra("typeKey", typeKeyVal);
                    setResult(-1, intent);
                }

                // For other types confirm only finishes without a result, though the item is
                // inflated only for multi-select types.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int position) {
        toggleSelection(position);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // A long press toggles the row the same way as a tap and returns true to consume the
        // event.
        toggleSelection(position);
        return true;
    }

    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
    }
}
