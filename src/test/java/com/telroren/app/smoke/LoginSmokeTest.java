package com.telroren.app.smoke;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginSmokeTest {
    @Test
    public void login() throws Exception {
        StubServer server = StubServer.start(0);
        AppHost.pointAppAt(server.baseUrl());
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("amy@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = AppHost.follow(login, a -> a instanceof MainContentActivity, 15000);
        AppHost.runFor(3000);
        System.out.println("SMOKE reached " + screen.getClass().getSimpleName() + " " + AppHost.visibleTexts(screen));
        AppHost.writePng(screen, new File("target/smoke-login.png"));
        server.stop();
    }
}
