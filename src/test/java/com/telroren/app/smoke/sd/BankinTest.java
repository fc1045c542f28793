package com.telroren.app.smoke.sd;

import android.app.Activity;
import android.graphics.Bitmap;

import com.telroren.app.content.module.Bankin;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.BankinRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankinTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    @Test
    public void uploadReceipt() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        File f = new File(main.getCacheDir(), "receipt.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BankinRequest r = new BankinRequest(main);
        r.mDelegate = new BankinRequest.Delegate() {
            public void didBankinRequest_Error(BankinRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int code) {
                System.out.println("SMOKE V5 error " + type + " " + message + " " + errorType);
            }
            public void didBankinRequest_UploadReceiptFinished(String message) {
                System.out.println("SMOKE V5 uploaded: " + message);
            }
            public void didBankinRequest_GetReceiptRecordFinished(ArrayList<Bankin> list) {
                System.out.println("SMOKE V5 records " + list.size());
            }
        };
        r.uploadReceipt(f);
        SdKit.run(2000);
        r.getReceiptUploadRecord();
        SdKit.run(1500);
        System.out.println("SMOKE V5 server receipts " + SdKit.server.receipts.size() + " vip=" + SdKit.server.account("amy@example.com").vipExpireDate);
    }
}
