/*
 * Drives the login screen end to end under Robolectric. Each test starts from a fresh install
 * through loginScreen, types into fields by id and taps buttons found by their label text.
 * Host.settle runs the pending work before Host.top is read. The static helpers here are reused by
 * the register, startup and connect tests. Each account name (alice, erin, carol, dave) is
 * expected to lead to a different result: the main screen, a lockout message, the add-email screen
 * or a re-verify dialog.
 */
package com.pritatra.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritatra.openvpn.AnonymousId;
import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** A fresh install launched as the launcher does; with no account the chain ends on the login screen. */
    public static LoginActivity loginScreen() {
        // The cast holds only when no account is stored, so the startup chain ends on
        // LoginActivity. Otherwise it throws ClassCastException.
        Host.install();
        Host.launch(MainActivity.class);
        return (LoginActivity) Host.top();
    }

    /**
     * findViewById returns null for an id that is not on the screen, which would make setText
     * throw NullPointerException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button labelled with the given string, then lets the app work. */
    static void click(Activity a, int label) {
        // Collects views whose text matches the resolved label and clicks only the first Button
        // among them, so a TextView with the same words is ignored. If nothing matches, no click
        // happens but settle still runs.
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
                break;
            }
        }
        Host.settle();
    }

    /**
     * Returns whatever is on top after settling: the same LoginActivity when login fails, or the
     * next screen (main or add-email) when it succeeds.
     */
    public static Activity logIn(LoginActivity login, String user, String password) {
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        click(login, R.string.login_button);
        return Host.top();
    }

    /**
     * Asserts that the login screen stayed on top before reading its message line, so a login that
     * wrongly succeeds fails here rather than returning a stale message.
     */
    private static String failedLogIn(LoginActivity login, String user, String password) {
        assertEquals(login, logIn(login, user, password));
        return text(login, R.id.login_message_text);
    }

    // Log in
    @Test
    public void logIn() {
        LoginActivity login = loginScreen();
        MainActivity main = (MainActivity) logIn(login, "alice", "alice123");
        // The login screen finishes itself once the main screen opens. The username travels both
        // in the intent extra and in MyApp's account.
        assertTrue(login.isFinishing());
        assertEquals("alice", main.getIntent().getStringExtra(LoginActivity.EXTRA_USERNAME));
        assertEquals("alice", MyApp.getAccount().getUsername());
    }

    @Test
    public void loginErrorCodes() {
        LoginActivity login = loginScreen();
        assertEquals(login.getString(R.string.login_invalid_credentials), failedLogIn(login, "alice", "wrong123"));
        assertEquals(login.getString(R.string.login_locked_out), failedLogIn(login, "erin", "erin1234"));
        // An empty password is reported as invalid credentials, like a wrong one. None of the
        // three failures leaves a username in the account.
        assertEquals(login.getString(R.string.login_invalid_credentials), failedLogIn(login, "alice", ""));
        assertNull(MyApp.getAccount().getUsername());
    }

    // Anonymous log in
    @Test
    public void anonymousLogIn() {
        LoginActivity login = loginScreen();
        click(login, R.string.anonymous_login_button);
        assertTrue(Host.top() instanceof MainActivity);
        // The assertion calls getOrCreateAnonId a second time and expects the stored username, so
        // that call must return the same id again. Anonymous login also sets the free tier.
        assertEquals(AnonymousId.getOrCreateAnonId(login), MyApp.getAccount().getUsername());
        assertTrue(MyApp.isFreeTier());
    }

    // Add email
    @Test
    public void addEmail() {
        LoginActivity login = loginScreen();
        // carol's login lands on the add-email screen instead of the main screen. A malformed
        // address keeps that screen open with a message. A good address finishes it and shows
        // please_verify back on the login screen.
        Activity add = logIn(login, "carol", "carol123");
        type(add, R.id.add_email, "carol@");
        click(add, R.string.add_email_button);
        assertEquals(add.getString(R.string.invalid_email_format), text(add, R.id.add_email_msg));
        type(add, R.id.add_email, "carol@example.com");
        click(add, R.string.add_email_button);
        assertTrue(add.isFinishing());
        assertEquals(login.getString(R.string.please_verify), text(login, R.id.login_message_text));
        // After the email is added, the same credentials now reach the main screen.
        assertTrue(logIn(login, "carol", "carol123") instanceof MainActivity);
    }

    // Re-verify
    @Test
    public void reverify() {
        LoginActivity login = loginScreen();
        logIn(login, "dave", "dave1234");
        // dave's login shows an alert instead of moving on. Its positive button leads to the same
        // please_verify message, and the next login succeeds.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.reverify_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(login.getString(R.string.please_verify), text(login, R.id.login_message_text));
        assertTrue(logIn(login, "dave", "dave1234") instanceof MainActivity);
    }

    // Forgot-password link
    @Test
    public void forgotPasswordLink() {
        LoginActivity login = loginScreen();
        click(login, R.string.forgot_password_button);
        // The newest entry in Host.outside is read as the link that was just opened.
        Intent link = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(login.getString(R.string.forgot_password_link), link.getDataString());
    }

    // Log out
    @Test
    public void logOut() {
        MainActivity main = (MainActivity) logIn(loginScreen(), "alice", "alice123");
        // The logout item is passed straight to onOptionsItemSelected instead of opening the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_logout));
        Host.settle();
        assertTrue(main.isFinishing());
        // The login screen that comes back keeps the username filled in, while the account's
        // username is cleared.
        assertEquals("alice", text(Host.top(), R.id.login_username));
        assertNull(MyApp.getAccount().getUsername());
    }
}
