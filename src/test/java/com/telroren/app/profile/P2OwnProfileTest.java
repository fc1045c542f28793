/*
 * Edits the logged-in member's own profile. openOwnProfile reaches it through the drawer and waits
 * for it to load, and row and rowValue find a field row by its label text. The test changes the
 * name through a text editor and the location through a list of choices. Each change is checked
 * twice: first in the StubServer's account, then in the row's shown value, which the app refreshes
 * after saving.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** P2: the own profile (SelfProfileActivity) from the drawer, fields edited and saved through /api/Manage/Edit. */
@RunWith(RobolectricTestRunner.class)
public class P2OwnProfileTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** The row of the own profile whose label is label. */
    static View row(Activity self, String label) {
        // Rows are matched by their label text, so callers pass the string from resources rather
        // than a view id.
        LinearLayout rows = self.findViewById(R.id.profileFieldContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView l = rows.getChildAt(i).findViewById(R.id.tvRowLabel);
            if (l != null && l.getText().toString().equals(label)) {
                return rows.getChildAt(i);
            }
        }
        // Failing with the label in the message gives a clearer error than a null row would.
        throw new AssertionError("the own profile has no row " + label);
    }

    static String rowValue(Activity self, String label) {
        return ((TextView) row(self, label).findViewById(R.id.tvRowValue)).getText().toString();
    }

    /** From the main screen's drawer to the own profile, once loaded. */
    static SelfProfileActivity openOwnProfile(MainContentActivity main) {
        AppHost.tapDrawerRow(main, R.string.main_drawer_profile);
        SelfProfileActivity self = (SelfProfileActivity) AppHost.openStarted(main, SelfProfileActivity.class);
        // Waits until the content view is visible, then runs another 500 ms so the rows are filled
        // before callers read them.
        AppHost.waitFor(() -> self.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        AppHost.runFor(500);
        return self;
    }

    @Test
    public void editNameAndLocation() throws Exception {
        StubServer server = AppHost.startServer();
        // The account object is kept, and the polls below read its fields as the server updates
        // them.
        StubServer.Account amy = server.account("amy@example.com");
        SelfProfileActivity self = openOwnProfile(AppHost.login("amy@example.com", "secret1"));
        assertEquals("the own profile does not show the name", "Amy", rowValue(self, AppHost.str(R.string.self_profile_name)));

        row(self, AppHost.str(R.string.self_profile_name)).performClick();
        Intent started = AppHost.started(self, ProfileTextEditActivity.class, 5000);
        assertNotNull("the name row did not open the text editor", started);
        Activity edit = AppHost.open(started);
        ((EditText) edit.findViewById(R.id.txtEdit)).setText("Amy Lee");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // finishTo hands the editor's result back to the profile, which sends the change to the
        // server.
        AppHost.finishTo(edit, self, started);
        AppHost.waitFor(() -> "Amy Lee".equals(amy.name), 5000);
        assertEquals("the new name did not reach the account", "Amy Lee", amy.name);
        AppHost.waitFor(() -> rowValue(self, AppHost.str(R.string.self_profile_name)).equals("Amy Lee"), 8000);
        assertEquals("the own profile does not show the new name", "Amy Lee", rowValue(self, AppHost.str(R.string.self_profile_name)));

        row(self, AppHost.str(R.string.self_profile_location)).performClick();
        started = AppHost.started(self, TypeSelectionActivity.class, 5000);
        assertNotNull("the location row did not open the choices", started);
        Activity choices = AppHost.open(started);
        View kowloon = AppHost.row(choices.findViewById(R.id.type_recycler_view), "Kowloon");
        assertNotNull("the choices do not list the server's locations", kowloon);
        kowloon.performClick();
        AppHost.finishTo(choices, self, started);
        // The account stores the location as a code, "2" after picking Kowloon, while the row
        // shows the name.
        AppHost.waitFor(() -> "2".equals(amy.fields.get("displayLocation")), 5000);
        assertEquals("the new location did not reach the account", "2", amy.fields.get("displayLocation"));
        // The shown value can lag behind the server, so it is polled on its own.
        AppHost.waitFor(() -> rowValue(self, AppHost.str(R.string.self_profile_location)).equals("Kowloon"), 8000);
        assertEquals("the own profile does not show the new location", "Kowloon", rowValue(self, AppHost.str(R.string.self_profile_location)));
    }
}
