/*
 * Runs the sign-up screen: it collects nickname, gender, birthday, email and password, checks them
 * in attemptSignup, and then hands them to the shared AccountHelper. The same helper also drives a
 * Facebook login started from a button here. In both cases this activity is registered as the
 * helper's delegate, and the Facebook result is passed back to it through onActivityResult. The
 * birthday field can't be typed into. Its text comes only from a date picker that keeps the user
 * between 18 and 70 years of age, and the same text is parsed back when the picker opens again.
 * showProgress swaps the form for a spinner while a request is in flight.
 */
package com.telroren.app.content.activity.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.Calendar;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private EditText mBirthday;
    private EditText mNickName;
    private EditText mEmailView;
    private RadioGroup mGender;
    private EditText mPasswordView;
    /**
     * Shared date-set listener that writes the picked date into mBirthday as year-month-day with
     * zero padding. The focus handler and the click handler both pass it to the dialogs they
     * build, so the field always gets the same format.
     */
    private DatePickerDialog.OnDateSetListener datePickerDialog;

    /**
     * The two views that showProgress swaps: the spinner is shown while a login or sign-up call
     * runs, and the form is shown otherwise.
     */
    private View mProgressView;
    private View mSignupFormView;

    private Button mBtnJoinUs;
    private Button mBtnFbLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Social Login
        mBtnFbLogin = (Button)findViewById(R.id.btnFbLogin);
        // The keyboard is hidden and the spinner shown first. The delegate is set before the login
        // starts, so a failure reaches didLoginFailure and the form comes back. The Facebook
        // result arrives later through onActivityResult.
        mBtnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobal.HiddenSoftKeyboard(SignupActivity.this);
                showProgress(true);
                AccountHelper.SharedHelper(SignupActivity.this).setDelegate(SignupActivity.this);
                AccountHelper.SharedHelper(SignupActivity.this).doLoginWithFacebook();
            }
        });

        mBirthday= (EditText) findViewById(R.id.birthday);
        // With no key listener the field can't be typed into. Its text can only come from the
        // picker, in the exact hyphen format that the open handlers parse back.
        mBirthday.setKeyListener(null);

        datePickerDialog =  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // DatePicker months start at zero, hence the plus one. For example, month index 2
                // and day 5 become 03 and 05, written after the year and a hyphen.
                int month = i1+1;
                String date = String.valueOf(i) +"-" +  ((month < 10) ? "0" : "") + String.valueOf(month) + "-" + ((i2 < 10) ? "0" : "") + String.valueOf(i2);
                mBirthday.setText(date);
            }
        };


        mBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus opens the picker; losing focus does nothing.
                if (b == true) {
                    InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    String date = mBirthday.getText().toString().trim();
                    Calendar c = Calendar.getInstance();
                    // Existing text is split on the hyphen into year, month and day, and the month
                    // goes back to zero-based for Calendar. An empty field starts the picker 18
                    // years before today instead.
                    if (date.isEmpty() == false){
                        String[] parts = date.split(Pattern.quote("-"));
                        c.set(Calendar.YEAR, Integer.parseInt(parts[0]));
                        c.set(Calendar.MONTH, Integer.parseInt(parts[1])-1);
                        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
                    }else{
                        c.add(Calendar.YEAR, -18);
                    }

                    // The dialog reads year, month and day from c at this point. The time fields
                    // set on c a few lines below don't change the date it opens on.
                    DatePickerDialog dialogDate = new DatePickerDialog(SignupActivity.this, R.style.DatePickerDialogTheme ,datePickerDialog, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

                    //set max date to be today-18
                    Calendar c2 = Calendar.getInstance();
                    c2.add(Calendar.YEAR, -18);
                    c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
                    c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
                    c.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));


                    // The upper limit comes from c2: the current moment minus 18 years.
                    dialogDate.getDatePicker().setMaxDate(c2.getTimeInMillis());


                    //set min date to be today-70
                    Calendar c3 = Calendar.getInstance();
                    c3.add(Calendar.YEAR, -70);
                    // Seventy years back plus one day, moved to the first millisecond of that day.
                    // The day exactly seventy years ago can't be picked, but the whole next day
                    // can.
                    c3.add(Calendar.DAY_OF_MONTH, 1);
                    c3.set(Calendar.HOUR_OF_DAY, c3.getMinimum(Calendar.HOUR_OF_DAY));
                    c3.set(Calendar.MINUTE, c3.getMinimum(Calendar.MINUTE));
                    c3.set(Calendar.SECOND, c3.getMinimum(Calendar.SECOND));
                    c3.set(Calendar.MILLISECOND, c3.getMinimum(Calendar.MILLISECOND));

                    dialogDate.getDatePicker().setMinDate(c3.getTimeInMillis());

                    dialogDate.setTitle(getString(R.string.profile_birthday));
                    dialogDate.show();
                }
            }
        });

        // Repeats the focus handler so that a tap on a field that already has focus still opens
        // the picker. The lower bound here is the same seventy years back, so the earliest date
        // allowed does not depend on which path opened the dialog.
        mBirthday.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // Same parsing and same limits as the focus handler,
                                             // except that this path does not hide the soft
                                             // keyboard.
                                             String date = mBirthday.getText().toString().trim();
                                             Calendar c = Calendar.getInstance();
                                             if (date.isEmpty() == false){
                                                 String[] parts = date.split(Pattern.quote("-"));
                                                 c.set(Calendar.YEAR, Integer.parseInt(parts[0]));
                                                 c.set(Calendar.MONTH, Integer.parseInt(parts[1])-1);
                                                 c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
                                             }else{
                                                 c.add(Calendar.YEAR, -18);
                                             }

                                             DatePickerDialog dialogDate = new DatePickerDialog(SignupActivity.this, R.style.DatePickerDialogTheme ,datePickerDialog, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

                                             //set max date to be today-18
                                             Calendar c2 = Calendar.getInstance();
                                             c2.add(Calendar.YEAR, -18);
                                             c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
                                             c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
                                             c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
                                             c.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));


                                             dialogDate.getDatePicker().setMaxDate(c2.getTimeInMillis());


                                             //set min date to be today-70
                                             Calendar c3 = Calendar.getInstance();
                                             c3.add(Calendar.YEAR, -70);
                                             c3.add(Calendar.DAY_OF_MONTH, 1);
                                             c3.set(Calendar.HOUR_OF_DAY, c3.getMinimum(Calendar.HOUR_OF_DAY));
                                             c3.set(Calendar.MINUTE, c3.getMinimum(Calendar.MINUTE));
                                             c3.set(Calendar.SECOND, c3.getMinimum(Calendar.SECOND));
                                             c3.set(Calendar.MILLISECOND, c3.getMinimum(Calendar.MILLISECOND));

                                             dialogDate.getDatePicker().setMinDate(c3.getTimeInMillis());

                                             dialogDate.setTitle(getString(R.string.profile_birthday));
                                             dialogDate.show();
                                         }
                                     });

        mNickName = (EditText) findViewById(R.id.name);

        mGender = (RadioGroup)findViewById(R.id.radioSex);
        // Any change of choice clears the error icon that attemptSignup puts on the female button
        // when no gender is chosen.
        mGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton button = (RadioButton) findViewById(R.id.radioFemale);
                button.setError(null);
            }
        });

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        // The listener is attached only to the password field, so the first test holds on every
        // call. Any editor action there submits the form and consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (textView.getId() == R.id.password || id == EditorInfo.IME_NULL) {
                    attemptSignup();
                    return true;
                }
                return false;
            }
        });

        mBtnJoinUs = (Button) findViewById(R.id.sign_up_button);
        // The button label is a format string filled in with the app name.
        mBtnJoinUs.setText(getString(R.string.signup_joinus, getString(R.string.app_name)));
        mBtnJoinUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignup();
            }
        });

        mSignupFormView = findViewById(R.id.signup_form);
        mProgressView = findViewById(R.id.signup_progress);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is reported to AppPixel on every resume, not just the first.
        AppPixel.setScreenName(SignupActivity.this, "SignupActivity");
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        // Hides the spinner so the form comes back and the user can try again.
        showProgress(false);
    }

    /**
     * Left empty; this screen does nothing itself when a login succeeds.
     */
    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to AccountHelper after the platform handling, so the Facebook login
        // started from this screen can finish.
        AccountHelper.SharedHelper(SignupActivity.this).onFacebookActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in a fixed order: gender, then nickname, then password, then email. Each failing
     * check overwrites focusView, so the last one to fail gets focus. For example, an empty
     * password plus a malformed email shows both errors and focuses the email field. The helper is
     * called only when every check passes.
     */
    private void attemptSignup() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mNickName.setError(null);

        // Store values at the time of the signup attempt.
        String email = mEmailView.getText().toString().trim();
        // The password is trimmed, so leading and trailing spaces don't count toward the length
        // rule.
        String password = mPasswordView.getText().toString().trim();
        String nickName = mNickName.getText().toString().trim();
        // The birthday is not validated here; it is sent as picker text, or empty if the user
        // never picked one.
        String birthday = mBirthday.getText().toString().trim();


        boolean fail = false;
        View focusView = null;

        String gender = "";
        RadioGroup genderGroup = (RadioGroup)findViewById(R.id.radioSex);
        RadioButton button = (RadioButton) findViewById(R.id.radioFemale);
        button.setError(null);

        // getCheckedRadioButtonId returns -1 when nothing is checked. The empty error text shows
        // only the error icon, on the female button. Focus goes to the nickname field unless a
        // later check fails and takes it.
        if (genderGroup.getCheckedRadioButtonId() <= 0){
            button.setError("");
            fail = true;
            focusView = mNickName;
        }else{
            RadioButton selectedButton = (RadioButton) findViewById(genderGroup.getCheckedRadioButtonId());
            String selectedGender = selectedButton.getText().toString();
            // The result is male when the button text matches the localized male string or the
            // literal "male". Any other checked button maps to female.
            if (selectedGender.equals(getResources().getString(R.string.general_male)) || selectedGender.equals("male")){
                gender = "male";
            }else{
                gender = "female";
            }
        }

        // Check for a valid nickName.
        if (TextUtils.isEmpty(nickName)){
            mNickName.setError(getString(R.string.base_string_required_nickname));
            fail = true;
            focusView = mNickName;
        }else if (!isNickNameValid(nickName)) {
            // A nickname of 50 or more characters is cut to its first 49 and the attempt fails
            // with no error text. A 60-character name becomes 49 characters and then passes on the
            // next try.
            mNickName.setText(nickName.substring(0,49));
            fail = true;
            focusView = mNickName;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)){
            mPasswordView.setError(getString(R.string.base_string_required_field));
            fail = true;
            focusView = mPasswordView;
        }else if(!isPasswordValid(password)){
            // The length must be above 4 after trimming: "abcd" fails and "abcde" passes.
            mPasswordView.setError(getString(R.string.base_string_invalid_password));
            fail = true;
            focusView = mPasswordView;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)){
            mEmailView.setError(getString(R.string.base_string_required_field));
            fail = true;
            focusView = mEmailView;
        }else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.base_string_invalid_email));
            fail = true;
            focusView = mEmailView;
        }

        if (fail){
            // focusView is never null here, because every branch that sets fail also sets
            // focusView.
            focusView.requestFocus();
        }else{
            //hidden keyboard
            AppGlobal.HiddenSoftKeyboard(SignupActivity.this);
            //show process bar
            showProgress(true);
            AccountHelper.SharedHelper(SignupActivity.this).setDelegate(SignupActivity.this);
            // The values sent are the trimmed texts, a gender of "male" or "female", and the
            // birthday as year-month-day or empty.
            AccountHelper.SharedHelper(SignupActivity.this).doSignUp(email, password, nickName, gender, birthday);
        }
    }

    private boolean isEmailValid(String email) {
        String emailPattern = "^([0-9a-zA-Z]([\\+\\-_\\.][0-9a-zA-Z]+)*)+@(([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]*\\.)+[a-zA-Z0-9]{2,})$";
        return java.util.regex.Pattern.matches(emailPattern, email);
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    private boolean isNickNameValid(String nickName) {
        // Fewer than 50 characters passes; exactly 50 fails and is truncated by attemptSignup.
        return nickName.length() < 50;
    }
    /**
     * Shows the progress UI and hides the signup form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length is the platform's short animation duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again when each fade ends, so each view is left in
            // its final state after the alpha animation.
            mSignupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mSignupFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSignupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mSignupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens LandingActivity and closes this screen. Returning false without calling super
        // leaves out the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SignupActivity.this, LandingActivity.class);
            startActivity(intent);
            finish();
            return false;
		}
		return super.onKeyDown(keyCode, event);
    }
}
