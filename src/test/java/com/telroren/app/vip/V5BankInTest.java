/*
 * Sends bank-in receipt uploads and record lookups straight through BankinRequest from the main
 * screen and checks the server's side. request builds a BankinRequest whose delegate turns each
 * callback into one string in answers, so a test waits on the list's size and compares plain
 * strings. One test uploads a real PNG, checks the stored bytes and owner and that no VIP follows,
 * then lists the records. The other uploads a text file and expects the server's refusal.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.telroren.app.AppHost;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * V5: uploading a bank-in receipt (BankinRequest). No screen of the app offers it, so the request
 * is made from the main screen after logging in, as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V5BankInTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** What the request reported back: "uploaded: message", "error: message", or "records: n". */
    private final List<String> answers = new ArrayList<>();

    private BankinRequest request(Activity screen) {
        BankinRequest request = new BankinRequest(screen);
        request.mDelegate = new BankinRequest.Delegate() {
            @Override
            public void didBankinRequest_Error(BankinRequest r, int type, String message, ETConnection.ConnectionErrorType errorType, int code) {
                // Only the message is kept; the error type and code are dropped.
                answers.add("error: " + message);
            }

            @Override
            public void didBankinRequest_UploadReceiptFinished(String message) {
                answers.add("uploaded: " + message);
            }

            @Override
            public void didBankinRequest_GetReceiptRecordFinished(ArrayList<Bankin> list) {
                answers.add("records: " + list.size());
            }
        };
        return request;
    }

    @Test
    public void receiptReachesTheServerAndIsListed() throws Exception {
        StubServer server = AppHost.startServer();
        Activity main = AppHost.login("amy@example.com", "secret1");
        File receipt = new File(main.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            // A 40 by 30 bitmap is written as PNG. Native graphics mode makes compress produce
            // real PNG bytes, and the server refuses files that are not pictures.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BankinRequest request = request(main);
        request.uploadReceipt(receipt);
        // The upload answers once, so the first entry in answers is its result.
        AppHost.waitFor(() -> !answers.isEmpty(), 5000);
        assertEquals(List.of("uploaded: Your receipt has been uploaded. We will check it soon."), answers);
        assertEquals("the receipt did not reach the server", 1, server.receipts.size());
        StubServer.Receipt stored = server.receipts.values().iterator().next();
        // The receipt is stored under the logged-in member's owner id.
        assertEquals("M1001", stored.owner);
        // The server's copy must match the file byte for byte.
        assertArrayEquals("the server got another picture", Files.readAllBytes(receipt.toPath()), stored.data);
        assertFalse("an unchecked receipt made the member VIP", server.isVip(server.account("amy@example.com")));

        // The same request object is reused, and its answer is the second entry, at index 1.
        request.getReceiptUploadRecord();
        AppHost.waitFor(() -> answers.size() == 2, 5000);
        assertEquals("the uploaded receipt is not listed", "records: 1", answers.get(1));
    }

    @Test
    public void fileThatIsNotAPictureIsRefused() throws Exception {
        StubServer server = AppHost.startServer();
        Activity main = AppHost.login("amy@example.com", "secret1");
        File notes = new File(main.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        request(main).uploadReceipt(notes);
        AppHost.waitFor(() -> !answers.isEmpty(), 5000);
        // The refusal comes back through the error callback, with the server's message naming the
        // accepted formats.
        assertTrue("the server's refusal is not reported: " + answers,
                answers.get(0).startsWith("error: ") && answers.get(0).contains("JPG, PNG or GIF"));
        assertTrue("a file that is not a picture was stored as a receipt", server.receipts.isEmpty());
    }
}
