/*
 * Checks what happens between launching MainActivity and reaching the connect screen. It covers
 * which runtime permission is asked, whether login and the terms dialog come first, and the path
 * for an app version that is too old. Each test starts from Host.install and drives the chain with
 * Host.launch and Host.settle. Outcomes are read from recorded permission requests, fragments,
 * toasts and dialogs.
 */
package com.pritatra.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.connect.ConnectFragment;
import com.pritatra.openvpn.connect.TosDialogFragment;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Reads the first permission in the most recent request that Robolectric recorded for this
     * activity.
     */
    private static String lastAsked(MainActivity main) {
        return shadowOf(main).getLastRequestedPermission().requestedPermissions[0];
    }

    /**
     * The connect screen counts as shown only when the fragment in fragment_container is a
     * ConnectFragment.
     */
    private static boolean onConnectScreen(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectFragment;
    }

    // Start and startup chain
    @Test
    public void freshInstallAsksPhoneStateThenLoginThenTerms() {
        Host.install();
        MainActivity first = Host.launch(MainActivity.class);
        // On a fresh install the first MainActivity asks for phone state and finishes itself.
        // Host.activities then holds two entries, and the top one is the login screen.
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastAsked(first));
        assertTrue(first.isFinishing());
        assertEquals(2, Host.activities.size());
        MainActivity main = (MainActivity) LoginTest.logIn((LoginActivity) Host.top(), "alice", "alice123");
        // After login the terms dialog is shown under the tag tosdialog, and the connect screen is
        // held back until it is accepted.
        assertTrue(main.getFragmentManager().findFragmentByTag("tosdialog") instanceof TosDialogFragment);
        assertFalse(onConnectScreen(main));
    }

    @Test
    public void acceptedAccountGetsLocationThenConnectScreen() {
        Host.install();
        // With a saved account and accepted terms, launching skips login and the terms dialog. It
        // goes to the location request and a connect screen with one back-stack entry.
        MyApp.saveAccount("bob", "token", "bob12345", null, true);
        MyApp.acceptTos();
        MainActivity main = Host.launch(MainActivity.class);
        assertTrue(MyApp.hasPhoneStatePermission());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, lastAsked(main));
        assertTrue(MyApp.hasCoarseLocationPermission());
        assertTrue(onConnectScreen(main));
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tooOldVersion() {
        Application app = Host.install();
        // Raises the required minimum version so the app counts as too old.
        WebServicesStub.minVersion = "99";
        Host.launch(MainActivity.class);
        assertEquals(app.getString(R.string.version_too_old_msg), ShadowToast.getTextOfLatestToast());
        String url = app.getString(R.string.get_latest_app_url);
        // The first launch, with nothing resolving the download URL, shows only a toast.
        // Registering this resolver makes the second launch show a non-cancelable dialog instead.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        Host.launch(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.version_too_old_title), shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The positive button sends a VIEW intent for the latest-app URL out of the app.
        assertEquals(url, Host.outside.get(Host.outside.size() - 1).getDataString());
    }

    // Accept the terms
    @Test
    public void acceptTerms() {
        MainActivity main = (MainActivity) LoginTest.logIn(LoginTest.loginScreen(), "alice", "alice123");
        for (int i = 0; i < 2; i++) {  // the user leaves and comes back before accepting
            // The tag lookup below must still find the dialog after these pause and resume rounds.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        }
        TosDialogFragment tos = (TosDialogFragment) main.getFragmentManager().findFragmentByTag("tosdialog");
        ((AlertDialog) tos.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Accepting posts the username to /api/account/tos and records acceptance. It then asks
        // for coarse location and shows the connect screen, leaving one back-stack entry.
        assertEquals("alice", WebServicesStub.received("/api/account/tos").get(0).get("username"));
        assertTrue(MyApp.isTosAccepted());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, lastAsked(main));
        assertTrue(onConnectScreen(main));
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }
}
