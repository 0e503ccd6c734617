/*
 * Drives the app's entry screens under Robolectric. SplashActivity routes by what AppSession
 * holds, LoginActivity checks its fields and credentials before storing the matched user, and
 * SelectionActivity stores the chosen role. Each step is judged by the activity class that
 * Screens.next reports as started next. Sign-in answers arrive asynchronously, so those checks
 * wait with Screens.await.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quatatro.nayan.App;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Class<?> launch() {
        // Builds a fresh splash screen on each call, so it reads the session as it stands at that
        // moment.
        return Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void launcherRoutesByTheStoredSession() {
        // With nothing stored the splash goes to login; a user with no role goes to role choice,
        // and the stored role then picks the driver or specialist screen.
        assertEquals(LoginActivity.class, launch());
        AppSession session = Screens.signIn("101", null, "Bengaluru");
        assertEquals(SelectionActivity.class, launch());
        session.setUserType("driver");
        assertEquals(DriverActivity.class, launch());
        session.setUserType("specialist");
        long before = System.currentTimeMillis();
        assertEquals(MainActivity.class, launch());
        // Opening the specialist screen also records the app's start time, at or after the moment
        // taken just before the launch.
        assertTrue(App.getInstance().getStartTime() >= before);
    }

    /**
     * Fills both fields and presses the login button; the caller checks the outcome.
     */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void signInStoresTheSeededUserAndGoesOn() {
        LoginActivity login = signIn("specialist@example.com", "review123");
        // Once the activity finishes the sign-in is complete, and every profile field of the
        // seeded account has been stored.
        Screens.await(login::isFinishing);
        AppSession session = new AppSession(login);
        assertEquals("201", session.getUserId());
        assertEquals("Asha Rao", session.getUserName());
        assertEquals("Bengaluru", session.getCityMapping());
        assertEquals("1,2,3,5,6", session.getOffenceMapping());
        assertEquals("specialist@example.com", session.getEmail());
        assertEquals("9800000201", session.getMobile());
        assertEquals("4 Residency Road, Bengaluru", session.getAddress());
        assertEquals(SplashActivity.class, Screens.next(login));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPassword() {
        LoginActivity login = signIn("driver@example.com", "");
        // An empty password is refused at once, before any request, so the toast is already there
        // without waiting.
        assertEquals("Please enter email and password", Screens.toast());
        login = signIn("driver@example.com", "wrong");
        // A wrong password is refused asynchronously; the screen stays open and no email is
        // stored.
        Screens.await(() -> "Invalid email or password".equals(Screens.toast()));
        assertFalse(login.isFinishing());
        assertNull(new AppSession(login).getEmail());
    }

    @Test
    public void choosingARoleStoresItAndGoesOn() {
        Screens.signIn("101", null, "Bengaluru");
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        selection.findViewById(R.id.tvSpecialist).performClick();
        assertEquals("specialist", new AppSession(selection).getUserType());
        assertEquals(SplashActivity.class, Screens.next(selection));
    }
}
