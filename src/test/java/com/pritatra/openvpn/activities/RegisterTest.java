/*
 * Tests the registration form reached from the login screen. Values are typed in FIELDS order and
 * submitted, then the message line and each field's error are read. localChecks shows that bad
 * input is caught on the device before anything reaches /api/register. serverCodes follows the
 * server's duplicate answers and a successful sign-up back to login. resultCodes calls the result
 * handler directly for codes that the local checks never let through.
 */
package com.pritatra.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.R;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private static final int[] FIELDS = {R.id.reg_firstname, R.id.reg_surname, R.id.reg_desired_username,
            R.id.reg_email, R.id.reg_retypeemail, R.id.reg_password, R.id.reg_retypepassword};

    private static RegisterActivity registerScreen(LoginActivity login) {
        // The login screen's register button and the form's submit button share one label. click
        // takes the first Button with that text on whichever activity it is given.
        LoginTest.click(login, R.string.register_button);
        return (RegisterActivity) Host.top();
    }

    /** Fills the form (first name, surname, username, email twice, password twice), taps Register. */
    private static String register(RegisterActivity reg, String... values) {
        // Needs at least seven values. Fewer throw ArrayIndexOutOfBoundsException, and extra
        // values are ignored.
        for (int i = 0; i < FIELDS.length; i++) {
            LoginTest.type(reg, FIELDS[i], values[i]);
        }
        LoginTest.click(reg, R.string.register_button);
        // The message line is read even when submission finished the form, so the caller gets the
        // last text shown there.
        return LoginTest.text(reg, R.id.register_msg);
    }

    /**
     * Returns null when no error is set on the field.
     */
    private static String error(RegisterActivity reg, int field) {
        CharSequence error = ((EditText) reg.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    // Register: local checks
    @Test
    public void localChecks() {
        RegisterActivity reg = registerScreen(LoginTest.loginScreen());
        String formError = reg.getString(R.string.register_form_error);
        // All blanks: the form-wide message shows, and each required field, including first name
        // and surname, gets fieldmissing.
        assertEquals(formError, register(reg, "", "", "", "", "", "", ""));
        assertEquals(reg.getString(R.string.fieldmissing), error(reg, R.id.reg_firstname));
        assertEquals(reg.getString(R.string.fieldmissing), error(reg, R.id.reg_surname));
        // Each mismatched pair marks its retype field, not the first entry.
        assertEquals(formError, register(reg, "Gus", "Grey", "gus", "gus@example.com", "gus@example.org", "secret1", "secret2"));
        assertEquals(reg.getString(R.string.email_mismatch), error(reg, R.id.reg_retypeemail));
        assertEquals(reg.getString(R.string.password_mismatch), error(reg, R.id.reg_retypepassword));
        // A rejected username, an incomplete address and the five-character password 12345 each
        // get their own error. The email error lands on the retype field.
        assertEquals(formError, register(reg, "Gus", "Grey", "Anonymous_x", "gus@", "gus@", "12345", "12345"));
        assertEquals(reg.getString(R.string.invalid_username), error(reg, R.id.reg_desired_username));
        assertEquals(reg.getString(R.string.invalid_email_format), error(reg, R.id.reg_retypeemail));
        assertEquals(reg.getString(R.string.invalid_password), error(reg, R.id.reg_password));
        // None of the three submissions reached the server.
        assertTrue(WebServicesStub.received("/api/register").isEmpty());
        // "ab" fails while the three-character "a_b" passes, and a space makes a name invalid.
        assertFalse(RegisterActivity.isValidUsername("ab"));
        assertTrue(RegisterActivity.isValidUsername("a_b"));
        assertFalse(RegisterActivity.isValidUsername("a b"));
    }

    // Register: server codes
    @Test
    public void serverCodes() {
        LoginActivity login = LoginTest.loginScreen();
        RegisterActivity reg = registerScreen(login);
        // Registering an existing username or email fails with a message, and the form stays open
        // for another try.
        assertEquals(reg.getString(R.string.duplicate_username),
                register(reg, "Gus", "Grey", "alice", "gus@example.com", "gus@example.com", "secret1", "secret1"));
        assertEquals(reg.getString(R.string.duplicate_email),
                register(reg, "Gus", "Grey", "gus", "alice@example.com", "alice@example.com", "secret1", "secret1"));
        // A successful sign-up finishes the form and returns to login, with the new username
        // filled in and please_verify shown.
        register(reg, "Gus", "Grey", "gus", "gus@example.com", "gus@example.com", "secret1", "secret1");
        assertTrue(reg.isFinishing());
        assertEquals("gus", LoginTest.text(login, R.id.login_username));
        assertEquals(login.getString(R.string.please_verify), LoginTest.text(login, R.id.login_message_text));
        reg = registerScreen(login);
        // A further sign-up from the same device is refused with duplicate_hardware_id even with
        // new details. The earlier account gus can still log in.
        assertEquals(reg.getString(R.string.duplicate_hardware_id),
                register(reg, "Hal", "Grey", "hal", "hal@example.com", "hal@example.com", "secret1", "secret1"));
        assertTrue(LoginTest.logIn(login, "gus", "secret1") instanceof MainActivity);
    }

    /** Codes the local checks keep from the server: each still gets its own message. */
    @Test
    public void resultCodes() throws Exception {
        RegisterActivity reg = registerScreen(LoginTest.loginScreen());
        // RegisterTask is nested in RegisterActivity and takes the activity as its constructor
        // argument. setAccessible lifts access checks so the handler can be called directly.
        Class<?> task = Class.forName(RegisterActivity.class.getName() + "$RegisterTask");
        Constructor<?> make = task.getDeclaredConstructor(RegisterActivity.class);
        Method handle = task.getDeclaredMethod("handleRegisterResult", int.class);
        make.setAccessible(true);
        handle.setAccessible(true);
        // Pairs of result code and expected message. 99 is not one of the listed codes and must
        // fall back to register_failed.
        int[][] codes = {{1, R.string.invalid_username}, {2, R.string.invalid_password}, {5, R.string.invalid_email},
                {99, R.string.register_failed}};
        for (int[] code : codes) {
            handle.invoke(make.newInstance(reg), code[0]);
            assertEquals(reg.getString(code[1]), LoginTest.text(reg, R.id.register_msg));
        }
        // None of these codes finishes the form.
        assertFalse(reg.isFinishing());
    }
}
