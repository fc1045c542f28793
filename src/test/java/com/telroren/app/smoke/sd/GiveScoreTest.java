package com.telroren.app.smoke.sd;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.GiveScoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiveScoreTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    @Test
    public void codeAndReview() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        Activity code = AppHost.open(new Intent(main, GiveScoreActivity.class).putExtra("isCode", "true"));
        SdKit.run(1500);
        System.out.println("SMOKE V6 code " + AppHost.visibleTexts(code));
        code.findViewById(R.id.btnGoGooglePlay).performClick();
        System.out.println("SMOKE V6 market " + org.robolectric.Shadows.shadowOf(code).getNextStartedActivity());

        Activity cm = AppHost.open(new Intent(main, GiveScoreActivity.class).putExtra("isCode", "false"));
        SdKit.run(1500);
        System.out.println("SMOKE V6 cm " + AppHost.visibleTexts(cm));
        cm.findViewById(R.id.btnComplete).performClick();
        SdKit.run(1500);
        System.out.println("SMOKE V6 empty name popups " + SdKit.popupTexts());
        SdKit.clickPopup(cm.getString(R.string.general_confirm));
        ((EditText) cm.findViewById(R.id.txtGooglePlayID)).setText(" Amy Player ");
        cm.findViewById(R.id.btnComplete).performClick();
        SdKit.run(1500);
        System.out.println("SMOKE V6 saved finishing=" + cm.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast()
                + " server name=" + SdKit.server.account("amy@example.com").googleUserName
                + " vip=" + SdKit.server.account("amy@example.com").vipExpireDate);
    }
}
