/*
 * Full screen of the members matched with the signed-in member (both said yes). It hosts
 * ChatMatchedMemberListFragment, reloads it whenever the screen comes back and listens for chat
 * pushes while shown. While it exists, YesNoHelper holds back the new-match pop-ups.
 */
package com.telroren.app.content.activity.matchedMember;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telroren.app.R;
import com.telroren.app.framework.Pixel.AppPixel;

public class ChatMatchedMemberListActivity extends AppCompatActivity {

    /**
     * True while this screen exists; YesNoHelper shows no new-match pop-up then.
     */
    public static boolean isActivityShown = false;

    private static final String Tag_MatchedList = "ChatMatchedMemberListFragment";

    private ChatMatchedMemberListFragment mFragment;
    private boolean mIsFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_matched_member_list);
        isActivityShown = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.matched_member_list_title);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tag_MatchedList);
        if (fragment == null) {
            // The fragment loads its list itself once its view is built.
            fragment = ChatMatchedMemberListFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, Tag_MatchedList)
                    .commit();
        } else {
            mIsFirstResume = false;
        }
        mFragment = (ChatMatchedMemberListFragment) fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityShown = true;
        AppPixel.setScreenName(this, "ChatMatchedMemberListActivity");

        // Coming back (for example from a profile) loads the list again.
        if (mIsFirstResume) {
            mIsFirstResume = false;
        } else {
            mFragment.willBeDisplayed();
        }
        mFragment.registerGCMListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragment.removeGCMListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
