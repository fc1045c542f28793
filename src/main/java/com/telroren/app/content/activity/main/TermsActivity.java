/*
 * Shows the terms of use and the privacy policy on one screen. onCreate sets up the toolbar and
 * the section titles, then calls initTerms. initTerms loads formatted strings, colors the section
 * headings, and adds each paragraph at runtime as TextViews stacked inside two RelativeLayouts
 * from the layout file. Each addTextView call returns the id of the view it just placed, and the
 * next call positions its view below that id. The up button may start LandingActivity depending on
 * an intent extra, while the back key only finishes.
 */
package com.telroren.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.ui.id.ViewIDGenerater;

public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, otherwise they return
        // null and the setText and cast lines would throw.
        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Installing the toolbar as the support action bar is what makes getSupportActionBar on
        // the later line return it; ab is used without a null check, so this order matters.
        setSupportActionBar(toolbar);
        String app_name = getString(R.string.app_name);

        TextView tv_title = (TextView)findViewById(R.id.my_toolbar_title);
        // The visible title is a custom TextView inside the toolbar; the built-in action bar title
        // is hidden further down so the two do not both appear.
        tv_title.setText(getString(R.string.terms_top_title));
        TextView tvTermsTitle = (TextView)findViewById(R.id.tvTermsTitle);
        tvTermsTitle.setText(getString(R.string.terms_title));
        TextView tvPrivacyTitle = (TextView)findViewById(R.id.tvPrivacyTitle);
        tvPrivacyTitle.setText(getString(R.string.terms_privacy_title));
        ActionBar ab = getSupportActionBar();
        // Enables the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        initTerms();
    }

    /**
     * Strings passed app_name are format strings whose placeholder takes the app name; the others
     * are fetched without arguments. For every later entry, the second part of the variable name
     * matches the number label it is given, and each x_0 entry is added through the unnumbered
     * overload.
     */
    private void initTerms() {
        String app_name = getString(R.string.app_name);

        // Parent for the terms paragraphs; every view added through lyTnC stays in this layout,
        // and the BELOW rules only refer to siblings within it.
        RelativeLayout lyTnC = (RelativeLayout) findViewById(R.id.terms_layout);

        SpannableString span_0_0=new SpannableString(getResources().getString(R.string.terms_0_0, app_name));
        Spannable span_1_0=new SpannableString(getResources().getString(R.string.terms_1_0, app_name));
        SpannableString span_1_1=new SpannableString(getResources().getString(R.string.terms_1_1, app_name));
        SpannableString span_1_2=new SpannableString(getResources().getString(R.string.terms_1_2, app_name));
        SpannableString span_1_3=new SpannableString(getResources().getString(R.string.terms_1_3, app_name));
        SpannableString span_1_4=new SpannableString(getResources().getString(R.string.terms_1_4, app_name));
        SpannableString span_1_5=new SpannableString(getResources().getString(R.string.terms_1_5, app_name));
        SpannableString span_1_6=new SpannableString(getResources().getString(R.string.terms_1_6, app_name));

        Spannable span_2_0=new SpannableString(getResources().getString(R.string.terms_2_0));
        SpannableString span_2_1=new SpannableString(getResources().getString(R.string.terms_2_1, app_name));
        SpannableString span_2_2=new SpannableString(getResources().getString(R.string.terms_2_2, app_name));
        SpannableString span_2_3=new SpannableString(getResources().getString(R.string.terms_2_3, app_name));
        SpannableString span_2_4=new SpannableString(getResources().getString(R.string.terms_2_4, app_name));
        SpannableString span_2_5=new SpannableString(getResources().getString(R.string.terms_2_5));
        SpannableString span_2_6=new SpannableString(getResources().getString(R.string.terms_2_6, app_name));
        SpannableString span_2_7=new SpannableString(getResources().getString(R.string.terms_2_7));
        SpannableString span_2_8=new SpannableString(getResources().getString(R.string.terms_2_8, app_name));
        SpannableString span_2_9=new SpannableString(getResources().getString(R.string.terms_2_9));
        SpannableString span_2_10=new SpannableString(getResources().getString(R.string.terms_2_10, app_name));
        SpannableString span_2_11=new SpannableString(getResources().getString(R.string.terms_2_11, app_name));

        Spannable span_3_0=new SpannableString(getResources().getString(R.string.terms_3_0));
        SpannableString span_3_1=new SpannableString(getResources().getString(R.string.terms_3_1));
        SpannableString span_3_2=new SpannableString(getResources().getString(R.string.terms_3_2, app_name));
        SpannableString span_3_3=new SpannableString(getResources().getString(R.string.terms_3_3));
        SpannableString span_3_4=new SpannableString(getResources().getString(R.string.terms_3_4, app_name));
        SpannableString span_3_5=new SpannableString(getResources().getString(R.string.terms_3_5, app_name));
        SpannableString span_3_6=new SpannableString(getResources().getString(R.string.terms_3_6, app_name));
        SpannableString span_3_7=new SpannableString(getResources().getString(R.string.terms_3_7, app_name));
        SpannableString span_3_8=new SpannableString(getResources().getString(R.string.terms_3_8));

        Spannable span_4_0=new SpannableString(getResources().getString(R.string.terms_4_0, app_name));

        // Resolved once and shared by every heading span below; ContextCompat reads the color the
        // same way across API levels.
        int color = ContextCompat.getColor(this, R.color.white_color);

        // The span covers index 0 to length, so the whole heading is colored. Only headings 1 to 4
        // get it; span_0_0 keeps the TextView's default color.
        span_1_0.setSpan(new ForegroundColorSpan(color), 0, span_1_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_2_0.setSpan(new ForegroundColorSpan(color), 0, span_2_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_3_0.setSpan(new ForegroundColorSpan(color), 0, span_3_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_4_0.setSpan(new ForegroundColorSpan(color), 0, span_4_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Starting at 0 means the first view gets no BELOW rule and sits at the top of lyTnC. Each
        // call feeds the returned id into the next: if the first view gets id A, the second view
        // is placed BELOW A, and so on down the chain.
        int lastId = 0;
        lastId = addTextView(span_0_0, lyTnC, lastId, 10);
        lastId = addTextView(span_1_0, lyTnC, lastId, 0);
        // The numbered overload draws a "1. " label with the text to its right, both below the
        // previous view, then returns the text's id so item 2 goes under the text.
        lastId = addTextView(1, span_1_1, lyTnC, lastId, 0);
        lastId = addTextView(2, span_1_2, lyTnC, lastId, 0);
        lastId = addTextView(3, span_1_3, lyTnC, lastId, 0);
        lastId = addTextView(4, span_1_4, lyTnC, lastId, 0);
        lastId = addTextView(5, span_1_5, lyTnC, lastId, 0);
        lastId = addTextView(6, span_1_6, lyTnC, lastId, 0);

        lastId = addTextView(span_2_0, lyTnC, lastId, 0);
        lastId = addTextView(1, span_2_1, lyTnC, lastId, 0);
        lastId = addTextView(2, span_2_2, lyTnC, lastId, 0);
        lastId = addTextView(3, span_2_3, lyTnC, lastId, 0);
        lastId = addTextView(4, span_2_4, lyTnC, lastId, 0);
        lastId = addTextView(5, span_2_5, lyTnC, lastId, 0);
        lastId = addTextView(6, span_2_6, lyTnC, lastId, 0);
        lastId = addTextView(7, span_2_7, lyTnC, lastId, 0);
        lastId = addTextView(8, span_2_8, lyTnC, lastId, 0);
        lastId = addTextView(9, span_2_9, lyTnC, lastId, 0);
        lastId = addTextView(10, span_2_10, lyTnC, lastId, 0);
        lastId = addTextView(11, span_2_11, lyTnC, lastId, 0);

        // Section 3 follows the same pattern: a colored heading, then items labelled 1 to 8, each
        // chained below the previous text.
        lastId = addTextView(span_3_0, lyTnC, lastId, 0);
        lastId = addTextView(1, span_3_1, lyTnC, lastId, 0);
        lastId = addTextView(2, span_3_2, lyTnC, lastId, 0);
        lastId = addTextView(3, span_3_3, lyTnC, lastId, 0);
        lastId = addTextView(4, span_3_4, lyTnC, lastId, 0);
        lastId = addTextView(5, span_3_5, lyTnC, lastId, 0);
        lastId = addTextView(6, span_3_6, lyTnC, lastId, 0);
        lastId = addTextView(7, span_3_7, lyTnC, lastId, 0);
        lastId = addTextView(8, span_3_8, lyTnC, lastId, 0);

        lastId = addTextView(span_4_0, lyTnC, lastId, 0);


        // The privacy paragraphs go into a second RelativeLayout built the same way as the terms
        // layout.
        RelativeLayout lyPrivacy = (RelativeLayout) findViewById(R.id.privacy_layout);

        SpannableString psub_0_0 = new SpannableString(getResources().getString(R.string.privacy_0_0, app_name));
        Spannable psub_1_0 = new SpannableString(getResources().getString(R.string.privacy_1_0, app_name));
        Spannable psub_2_0 = new SpannableString(getResources().getString(R.string.privacy_2_0, app_name));
        SpannableString psub_2_1 = new SpannableString(getResources().getString(R.string.privacy_2_1));
        SpannableString psub_2_2 = new SpannableString(getResources().getString(R.string.privacy_2_2));
        SpannableString psub_2_3 = new SpannableString(getResources().getString(R.string.privacy_2_3, app_name));
        SpannableString psub_2_4 = new SpannableString(getResources().getString(R.string.privacy_2_4));
        SpannableString psub_2_5 = new SpannableString(getResources().getString(R.string.privacy_2_5));
        Spannable psub_3_0 = new SpannableString(getResources().getString(R.string.privacy_3_0, app_name));
        SpannableString psub_3_1 = new SpannableString(getResources().getString(R.string.privacy_3_1));
        SpannableString psub_3_2 = new SpannableString(getResources().getString(R.string.privacy_3_2));
        SpannableString psub_3_3 = new SpannableString(getResources().getString(R.string.privacy_3_3));
        SpannableString psub_3_4 = new SpannableString(getResources().getString(R.string.privacy_3_4, app_name));
        SpannableString psub_3_5 = new SpannableString(getResources().getString(R.string.privacy_3_5, app_name));
        Spannable psub_4_0 = new SpannableString(getResources().getString(R.string.privacy_4_0));
        SpannableString psub_4_1 = new SpannableString(getResources().getString(R.string.privacy_4_1));
        SpannableString psub_4_2 = new SpannableString(getResources().getString(R.string.privacy_4_2));
        SpannableString psub_4_3 = new SpannableString(getResources().getString(R.string.privacy_4_3));
        SpannableString psub_4_4 = new SpannableString(getResources().getString(R.string.privacy_4_4));
        SpannableString psub_4_5 = new SpannableString(getResources().getString(R.string.privacy_4_5));
        Spannable psub_5_0 = new SpannableString(getResources().getString(R.string.privacy_5_0));
        SpannableString psub_5_1 = new SpannableString(getResources().getString(R.string.privacy_5_1, app_name));
        Spannable psub_6_0 = new SpannableString(getResources().getString(R.string.privacy_6_0));
        SpannableString psub_6_1 = new SpannableString(getResources().getString(R.string.privacy_6_1, app_name));
        SpannableString psub_6_2 = new SpannableString(getResources().getString(R.string.privacy_6_2, app_name));

        // These heading spans use the same shared color as the terms headings; psub_0_0, like
        // span_0_0, is left uncolored.
        psub_1_0.setSpan(new ForegroundColorSpan(color), 0, psub_1_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        psub_2_0.setSpan(new ForegroundColorSpan(color), 0, psub_2_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        psub_3_0.setSpan(new ForegroundColorSpan(color), 0, psub_3_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        psub_4_0.setSpan(new ForegroundColorSpan(color), 0, psub_4_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        psub_5_0.setSpan(new ForegroundColorSpan(color), 0, psub_5_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        psub_6_0.setSpan(new ForegroundColorSpan(color), 0, psub_6_0.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The chain must restart at 0 for the new parent, because an id from lyTnC is not a
        // sibling in lyPrivacy and cannot anchor a BELOW rule there.
        lastId = 0;
        lastId = addTextView(psub_0_0, lyPrivacy, lastId, 10);
        lastId = addTextView(psub_1_0, lyPrivacy, lastId, 0);

        lastId = addTextView(psub_2_0, lyPrivacy, lastId, 0);
        lastId = addTextView(1, psub_2_1, lyPrivacy, lastId, 0);
        lastId = addTextView(2, psub_2_2, lyPrivacy, lastId, 0);

        // Items 3 to 5 continue section 2's numbering under the same heading rather than starting
        // a new section.
        lastId = addTextView(3, psub_2_3, lyPrivacy, lastId, 0);
        lastId = addTextView(4, psub_2_4, lyPrivacy, lastId, 0);
        lastId = addTextView(5, psub_2_5, lyPrivacy, lastId, 0);

        lastId = addTextView(psub_3_0, lyPrivacy, lastId, 0);
        lastId = addTextView(1, psub_3_1, lyPrivacy, lastId, 0);
        lastId = addTextView(2, psub_3_2, lyPrivacy, lastId, 0);
        lastId = addTextView(3, psub_3_3, lyPrivacy, lastId, 0);
        lastId = addTextView(4, psub_3_4, lyPrivacy, lastId, 0);
        lastId = addTextView(5, psub_3_5, lyPrivacy, lastId, 0);

        lastId = addTextView(psub_4_0, lyPrivacy, lastId, 0);
        lastId = addTextView(1, psub_4_1, lyPrivacy, lastId, 0);
        lastId = addTextView(2, psub_4_2, lyPrivacy, lastId, 0);
        lastId = addTextView(3, psub_4_3, lyPrivacy, lastId, 0);
        lastId = addTextView(4, psub_4_4, lyPrivacy, lastId, 0);
        lastId = addTextView(5, psub_4_5, lyPrivacy, lastId, 0);

        lastId = addTextView(psub_5_0, lyPrivacy, lastId, 0);
        lastId = addTextView(1, psub_5_1, lyPrivacy, lastId, 0);

        lastId = addTextView(psub_6_0, lyPrivacy, lastId, 0);
        lastId = addTextView(1, psub_6_1, lyPrivacy, lastId, 0);
        lastId = addTextView(2, psub_6_2, lyPrivacy, lastId, 0);

    }


    // Adds a heading below the given view and returns its id for chaining.
    public int addTextView(Spannable title, ViewGroup targetLayout, int belowViewId, int left_margin) {
        // Later calls place views BELOW this id, so it must differ from its siblings' ids. It must
        // also be positive, since callers only add a BELOW rule when the id passed back is greater
        // than 0.
        TextView tv = new TextView(this);
        tv.setId(ViewIDGenerater.generateViewId());
        // The plain float overload of setTextSize is in sp, so headings scale with the user's font
        // setting.
        tv.setTextSize(15);
        tv.setText(title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // A belowViewId of 0 marks the first view in a layout; with no vertical rule,
        // RelativeLayout puts it at the top.
        if(belowViewId>0) {
            params.addRule(RelativeLayout.BELOW, belowViewId);
        }
        targetLayout.addView(tv, params);
        // Returning the new id is what lets initTerms thread lastId from call to call.
        return tv.getId();
    }

    // Adds a numbered item (number label plus text) and returns the text view's id for chaining.
    public int addTextView(int offset, Spannable title, ViewGroup targetLayout, int belowViewId, int top_margin) {
        // The label TextView is smaller than the text (12 vs 15 sp) and shows the offset followed
        // by ". ", e.g. offset 3 gives "3. ".
        TextView tv_no = new TextView(this);
        tv_no.setId(ViewIDGenerater.generateViewId());
        tv_no.setTextSize(12);
        tv_no.setText(offset+". ");
        RelativeLayout.LayoutParams params_no = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes left, top, right, bottom in pixels, so 15 is a raw pixel gap between
        // label and text. The same top_margin goes on both views so their tops line up; every
        // caller in initTerms passes 0.
        params_no.setMargins(0, top_margin, 15, 0);
        params_no.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if(belowViewId>0) {
            params_no.addRule(RelativeLayout.BELOW, belowViewId);
        }
        targetLayout.addView(tv_no, params_no);

        TextView tv = new TextView(this);
        // The text needs its own id because it is the value returned and becomes the anchor for
        // the next item.
        tv.setId(ViewIDGenerater.generateViewId());
        tv.setTextSize(15);
        tv.setText(title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The right margin comes from a dimension resource converted to pixels; the int cast drops
        // any fraction.
        params.setMargins(0, top_margin, (int)getResources().getDimension(R.dimen.Value_10dp), 0);
        // RIGHT_OF the label plus BELOW the same previous view puts label and text side by side on
        // one row.
        params.addRule(RelativeLayout.RIGHT_OF, tv_no.getId());

        if(belowViewId>0) {
            params.addRule(RelativeLayout.BELOW, belowViewId);
        }
        targetLayout.addView(tv, params);
        // The text's id is returned rather than the label's. When the text wraps onto several
        // lines it is taller than its one-line label, and anchoring the next item to the label
        // would overlap the wrapped lines.
        return tv.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so it repeats each time the screen comes
        // back to the foreground.
        AppPixel.setScreenName(this, "TermsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Only when the comFrom extra is present and equal to "landing" is LandingActivity
            // started before closing. The null check keeps equals from being called on a missing
            // string value.
            if (getIntent().hasExtra("comFrom") && getIntent().getStringExtra("comFrom") != null && getIntent().getStringExtra("comFrom").equals("landing")) {
                Intent it = new Intent(this, LandingActivity.class);
                startActivity(it);
            }
            // The screen closes in both cases, and returning true marks the up click as handled.
            finish();
            return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and, unlike the up button, never starts LandingActivity,
        // whatever the comFrom extra holds.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        // Keys other than back keep the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

}
