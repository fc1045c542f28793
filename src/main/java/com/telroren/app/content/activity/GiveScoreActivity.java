/*
 * Screen that fetches either a promo code or a "CM" value from the server and shows the matching
 * unlock instructions, chosen by the "isCode" extra. onCreate shows the progress layout, hides the
 * copy button and starts getCodeOrCM. When didGiveScoreRequest_GetCodeOrCMFinished fires, it fills
 * in the texts and styled spans, wires the buttons, then hides the progress layout and reveals the
 * copy button. In CM mode the complete button sends the promo fields with the entered Google Play
 * ID through saveGoogleUserName. Success toasts and closes the screen; errors re-enable the button
 * and alert.
 */
package com.telroren.app.content.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.GiveScoreRequest;

public class GiveScoreActivity extends AppCompatActivity implements GiveScoreRequest.Delegate{

    private GiveScoreRequest mGiveScoreRequest;
    /**
     * Defaults to true, so the code flow is shown unless the extra says otherwise.
     */
    private boolean isCode = true;
    private String promoCode = "";
    /**
     * Only one of promoCode or promoCM/promoCMPkey is filled per run, depending on isCode; the
     * other keeps its empty default.
     */
    private String promoCM = "";
    private String promoCMPkey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set View
        setContentView(R.layout.activity_android_campaign_give_score);

        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCopy).setVisibility(View.GONE);
		// noinspection ConstantConditions
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent myIntent = getIntent();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mGiveScoreRequest = new GiveScoreRequest(GiveScoreActivity.this);
        mGiveScoreRequest.mDelegate = this;

        // The finished callback reads isCode to pick its layout, so the flag parsed below decides
        // which flow is rendered.
        mGiveScoreRequest.getCodeOrCM();

        if(myIntent.hasExtra("isCode")){
            // The extra is read as a String, and Boolean.valueOf yields true only for "true" in
            // any case: "TRUE" gives true, while "yes" or a null value gives false.
            isCode = Boolean.valueOf(myIntent.getStringExtra("isCode")) ;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set Page Name
        AppPixel.setScreenName(this, "GiveScoreActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void didGiveScoreRequest_GetCodeOrCMFinished(String promoCode, String promoCM, String promoCMPkey) {
        if(isCode){
            // Stores the localized label plus the code, so both the display and the copy button
            // use the combined string, not the bare code.
            this.promoCode = getResources().getString(R.string.give_score_my_code) + promoCode;
        }else{
            this.promoCM = promoCM;
            this.promoCMPkey = promoCMPkey;
        }

        ((TextView) findViewById(R.id.tvPromoCode)).setText(isCode?this.promoCode:this.promoCM);

        if(isCode){
            ((TextView) findViewById(R.id.my_toolbar_title)).setText(getResources().getString(R.string.give_score_code_unlock));
            SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_give_star_code));
            // Offsets are fixed character positions in the resource string: 21 to 24, then 34 to
            // its end, get the primary colour. A text shorter than 34 characters would make
            // setSpan throw IndexOutOfBoundsException.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 21, 24, 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 34, getResources().getString(R.string.give_score_give_star_code).length(), 0);
            ((TextView) findViewById(R.id.tvGiveStar)).setText(ss);
            ((TextView) findViewById(R.id.tvTutorial)).setText(getResources().getString(R.string.give_score_code_unlock_tutorial));
            findViewById(R.id.step3Layout).setVisibility(View.GONE);
            findViewById(R.id.dividerStep3).setVisibility(View.GONE);
            findViewById(R.id.tv24HrApproval_Code).setVisibility(View.VISIBLE);
        }else{
            ((TextView) findViewById(R.id.my_toolbar_title)).setText(getResources().getString(R.string.give_score_cm_unlock));
            SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_give_star_cm));
            // Characters 39 to 48 get the primary colour, and everything from 48 to the end is
            // both shrunk and tinted with the light accent colour. The resource text must be at
            // least 48 characters long.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 39, 48, 0);
            ss.setSpan(new RelativeSizeSpan(0.8f), 48, getResources().getString(R.string.give_score_give_star_cm).length(), 0);  //8 for smaller
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccentLight)), 48, getResources().getString(R.string.give_score_give_star_cm).length(), 0);
            ((TextView) findViewById(R.id.tvGiveStar)).setText(ss);
            ((TextView) findViewById(R.id.tvTutorial)).setText(getResources().getString(R.string.give_score_cm_unlock_tutorial));
            findViewById(R.id.step3Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerStep3).setVisibility(View.VISIBLE);
            findViewById(R.id.tv24HrApproval_Code).setVisibility(View.GONE);

            // The complete listener is attached only in CM mode; in code mode the step-three
            // layout that holds the Google Play ID input is hidden.
            findViewById(R.id.btnComplete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the save finishes or fails; didGiveScoreRequest_Error turns
                    // it back on.
                    findViewById(R.id.btnComplete).setEnabled(false);
                    // In CM mode promoCode is still "", so the request always carries an empty
                    // code alongside the CM value, its key and the trimmed Google Play ID.
                    mGiveScoreRequest.saveGoogleUserName(GiveScoreActivity.this.promoCode, GiveScoreActivity.this.promoCM,GiveScoreActivity.this.promoCMPkey,((TextView) findViewById(R.id.txtGooglePlayID)).getText().toString().trim());
                }
            });
        }

        findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies exactly the text shown in tvPromoCode, so in code mode the label prefix
                // is included.
                ClipData clip = ClipData.newPlainText("label", isCode?GiveScoreActivity.this.promoCode:GiveScoreActivity.this.promoCM);
                clipboard.setPrimaryClip(clip);

                new weDateAlertView(GiveScoreActivity.this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(R.string.finish_copy_go_to_step2)
                        .addButton(R.string.general_confirm,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming the alert closes the screen, since the next step
                                // happens in the store app.
                                finish();
                            }
                        })
                        .show(GiveScoreActivity.this);
            }
        });

        findViewById(R.id.btnGoGooglePlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market: URI with this app's own package name opens its store listing for
                // rating.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

        // The support address comes from the build type, falling back to the HK support email. The
        // formatted text is expected to place it at index 34, so the clickable and coloured spans
        // cover 34 up to 34 plus its length; a 20-character address spans 34 to 54.
        SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_contact_us, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Plain-text send intent with the support address prefilled as recipient, offered
                // through a chooser with an empty title.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)});
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        }, 34, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK).length() + 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 34, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK).length() + 34, 0);
        ((TextView) findViewById(R.id.tvContactUs)).setText(ss);
        ((TextView) findViewById(R.id.tvContactUs)).setMovementMethod(LinkMovementMethod.getInstance());

        // The copy button only becomes visible once a value has arrived, so it cannot copy an
        // empty string before the response.
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.btnCopy).setVisibility(View.VISIBLE);

    }

    @Override
    public void didGiveScoreRequest_SaveGoogleUserNameFinished() {
        // The toast is shown on the activity context before finish(), so it outlives the closing
        // screen.
        Toast.makeText(GiveScoreActivity.this, getResources().getString(R.string.give_score_complete) , Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void didGiveScoreRequest_Error(GiveScoreRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // Resets both pieces of UI that a pending request changes, whichever request failed.
        findViewById(R.id.btnComplete).setEnabled(true);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // When isForceReLogin returns true no alert is raised here; otherwise the message built
        // for this error type is shown with a confirm-only alert.
        if (!GeneralHelper.isForceReLogin(this, errorType, responseCode))
        {
            String msg = "";
            msg = AppGlobal.showErrorMeesageWithType(this, message, errorType, GiveScoreActivity.this, request, requestType, responseCode);
            AppGlobal.showAlertConfirmOnly(GiveScoreActivity.this, msg, null);
        }

    }


}
