package com.telroren.app;

import android.app.Activity;

import com.telroren.app.content.activity.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * The start command (README): the stand-in server, then the app from its launcher activity in
 * Robolectric; prints the screen the startup chain reaches with its texts and writes it to
 * target/start-screen.png. Not one of the tests (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        try {
            System.out.println("Stand-in server: " + server.baseUrl());
            AppHost.pointAppAt(server.baseUrl());
            Activity screen = AppHost.startFromLauncher(SplashActivity.class, 0);
            screen = AppHost.follow(screen, activity -> !(activity instanceof SplashActivity), 20000);
            AppHost.runFor(1000);
            File png = new File("target/start-screen.png");
            AppHost.writePng(screen, png);
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : AppHost.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
