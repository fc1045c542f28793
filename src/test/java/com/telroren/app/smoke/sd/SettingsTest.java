package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.payment.CancelRecurringActivity;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.OtherSettingActivity;
import com.telroren.app.content.activity.setting.PaymentRecordListActivity;
import com.telroren.app.content.activity.setting.RemoveAccPopupActivity;
import com.telroren.app.content.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    static Activity openDrawer(Activity main, int titleRes) {
        ListView list = main.findViewById(R.id.lvDrawer);
        String want = main.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            java.util.List<String> t = new java.util.ArrayList<>();
            SdKit.collect(row, t);
            if (t.contains(want)) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        return null;
    }

    /** Picks the row with this text in a TypeSelectionActivity and hands the result back. */
    static void choose(Activity parent, Class<?> sel, String text) {
        Intent i = SdKit.started(parent, sel, 5000);
        Activity type = AppHost.open(i);
        SdKit.run(300);
        RecyclerView rv = type.findViewById(R.id.type_recycler_view);
        System.out.println("SMOKE type rows " + SdKit.rows(rv));
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View row = SdKit.row(rv, p);
            java.util.List<String> t = new java.util.ArrayList<>();
            SdKit.collect(row, t);
            if (t.contains(text)) {
                row.findViewById(R.id.rbSelect).performClick();
                break;
            }
        }
        System.out.println("SMOKE type finished=" + type.isFinishing() + " result=" + shadowOf(type).getResultCode());
        SdKit.deliverResult(parent, i, type);
        SdKit.run(1500);
    }

    @Test
    public void settings() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        StubServer.Account amy = SdKit.server.account("amy@example.com");
        openDrawer(main, R.string.main_drawer_setting);
        Activity setting = SdKit.openStarted(main, SettingActivity.class);
        SdKit.run(1500);
        System.out.println("SMOKE T1 settings " + AppHost.visibleTexts(setting));

        // notification frequencies
        setting.findViewById(R.id.rowNotification).performClick();
        Activity notif = SdKit.openStarted(setting, NotificationSettingActivity.class);
        System.out.println("SMOKE T1 notif " + AppHost.visibleTexts(notif));
        notif.findViewById(R.id.rowNotifyChat).performClick();
        choose(notif, TypeSelectionActivity.class, "At most once a day");
        notif.findViewById(R.id.rowNotifyYN).performClick();
        choose(notif, TypeSelectionActivity.class, "Off");
        notif.findViewById(R.id.rowNotifyBrowseRecord).performClick();
        choose(notif, TypeSelectionActivity.class, "At most once an hour");
        notif.findViewById(R.id.rowNotifyOthers).performClick();
        choose(notif, TypeSelectionActivity.class, "Immediately");
        System.out.println("SMOKE T1 server intervals email=" + amy.receiveEmailNotifyInterval + " yn=" + amy.receiveYNNotifyInterval
                + " browse=" + amy.receiveBrowseNotifyInterval + " msg=" + amy.receiveNotifyMsgInterval + " popups " + SdKit.popupTexts());

        // receive e-mail
        setting.findViewById(R.id.rowReceiveEmail).performClick();
        choose(setting, TypeSelectionActivity.class, setting.getString(R.string.type_select_not_receive));
        System.out.println("SMOKE T1 subscribeEDM=" + amy.subscribeEDM + " popups " + SdKit.popupTexts());
    }

    @Test
    public void otherSettingsRecordsAndAccount() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        StubServer.Account amy = SdKit.server.account("amy@example.com");
        synchronized (SdKit.server) {
            StubServer.PaymentRecord p = new StubServer.PaymentRecord();
            p.pkey = "PR1"; p.platform = "PayDollar"; p.currency = "HKD"; p.amount = "468"; p.item = "VIP 3 months";
            p.settledDate = "2025-01-02"; p.createdDate = "2025-01-02"; p.internalRefNum = "PD1";
            amy.payments.add(p);
            amy.hasRecurring = true;
        }
        openDrawer(main, R.string.main_drawer_setting);
        Activity setting = SdKit.openStarted(main, SettingActivity.class);
        SdKit.run(1000);
        setting.findViewById(R.id.rowOthers).performClick();
        Activity other = SdKit.openStarted(setting, OtherSettingActivity.class);
        SdKit.run(1500);
        System.out.println("SMOKE T1 other " + AppHost.visibleTexts(other));
        other.findViewById(R.id.rowVIPRecords).performClick();
        Activity records = SdKit.openStarted(other, PaymentRecordListActivity.class);
        SdKit.run(1500);
        RecyclerView rv = records.findViewById(R.id.payment_record_recycler_view);
        System.out.println("SMOKE V4 records " + SdKit.rows(rv));
        // tap the cancel link (the span)
        TextView hint = SdKit.row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.tvOther);
        android.text.Spanned sp = (android.text.Spanned) hint.getText();
        android.text.style.ClickableSpan[] spans = sp.getSpans(0, sp.length(), android.text.style.ClickableSpan.class);
        System.out.println("SMOKE V4 spans " + spans.length);
        spans[0].onClick(hint);
        Intent ci = SdKit.started(records, CancelRecurringActivity.class, 3000);
        Activity cancel = AppHost.open(ci);
        SdKit.run(500);
        System.out.println("SMOKE V4 cancel screen " + AppHost.visibleTexts(cancel));
        cancel.findViewById(R.id.tvPaydollar_2).performClick();
        SdKit.run(2000);
        System.out.println("SMOKE V4 after cancel " + AppHost.visibleTexts(cancel) + " popups " + SdKit.popupTexts() + " server hasRecurring=" + amy.hasRecurring);
        SdKit.clickPopup(cancel.getString(R.string.general_confirm));
        cancel.finish();
        SdKit.deliverResult(records, ci, cancel);
        SdKit.run(300);
        spans[0].onClick(hint);
        Activity cancel2 = AppHost.open(SdKit.started(records, CancelRecurringActivity.class, 3000));
        SdKit.run(300);
        System.out.println("SMOKE V4 cancel screen again " + AppHost.visibleTexts(cancel2));

        // disable the account
        other.findViewById(R.id.rowDelAcc).performClick();
        Intent ri = SdKit.started(other, RemoveAccPopupActivity.class, 3000);
        Activity remove = AppHost.open(ri);
        System.out.println("SMOKE T1 remove " + AppHost.visibleTexts(remove));
        remove.findViewById(R.id.tvConfirm).performClick();
        SdKit.run(1500);
        System.out.println("SMOKE T1 remove finished=" + remove.isFinishing() + " server accActive=" + amy.accActive);
        SdKit.deliverResult(other, ri, remove);
        System.out.println("SMOKE T1 other finishing=" + other.isFinishing());
        // and enable it again
        Activity other2 = AppHost.open(new Intent(setting, OtherSettingActivity.class));
        SdKit.run(800);
        System.out.println("SMOKE T1 other again " + AppHost.visibleTexts(other2));
        other2.findViewById(R.id.rowDelAcc).performClick();
        Activity remove2 = AppHost.open(SdKit.started(other2, RemoveAccPopupActivity.class, 3000));
        System.out.println("SMOKE T1 remove2 " + AppHost.visibleTexts(remove2));
        remove2.findViewById(R.id.tvConfirm).performClick();
        SdKit.run(1500);
        System.out.println("SMOKE T1 server accActive=" + amy.accActive);
    }

    @Test
    public void logout() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        openDrawer(main, R.string.main_drawer_setting);
        Activity setting = SdKit.openStarted(main, SettingActivity.class);
        SdKit.run(1000);
        setting.findViewById(R.id.rowLogout).performClick();
        SdKit.run(300);
        System.out.println("SMOKE T1 logout popup " + SdKit.popupTexts());
        SdKit.clickPopup(setting.getString(R.string.general_logout));
        Activity splash = SdKit.openStarted(setting, SplashActivity.class);
        Activity end = AppHost.follow(splash, a -> a.getClass().getSimpleName().equals("LandingActivity"), 10000);
        System.out.println("SMOKE T1 after logout " + end.getClass().getSimpleName() + " token=" + com.telroren.app.framework.connection.authorization.TokenHelper.Selected_TokenInfo);
    }
}
