/*
 * Runs legacy cloud sync and the live plan catalog through AuraCloudSync, AuraStore and
 * FirebasePlans against a local server started before each test. Two stores on separate preference
 * files act as two devices signed in to one account, and the tests check that edits merge across
 * them, that a device without a baseline or with a clashing edit gets the conflict message, and
 * that choice 2 settles it with the cloud's copy. The plan test reads the server's catalog and
 * checks its status and prices.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Legacy cloud sync and the live plan catalog through the product's classes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** A second device: the same app with its own stored state. */
    private final Context otherDevice = new ContextWrapper(app) {
        @Override public Context getApplicationContext() { return this; }
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(name + ".other", mode);
        }
    };

    @Before public void server() { StandInServer.start(); }

    private static void add(AuraStore store, String spoken, String written) throws Exception {
        JSONObject payload = store.cloudPayload();
        payload.getJSONObject("dictionary").put(spoken, written);
        store.applyPayload(payload);
    }

    /**
     * sync(choice) returns a message, and a success message starts with "Synced"; a failing assert
     * shows the message.
     */
    private static void synced(AuraCloudSync device, int choice) {
        String result = device.sync(choice);
        assertTrue(result, result.startsWith("Synced"));
    }

    /**
     * Each device signs in with the same password and turns sync on before any sync call.
     */
    private static AuraCloudSync signedIn(Context device, String email) throws Exception {
        AuraCloudSync sync = new AuraCloudSync(device, new AuraStore(device));
        sync.signIn(email, "secret");
        sync.enable(true);
        return sync;
    }

    @Test public void legacySyncWritesRevisionOneThenMergesAnotherDevice() throws Exception {
        // nanoTime keeps each run on a new account, so earlier runs on the same server leave no
        // revisions behind.
        String email = "merge-" + System.nanoTime() + "@example.com";
        AuraStore store = new AuraStore(app), other = new AuraStore(otherDevice);
        AuraCloudSync sync = signedIn(app, email), second = signedIn(otherDevice, email);
        add(store, "asha", "Asha");
        synced(sync, 0);
        // Without a baseline the second device must choose a copy; it takes the cloud's.
        assertEquals(new CloudPayload.Conflict().getMessage(), second.sync(0));
        // After choice 2 the second device holds the first device's dictionary entry.
        synced(second, 2);
        assertEquals("Asha", other.dictionary().get("asha"));
        // The devices edit different keys, so the next syncs merge without a conflict and the
        // first device ends with both entries.
        add(other, "k8s", "Kubernetes");
        synced(second, 0);
        add(store, "gonna", "going to");
        synced(sync, 0);
        assertEquals("Kubernetes", store.dictionary().get("k8s"));
        assertEquals("going to", store.dictionary().get("gonna"));
    }

    @Test public void aConcurrentChangeReportsTheConflict() throws Exception {
        String email = "conflict-" + System.nanoTime() + "@example.com";
        AuraStore store = new AuraStore(app), other = new AuraStore(otherDevice);
        AuraCloudSync sync = signedIn(app, email), second = signedIn(otherDevice, email);
        synced(sync, 0);
        synced(second, 0);
        // Both devices now change the same key to different values; the first to sync wins, and
        // the second gets the conflict message with conflict() set.
        add(store, "asha", "Asha");
        add(other, "asha", "ASHA");
        synced(sync, 0);
        assertEquals(new CloudPayload.Conflict().getMessage(), second.sync(0));
        assertTrue(second.conflict());
        // Choice 2 takes the cloud's value, so the second device's "ASHA" becomes "Asha".
        synced(second, 2);
        assertEquals("Asha", other.dictionary().get("asha"));
    }

    @Test public void fetchPlansGivesTheServersCatalog() throws Exception {
        // The server's catalog reports status "unverified" and three plans, the second priced at
        // 24900 paise, that is 249 rupees, a month.
        PlanCatalog live = new FirebasePlans(app).fetchPlans();
        assertEquals("unverified", live.status);
        assertEquals(3, live.plans.size());
        assertEquals(24900, live.plans.get(1).monthlyPaise);
    }
}
