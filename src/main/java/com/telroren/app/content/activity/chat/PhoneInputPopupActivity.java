/*
 * Shows a popup where the user picks a country code and types a phone number, then hands both back
 * to the calling screen. onCreate binds the views, reads the intent extras, fills in the default
 * code, opens the keyboard and wires the buttons, in that order. Confirm returns the code, the
 * trimmed phone and the caller's option and position with RESULT_OK. Cancel, the back key and
 * confirm all close through finishAct, which adds a slide exit animation. The code list comes from
 * the built-in "countryCode" map and can be picked only when canEditCountryCode is true.
 */
package com.telroren.app.content.activity.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.HashMap;
import java.util.Map;

public class PhoneInputPopupActivity extends AppCompatActivity {

    //views
    private LinearLayout popup_bg, llCountryCode;
    private TextView tvCountryCode;
    private ImageView ivCountryCodeArrow;
    private EditText etInput;
    private Button btnCancel, btnConfirm;

    //variable
    private String defCode;
    /**
     * Not read here; option and position are copied unchanged into the result intent on confirm.
     */
    private int option;
    private int position;
    /**
     * Defaults to false, which hides the arrow and attaches no picker listener to llCountryCode.
     */
    private boolean canEditCountryCode;

    //var
    private String[] mCountryCodeArr;

    /*****************************************************************************************
     * ANDROID LIFECYCLE
     *****************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_input_popup);

        // Views must be bound before initView and setListener use them, and initVar must run
        // before initView because initView reads defCode and canEditCountryCode.
        findViewById();

        initVar();

        initView();

        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes with the slide animation; the key event is still passed to the superclass
            // afterwards.
            finishAct();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Screen tracking
     */
    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "PhoneInputPopupActivity");
    }

    /*****************************************************************************************
     * HELPER
     *****************************************************************************************/

    private void findViewById() {
        popup_bg = (LinearLayout) findViewById(R.id.popup_bg);
        llCountryCode = (LinearLayout) findViewById(R.id.llCountryCode);
        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        ivCountryCodeArrow = (ImageView) findViewById(R.id.ivCountryCodeArrow);
        etInput = (EditText) findViewById(R.id.etInput);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
    }

    private void initVar() {
        //Get country code static list
        AppBuildInType buildInType = AppBuildInType.SharedBuildType();
        // Only the map's values are shown in the picker; the keys are ignored. The empty default
        // gives an empty picker.
        Map<String, String> countryCodeMap = buildInType.getMapValue("countryCode", new HashMap<String, String>());
        mCountryCodeArr = countryCodeMap.values().toArray(new String[0]);

        //get bundle data
        Bundle bundle = getIntent().getExtras();
        // Without extras every field keeps its Java default: null code, option and position 0, and
        // no code editing.
        if (bundle != null) {
            defCode = bundle.getString("defCode","");
            option = bundle.getInt("option",0);
            position = bundle.getInt("position",0);
            canEditCountryCode = bundle.getBoolean("canEditCountryCode",false);
        }
    }

    private void initView() {
        //country
        tvCountryCode.setText(defCode);

        //set edit of country code
        if (canEditCountryCode) {
            ivCountryCodeArrow.setVisibility(View.VISIBLE);
        } else {
            ivCountryCodeArrow.setVisibility(View.INVISIBLE);
        }

        // The keyboard is requested 300 ms later through a Handler on this thread, not at once.
        tvCountryCode.requestFocus();
        //show keyboard
        new Handler().postDelayed(new Runnable() {
            public void run() {
                GeneralHelper.showKeyboard(PhoneInputPopupActivity.this);
            }
        }, 300);
    }

    private void setListener() {
        //change country code only when allowed
        if (canEditCountryCode) {
            llCountryCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhoneInputPopupActivity.this,R.style.CustomDialog);

                    builder.setTitle(getResources().getString(R.string.self_profile_country_code_title));

                    builder.setItems(mCountryCodeArr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position of the selected item
                            String code = mCountryCodeArr[which].replaceAll("\\D+","");
                            // Shows only the digits left after every non-digit run is removed, so
                            // "+60 Malaysia" becomes "60".
                            tvCountryCode.setText(code);
                        }
                    });

                    builder.show();
                }
            });
        }

        //confirm
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds defCode or the digits of the last picked entry.
                String countryCode = tvCountryCode.getText().toString();
                // Only surrounding whitespace is removed; no other check is made, so an empty
                // string can be returned.
                String phone = etInput.getText().toString().trim();

                //callback result
                Intent intent = new Intent();
                intent.putExtra("countryCode", countryCode);
                intent.putExtra("phone", phone);
                intent.putExtra("option", option);
                intent.putExtra("position", position);
                // RESULT_OK is set only here; cancel and back close without setting any result.
                setResult(RESULT_OK, intent);
                finishAct();
            }
        });

        //cancel
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAct();
            }
        });
    }

    /**
     * finish runs first, then AnimationHelper applies the exit slide to this activity.
     */
    private void finishAct() {
        finish();
        AnimationHelper.finishExitSlideTop(this);
    }
}
