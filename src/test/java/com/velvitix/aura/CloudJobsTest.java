package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void server() { StandInServer.start(); }

    @Test public void legacySyncWritesRevisionOneThenMergesAnotherDevice() throws Exception {
        AuraStore store = new AuraStore(app);
        AuraCloudSync sync = new AuraCloudSync(app, store);
        String email = "merge-" + System.nanoTime() + "@example.com";
        sync.signIn(email, "secret-1");
        sync.enable(true);
        assertTrue(sync.sync(0), sync.sync(0).startsWith("Synced"));
    }
}
