package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Sign-in, account, sync, plans and saved items through their screens and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() {
        StandInServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() {
        FirebaseAuth.getInstance(FirebaseApp.getInstance()).signOut();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    private <T extends View> T view(String tag) { return MainActivityTest.view(activity, tag); }

    private String notice() { return ((TextView) view("notice")).getText().toString(); }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void signIn(String email) throws InterruptedException {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(email, "com.google"));
        activity.show("login");
        ((CheckBox) view("consent")).setChecked(true);
        view("google_sign_in").performClick();
        until(() -> "Your profile".equals(activity.getTitle().toString()) && view("profile") != null);
    }

    @Test public void googleSignInNeedsConsentThenShowsTheEmail() throws Exception {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("meera@example.com", "com.google"));
        activity.show("login");
        view("google_sign_in").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice(), notice().startsWith("Review the beta age confirmation"));
        signIn("meera@example.com");
        assertTrue(((TextView) view("profile")).getText().toString().contains("meera@example.com"));
    }

    @Test public void signOutAndDeletionReachTheirMessages() throws Exception {
        signIn("ravi@example.com");
        view("delete_account").performClick();
        until(() -> notice().startsWith("Firebase account and cloud personalization deleted."));
        signIn("ravi@example.com");
        view("sign_out").performClick();
        until(() -> notice().startsWith("Signed out."));
    }

    @Test public void pairingSyncsTheDevicePayloadToTheStandIn() throws Exception {
        signIn("anu@example.com");
        view("review").performClick();
        assertNotNull(view("reviewed_payload"));
        view("pair").performClick();
        AuraStore store = new AuraStore(activity);
        FirebaseAccount account = ReflectionHelpers.getField(activity, "account");
        until(() -> store.firebaseState(account.uid()).optLong("revision") == 1);
        until(() -> notice().contains("Firebase settings, dictionary and snippets synced."));
    }

    @Test public void legacyCloudSignInEnableAndSyncReportSynced() throws Exception {
        activity.show("login");
        ((EditText) view("cloud_email")).setText("legacy-" + System.nanoTime() + "@example.com");
        ((EditText) view("cloud_password")).setText("secret");
        view("cloud_sign_in").performClick();
        until(() -> notice().startsWith("Signed in."));
        activity.show("account");
        view("cloud_enable").performClick();
        until(() -> notice().startsWith("Sync pending."));
        view("cloud_sync").performClick();
        until(() -> notice().startsWith("Synced settings, dictionary and snippets."));
    }

    @Test public void plansScreenListsTheStandInsCatalog() throws Exception {
        activity.show("plans");
        until(() -> view("plan:pro") != null
                && ((TextView) view("plan:pro")).getText().toString().contains("INR 249.00"));
        assertFalse(view("buy:pro").isEnabled());
        ArrayList<View> membership = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(membership,
                "Free \u00b7 Guest on this device", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, membership.size());
    }

    @Test public void freeSavesAreRefusedAndAPaidCreationIsListedAndRemovable() throws Exception {
        signIn("kiran@example.com");
        activity.show("library");
        ((EditText) view("item_name")).setText("Focus");
        view("save_preset").performClick();
        until(() -> notice().startsWith("A fresh verified Pro or Ultra membership"));

        FirebaseAccount account = ReflectionHelpers.getField(activity, "account");
        PaidCreation creation = new PaidCreation(account.uid(), SystemClock.elapsedRealtime());
        creation.resolve(PaidCreationTest.entitlement("pro", "active", 5_000_000, 9_000_000),
                SystemClock.elapsedRealtime());
        new SavedPersonalization(new AuraStore(activity), account).save("Focus", false, creation);
        AuraStore store = new AuraStore(activity);
        store.setFlag("cleanup", false);
        activity.show("library");
        assertNotNull(view("item:Focus"));
        view("apply:Focus").performClick();
        assertTrue(store.flag("cleanup", false));
        view("remove:Focus").performClick();
        assertNull(view("item:Focus"));
    }
}
