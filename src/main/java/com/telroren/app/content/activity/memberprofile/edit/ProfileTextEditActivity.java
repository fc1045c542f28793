package com.telroren.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.framework.Pixel.AppPixel;

/**
 * Free-text editor for one own-profile field: the nickname ("name") or the self introduction
 * ("profile"). It checks the text and returns "typeName" and "typeVal" (trimmed) with RESULT_OK;
 * the caller (SelfProfileActivity) sends it to the server. Both fields are checked by the server
 * before others see them, so a rejected value ("valApproved" = "0") shows a banner.
 */
public class ProfileTextEditActivity extends AppCompatActivity {

    /**
     * A nickname must stay below 50 characters, the same limit the sign-up form keeps.
     */
    private static final int MAX_NAME_LENGTH = 49;

    private EditText txtEdit;
    private LinearLayout llReject;
    private TextView lblReject;

    private String typeName = "";
    private String displayVal = "";
    private String valApproved = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_text_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();

        if (intent.getStringExtra("typeName") != null) {
            typeName = intent.getStringExtra("typeName");
        }
        if (intent.getStringExtra("displayVal") != null) {
            displayVal = intent.getStringExtra("displayVal");
        }
        if (intent.getStringExtra("valApproved") != null) {
            valApproved = intent.getStringExtra("valApproved");
        }

        // A blank title falls back to the field name, as in TypeSelectionActivity.
        String title = typeName;
        if (intent.getStringExtra("typeTitle") != null && !intent.getStringExtra("typeTitle").trim().isEmpty()) {
            title = intent.getStringExtra("typeTitle");
        }
        TextView toolbarTitle = (TextView) findViewById(R.id.my_toolbar_title);
        toolbarTitle.setText(title);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        findViewById();

        if (isNameField()) {
            // The nickname is one line; the introduction keeps the multi-line field of the layout.
            txtEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            txtEdit.setSingleLine(true);
        }

        txtEdit.setText(displayVal);
        txtEdit.setSelection(txtEdit.getText().length());

        // Only "0" means rejected; the banner text depends on the field.
        if (valApproved.equals("0")) {
            llReject.setVisibility(View.VISIBLE);
            lblReject.setText(isNameField() ? R.string.self_profile_name_rejected : R.string.profile_intro_rejected);
        } else {
            llReject.setVisibility(View.GONE);
        }
    }

    private void findViewById() {
        txtEdit = (EditText) findViewById(R.id.txtEdit);
        llReject = (LinearLayout) findViewById(R.id.reject_layout);
        lblReject = (TextView) findViewById(R.id.lblReject);
    }

    private boolean isNameField() {
        return typeName.equalsIgnoreCase("name");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ProfileTextEditActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                attemptSave();
                return true;
            case android.R.id.home:
                // Leaving by Up sets no result, so nothing is saved.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The nickname must not be blank and must stay within MAX_NAME_LENGTH; the introduction may be
     * emptied. An unchanged text closes without a result, so the caller sends nothing.
     */
    private void attemptSave() {
        String text = String.valueOf(txtEdit.getText()).trim();
        txtEdit.setError(null);

        if (isNameField()) {
            if (text.isEmpty()) {
                txtEdit.setError(getString(R.string.base_string_required_nickname));
                txtEdit.requestFocus();
                return;
            }
            if (text.length() > MAX_NAME_LENGTH) {
                txtEdit.setError(getString(R.string.self_profile_name_too_long, MAX_NAME_LENGTH));
                txtEdit.requestFocus();
                return;
            }
        }

        if (text.equals(displayVal.trim())) {
            finish();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("typeName", typeName);
        intent.putExtra("typeVal", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
