/*
 * Checks the landing screen's links to terms, about us and the tutorial, and that the terms'
 * section headings are readable. The first test clicks each link on the same landing activity,
 * opens the activity it started and compares its visible texts with string resources formatted
 * with the app's name. It then plays the tutorial by alternating Yes and No once per sample name.
 * The second test opens the terms directly, takes the heading colour and compares it with the
 * window background using the WCAG contrast ratio from contrast and luminance.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.AboutUsActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.TermsActivity;
import com.telroren.app.content.activity.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** S11 Terms and privacy, about us and the tutorial, from the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class S11TermsTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void termsAboutAndTutorialOpenFromTheLandingScreen() throws Exception {
        AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        String app = AppHost.str(R.string.app_name);

        landing.findViewById(R.id.tvTerms).performClick();
        List<String> terms = AppHost.visibleTexts(AppHost.openStarted(landing, TermsActivity.class));
        assertTrue("the terms show their title", terms.contains(AppHost.str(R.string.terms_title)));
        assertTrue("the terms show the privacy title", terms.contains(AppHost.str(R.string.terms_privacy_title)));
        // terms_1_0 is formatted with the app's name, so this check only passes if the shown
        // section has the name filled in.
        assertTrue("the terms show their sections", terms.contains(AppHost.str(R.string.terms_1_0, app)));

        landing.findViewById(R.id.tvAboutUs).performClick();
        List<String> about = AppHost.visibleTexts(AppHost.openStarted(landing, AboutUsActivity.class));
        assertTrue("about us shows its text: " + about, about.contains(AppHost.str(R.string.about_us_desc, app)));

        landing.findViewById(R.id.tvTutorial).performClick();
        Activity tutorial = AppHost.openStarted(landing, TutorialActivity.class);
        assertTrue("the tutorial shows its hint", AppHost.visibleTexts(tutorial).contains(AppHost.str(R.string.tutorial_hint_swipe)));
        // One click per sample name. With five names, for example, the clicks go Yes, No, Yes, No,
        // Yes for i = 0 to 4.
        int cards = tutorial.getResources().getStringArray(R.array.tutorial_sample_names).length;
        for (int i = 0; i < cards; i++) {
            tutorial.findViewById(i % 2 == 0 ? R.id.btnTutorialYes : R.id.btnTutorialNo).performClick();
            // Lets a second of scheduled work run after each click, before the next card is
            // answered.
            AppHost.advance(1000);
        }
        assertEquals("after the sample cards the tutorial ends on its closing panel",
                View.VISIBLE, tutorial.findViewById(R.id.tutorial_done).getVisibility());
        assertTrue(AppHost.visibleTexts(tutorial).contains(AppHost.str(R.string.tutorial_done)));
        tutorial.findViewById(R.id.btnTutorialFinish).performClick();
        assertTrue("Got it closes the tutorial", tutorial.isFinishing());
    }

    @Test
    public void termsSectionHeadingsStandOutFromTheBackground() throws Exception {
        AppHost.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("comFrom", "landing");
        Activity terms = AppHost.open(intent);
        TextView heading = findText(terms.getWindow().getDecorView(), AppHost.str(R.string.terms_2_0));
        assertNotNull("the terms show the section heading", heading);
        ForegroundColorSpan[] spans = ((Spanned) heading.getText()).getSpans(0, heading.length(), ForegroundColorSpan.class);
        // A span, when present, overrides the view's text colour, so the first span's colour is
        // taken. Without spans, the TextView's current colour is used.
        int headingColour = spans.length > 0 ? spans[0].getForegroundColor() : heading.getCurrentTextColor();
        assertEquals("the headings are coloured white", terms.getResources().getColor(R.color.white_color), headingColour);

        int background = windowBackground(terms);
        double contrast = contrast(headingColour, background);
        // 3 is the WCAG minimum for large text. The message prints both colours as six hex digits,
        // with alpha masked off.
        assertTrue(String.format("the headings must be readable on the page: contrast %.1f of #%06X on #%06X",
                contrast, headingColour & 0xFFFFFF, background & 0xFFFFFF), contrast >= 3);
    }

    /** The colour behind the page: the theme's window background. */
    private static int windowBackground(Activity activity) {
        TypedValue value = new TypedValue();
        // The theme value counts only when it resolves to a colour literal, with a type between
        // FIRST_COLOR_INT and LAST_COLOR_INT. A drawable reference falls through to the next two
        // sources.
        if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Next comes the decor view's background, used only when it is a plain ColorDrawable.
        Drawable drawable = activity.getWindow().getDecorView().getBackground();
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        // The last resort is the theme's colorBackground. The same TypedValue is reused, so if
        // this lookup fails, data still holds whatever the first lookup left there.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /** The WCAG contrast ratio of two colours (1 = the same, 21 = black on white). */
    private static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        // Adding 0.05 to both keeps the ratio finite for black: white on black gives (1 + 0.05) /
        // (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int colour) {
        // Each channel is scaled to 0..1, so 255 becomes 1.0 and 0 becomes 0.0.
        double[] c = {Color.red(colour) / 255.0, Color.green(colour) / 255.0, Color.blue(colour) / 255.0};
        for (int i = 0; i < 3; i++) {
            // The sRGB curve is undone: values up to 0.03928 are divided by 12.92, and larger ones
            // go through the 2.4 power curve. For example, 1.0 stays 1.0.
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        // The red, green and blue weights sum to 1, so white's luminance is 1 and black's is 0.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    private static TextView findText(View view, String text) {
        // Text is compared after trimming, so padding spaces do not break a match. The view itself
        // is tested before its children, giving a depth-first search that returns the first match.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view in this subtree matches.
        return null;
    }
}
