package com.telroren.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.helper.AccountHelper;

/**
 * E-mail sign-up as the landing screen opens it: the SignupActivity form, with the address
 * entered on ChangeEmailActivity. That screen, opened with comeFrom "RegistrationActivity", asks
 * for the address twice, sends nothing to the server and returns it as "typeVal".
 */
public class RegistrationActivity extends SignupActivity {

    private static final int REQUEST_EMAIL = 2001;

    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field only shows the address; a tap opens the entry screen. Not focusable, so the
        // form's error focus does not open it by itself.
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setKeyListener(null);
        mEmailView.setFocusable(false);
        mEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, ChangeEmailActivity.class);
                intent.putExtra("comeFrom", RegistrationActivity.class.getSimpleName());
                startActivityForResult(intent, REQUEST_EMAIL);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent passes every result on to the Facebook login.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EMAIL && resultCode == RESULT_OK && data != null) {
            String email = data.getStringExtra("typeVal");
            if (email != null) {
                mEmailView.setText(email);
                mEmailView.setError(null);
            }
        }
    }

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
        // The helper opens the profile screen in sign-up mode right after this call; the landing
        // screen is already closed, so the form closes too.
        finish();
    }
}
