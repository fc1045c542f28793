package com.telroren.app.smoke.sc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2SelfProfileTest extends ScBase {

    static View row(Activity self, String label) {
        LinearLayout c = self.findViewById(R.id.profileFieldContainer);
        for (int i = 0; i < c.getChildCount(); i++) {
            TextView l = c.getChildAt(i).findViewById(R.id.tvRowLabel);
            if (l != null && l.getText().toString().equals(label)) return c.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    static String rowValue(Activity self, String label) {
        return ((TextView) row(self, label).findViewById(R.id.tvRowValue)).getText().toString();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    /** Opens the next screen started by parent, drives it, hands its result back. */
    static Activity child(Activity parent, String cls, Consumer<Activity> drive) {
        Intent started = nextStarted(parent);
        check(started != null && started.getComponent().getClassName().endsWith(cls), "opened " + cls + " (" + started + ")");
        ShadowActivity.IntentForResult ifr = shadowOf(parent).getNextStartedActivityForResult();
        Activity c = AppHost.open(started);
        drive.accept(c);
        idle();
        ShadowActivity sc = shadowOf(c);
        if (c.isFinishing() && ifr != null) {
            shadowOf(parent).receiveResult(started, sc.getResultCode(), sc.getResultIntent());
            idle();
        }
        return c;
    }

    /** Taps the row of a TypeSelectionActivity list showing text. */
    static void tapOption(Activity ts, String text) {
        RecyclerView rv = ts.findViewById(R.id.type_recycler_view);
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> t = new java.util.ArrayList<>();
            collect(rv.getChildAt(i), t);
            if (t.contains(text)) {
                rv.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        List<String> all = new java.util.ArrayList<>();
        collect(rv, all);
        throw new AssertionError("no option " + text + " in " + all);
    }

    @Test
    public void selfProfile() throws Exception {
        startServer();
        Activity main = login("amy@example.com", "secret1");
        ListView drawer = main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        idle();
        Activity self = AppHost.follow(main, a -> a instanceof SelfProfileActivity, 5000);
        check(self instanceof SelfProfileActivity, "own profile from the drawer");
        waitFor(() -> self.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(1000);
        log("self texts " + AppHost.visibleTexts(self));
        AppHost.writePng(self, new File("target-sc/p2-self.png"));
        StubServer.Account amy = server.account("amy@example.com");

        // name
        row(self, str(R.string.self_profile_name)).performClick();
        child(self, "ProfileTextEditActivity", c -> {
            ((EditText) c.findViewById(R.id.txtEdit)).setText("Amy Lee");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        });
        waitFor(() -> "Amy Lee".equals(amy.name), 5000);
        check("Amy Lee".equals(amy.name), "name saved: " + amy.name);
        run(1000);
        log("name row " + rowValue(self, str(R.string.self_profile_name)));

        // intro
        row(self, str(R.string.self_profile_intro)).performClick();
        child(self, "ProfileTextEditActivity", c -> {
            ((EditText) c.findViewById(R.id.txtEdit)).setText("New intro text.");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        });
        waitFor(() -> "New intro text.".equals(amy.profile), 5000);
        check("New intro text.".equals(amy.profile), "intro saved");
        run(1000);

        // height (single)
        row(self, str(R.string.self_profile_height)).performClick();
        child(self, "TypeSelectionActivity", c -> {
            log("height options " + AppHost.visibleTexts(c).subList(0, Math.min(6, AppHost.visibleTexts(c).size())));
            RecyclerView rv = c.findViewById(R.id.type_recycler_view);
            layout(rv);
            rv.getChildAt(3).performClick();
        });
        waitFor(() -> !"162".equals(amy.fields.get("height")), 5000);
        log("height now " + amy.fields.get("height"));
        check(!"162".equals(amy.fields.get("height")), "height saved");
        run(1000);
        log("height row " + rowValue(self, str(R.string.self_profile_height)));

        // interests (multi)
        String before = amy.fields.get("interest");
        row(self, str(R.string.self_profile_interest)).performClick();
        child(self, "TypeSelectionActivity", c -> {
            RecyclerView rv = c.findViewById(R.id.type_recycler_view);
            layout(rv);
            List<String> t = new java.util.ArrayList<>();
            for (int i = 0; i < rv.getChildCount(); i++) {
                android.widget.CheckBox cb = rv.getChildAt(i).findViewById(R.id.cbMultiSelect);
                t.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvMultiSelect)).getText() + "=" + cb.isChecked());
            }
            log("interest options " + t);
            rv.getChildAt(4).performClick();
            idle();
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        });
        waitFor(() -> !before.equals(amy.fields.get("interest")), 5000);
        log("interest " + before + " -> " + amy.fields.get("interest"));
        check(!before.equals(amy.fields.get("interest")), "interests saved");
        run(1000);
        log("interest row " + rowValue(self, str(R.string.self_profile_interest)));

        // birthday
        row(self, str(R.string.profile_birthday)).performClick();
        child(self, "CalendarActivity", c -> {
            CalendarView cv = c.findViewById(R.id.calendarView);
            Object delegate = ReflectionHelpers.getField(cv, "mDelegate");
            CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
            l.onSelectedDayChange(cv, 1994, 5, 20);
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        });
        waitFor(() -> "1994-06-20".equals(amy.birthday), 5000);
        check("1994-06-20".equals(amy.birthday), "birthday saved: " + amy.birthday);
        run(1000);
        log("birthday row " + rowValue(self, str(R.string.profile_birthday)));

        // lover criteria
        row(self, str(R.string.self_profile_lover_criteria)).performClick();
        child(self, "LoverCriteriaActivity", lc -> {
            lc.findViewById(R.id.rowAgeFrom).performClick();
            child(lc, "TypeSelectionActivity", t -> tapOption(t, "25"));
            lc.findViewById(R.id.rowLoverCriteria).performClick();
            child(lc, "TypeSelectionActivity", t -> {
                RecyclerView rv = t.findViewById(R.id.type_recycler_view);
                layout(rv);
                rv.getChildAt(1).performClick();
                idle();
                t.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
            });
            log("lover texts " + AppHost.visibleTexts(lc));
            lc.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        });
        waitFor(() -> amy.fields.get("ageFrom") != null && !amy.fields.get("ageFrom").isEmpty(), 5000);
        log("lover fields " + amy.fields);
        check(amy.fields.get("ageFrom") != null && !amy.fields.get("ageFrom").isEmpty(), "lover criteria saved");
        run(1000);
        log("lover rows " + rowValue(self, str(R.string.self_profile_lover_criteria)) + " / " + rowValue(self, str(R.string.self_profile_age_range)));

        // contact: line via the text alert
        row(self, str(R.string.line)).performClick();
        idle();
        log("line popup " + popupTexts());
        EditText input = null;
        {
            View content = popup().getContentView();
            input = findEdit(content);
        }
        check(input != null, "line input");
        input.setText("amy.new.line");
        clickPopupButton(str(R.string.general_confirm));
        waitFor(() -> "amy.new.line".equals(amy.contacts.get("line")), 5000);
        check("amy.new.line".equals(amy.contacts.get("line")), "line saved: " + amy.contacts);
        run(1000);

        // phone via the phone popup
        row(self, str(R.string.phone)).performClick();
        child(self, "PhoneInputPopupActivity", p -> {
            log("phone popup " + AppHost.visibleTexts(p));
            ((EditText) p.findViewById(R.id.etInput)).setText("91234567");
            p.findViewById(R.id.btnConfirm).performClick();
        });
        waitFor(() -> "91234567".equals(amy.contacts.get("phone")), 5000);
        log("contacts " + amy.contacts);
        check("91234567".equals(amy.contacts.get("phone")), "phone saved");
        run(1000);

        // gender (required single)
        row(self, str(R.string.self_profile_gender)).performClick();
        child(self, "TypeSelectionActivity", t -> tapOption(t, str(R.string.general_male)));
        waitFor(() -> "male".equals(amy.gender), 5000);
        check("male".equals(amy.gender), "gender saved");
        run(1000);

        log("self texts after " + AppHost.visibleTexts(self));
        AppHost.writePng(self, new File("target-sc/p2-self-after.png"));

        // reopen: values come back from the server
        self.finish();
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Activity self2 = AppHost.follow(main, a -> a instanceof SelfProfileActivity && a != self, 5000);
        waitFor(() -> self2.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(500);
        log("reopened " + AppHost.visibleTexts(self2));
        check(rowValue(self2, str(R.string.self_profile_name)).contains("Amy Lee"), "name shown after reopen");
        check(rowValue(self2, str(R.string.line)).equals("amy.new.line"), "line shown after reopen");
        server.stop();
    }

    @Test
    public void signupMode() throws Exception {
        startServer();
        Activity signup = org.robolectric.Robolectric.buildActivity(com.telroren.app.content.activity.main.SignupActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.telroren.app.content.activity.main.SignupActivity.class)).setup().get();
        ((EditText) signup.findViewById(R.id.name)).setText("Gina");
        ((android.widget.RadioButton) signup.findViewById(R.id.radioFemale)).setChecked(true);
        ((EditText) signup.findViewById(R.id.email)).setText("gina@example.com");
        ((EditText) signup.findViewById(R.id.password)).setText("secret9");
        signup.findViewById(R.id.sign_up_button).performClick();
        Activity self = AppHost.follow(signup, a -> a instanceof SelfProfileActivity, 15000);
        check(self instanceof SelfProfileActivity, "own profile after sign-up: " + self);
        waitFor(() -> self.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(500);
        log("signup profile " + AppHost.visibleTexts(self));
        self.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        idle();
        log("tick popup " + popupTexts());
        check(popup() != null, "required fields asked");
        clickPopupButton(str(R.string.general_confirm));
        StubServer.Account gina = server.account("gina@example.com");

        row(self, str(R.string.profile_birthday)).performClick();
        child(self, "CalendarActivity", c -> {
            CalendarView cv = c.findViewById(R.id.calendarView);
            Object delegate = ReflectionHelpers.getField(cv, "mDelegate");
            CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
            l.onSelectedDayChange(cv, 1997, 0, 5);
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        });
        waitFor(() -> "1997-01-05".equals(gina.birthday), 5000);
        run(800);
        row(self, str(R.string.self_profile_location)).performClick();
        child(self, "TypeSelectionActivity", t -> tapOption(t, "Kowloon"));
        waitFor(() -> "2".equals(gina.fields.get("displayLocation")), 5000);
        run(800);
        log("signup profile filled " + AppHost.visibleTexts(self));
        self.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        idle();
        log("tick popup " + popupTexts());
        Intent main = nextStarted(self);
        check(main != null && main.getComponent().getClassName().endsWith("MainContentActivity"), "main screen after the tick: " + main);
        check(self.isFinishing(), "sign-up profile closed");
        server.stop();
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
