/*
 * Reminder screen asking the user to add contact details. The close button and the back key finish
 * it with a slide-down exit. The add button finishes it the same way and then, after a short
 * delay, opens the user's own profile screen.
 */
package com.telroren.app.content.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;

public class ContactFillInReminderActivity extends AppCompatActivity {

    private Button btnClose;
    private Button btnAddContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_fill_in_reminder);
        // Must follow setContentView, since the lookups search the layout it inflates.
        findViewById();
        setListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity; finishAct is still called for the
        // slide-down exit it applies.
        finishAct();
    }

    private void findViewById() {
        btnClose = (Button) findViewById(R.id.btnClose);
        btnAddContact = (Button) findViewById(R.id.btnAddContact);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAct();
            }
        });

        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });
    }

    private void finishAct() {
        finish();
        // Applies AnimationHelper's slide-down exit to this activity right after it is asked to
        // finish.
        AnimationHelper.finishExitSlideDown(this);
    }

    private void addContact() {
        finishAct();

        // The profile screen starts 100 ms after finishing, on a Handler bound to the calling
        // thread's Looper; the intent carries the current member's key under userKey.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ContactFillInReminderActivity.this, SelfProfileActivity.class);
                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                startActivity(intent);
            }
        }, 100);
    }
}
