package com.telroren.app.content.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.framework.Pixel.AppPixel;

/**
 * Settings screen: a toolbar over SettingFragment. The layout gives the fragment the loadingView
 * and contentView it swaps once its right check answers. With the boolean extra
 * "NotificationSetting" (from the notification prompt and web prompts) the notification
 * frequency screen is opened on top at once, so Back lands on the settings list.
 */
public class SettingActivity extends AppCompatActivity {

    private static final String TAG_SETTING_FRAGMENT = "SettingFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.my_toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.setting_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // After a re-creation the fragment manager restores the fragment itself, and the
        // notification screen is already on the stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentView, new SettingFragment(), TAG_SETTING_FRAGMENT)
                    .commit();

            if (getIntent().getBooleanExtra("NotificationSetting", false)) {
                startActivity(new Intent(this, NotificationSettingActivity.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "SettingActivity");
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
