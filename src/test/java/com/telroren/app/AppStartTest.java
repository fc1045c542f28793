package com.telroren.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telroren.app.content.activity.main.LandingActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** S1: from the launcher activity through the startup chain to the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void startupChainEndsOnTheLandingScreen() {
        AppHost.pointAppAt(sServer.baseUrl());
        Activity screen = AppHost.startFromLauncher(LandingActivity.class, 20000);
        assertTrue("reached " + screen.getClass().getSimpleName(), screen instanceof LandingActivity);
    }
}
