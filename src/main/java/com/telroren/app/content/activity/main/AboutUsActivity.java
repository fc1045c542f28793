package com.telroren.app.content.activity.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.authorization.TokenHelper;

/**
 * About-us screen: app name, version, a short description, the support address (tap to write a
 * mail) and a link to the terms. No server call. Like TermsActivity it reads the extra "comFrom"
 * (sic): "landing" makes Up return to the landing screen, Back only closes.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        String appName = getString(R.string.app_name);

        TextView tvTitle = (TextView) findViewById(R.id.my_toolbar_title);
        tvTitle.setText(getString(R.string.about_us_title));

        TextView tvAppName = (TextView) findViewById(R.id.tvAboutAppName);
        tvAppName.setText(appName);

        TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
        tvVersion.setText(getString(R.string.about_us_version, DeviceInfo.getVersionName(this)));

        TextView tvDesc = (TextView) findViewById(R.id.tvAboutDesc);
        tvDesc.setText(getString(R.string.about_us_desc, appName));

        // The server's support address when the after-login settings gave one, otherwise the
        // built-in one, as GiveScoreActivity does.
        final String supportEmail = AppBuildInType.SharedBuildType().getStringValue(AppBuildInType.Email_Support, AppGlobal.Support_Email_HK);
        TextView tvContact = (TextView) findViewById(R.id.tvAboutContact);
        tvContact.setText(getString(R.string.about_us_contact, supportEmail));
        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // No mail app on the device: nothing to open.
                }
            }
        });

        findViewById(R.id.tvAboutTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "comFrom": Up on the terms screen just comes back here.
                startActivity(new Intent(AboutUsActivity.this, TermsActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "AboutUsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A web prompt can open this screen with "landing" for a logged-in member too, so the
            // landing screen is opened only when no login token is held.
            String comFrom = getIntent().getStringExtra("comFrom");
            if ("landing".equals(comFrom) && TokenHelper.Selected_TokenInfo == null) {
                Intent intent = new Intent(this, LandingActivity.class);
                // Brings back the landing screen this one was opened from instead of stacking a
                // second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
