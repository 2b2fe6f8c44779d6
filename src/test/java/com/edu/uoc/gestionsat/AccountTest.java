/*
 * Robolectric tests of the login, register and menu screens, run against a fresh in-memory backend
 * before each test. The helper fill builds a screen, types into its fields and clicks a button.
 * The helper next reads which screen was started; both helpers are also used by ArticleTest.
 * Backend calls answer on the main looper, so each test waits with Backend.until before checking
 * what followed a call.
 */
package com.edu.uoc.gestionsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.backendless.Backendless;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Each test starts with no users and no articles, so the same email can be registered in every
     * test.
     */
    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    /**
     * idsAndTexts alternates a view id (Integer) and the text (String) to put in it, so an odd
     * count throws. setup takes the activity through create, start and resume before typing, and
     * the click happens last.
     */
    static <T extends Activity> T fill(Class<T> screen, int button, Object... idsAndTexts) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        activity.findViewById(button).performClick();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call gives the following
     * start; when nothing was started it returns null and this throws.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private register register(String email, String pass) {
        // The name field is always "Ana", so only the email and password change between calls.
        return fill(register.class, R.id.registrar, R.id.nombre, "Ana", R.id.email, email, R.id.password, pass);
    }

    /** A user registered through the register screen, whose start of login is consumed. */
    private void registered(String email, String pass) {
        register screen = register(email, pass);
        // The register screen finishes only after the backend has accepted the registration.
        Backend.until(screen::isFinishing);
        next(screen);
    }

    private login login(String email, String pass) {
        return fill(login.class, R.id.btnlogin, R.id.email, email, R.id.password, pass);
    }

    @Test
    public void registerThenLogIn() {
        // A successful registration shows the confirmation toast and then opens the login screen.
        register registered = register("ana@sat.es", "clave1");
        Backend.until(registered::isFinishing);
        assertEquals("Registro realizado. Confirma el email", ShadowToast.getTextOfLatestToast());
        assertEquals(login.class.getName(), next(registered));

        login loggedIn = login("ana@sat.es", "clave1");
        // The login screen finishes only once UserService.login has answered with a user.
        Backend.until(loggedIn::isFinishing);
        assertEquals(menu.class.getName(), next(loggedIn));
        // The SDK keeps the logged-in user, so CurrentUser returns the email that was used to log
        // in.
        assertEquals("ana@sat.es", Backendless.UserService.CurrentUser().getEmail());

        // The finishing screen still handles the Registro button, and the click starts the
        // register screen.
        loggedIn.findViewById(R.id.btnregistro).performClick();
        assertEquals(register.class.getName(), next(loggedIn));
    }

    @Test
    public void emptyFieldIsRefused() {
        // The empty-field check runs before any backend call, so the toast is there without
        // waiting.
        login loginScreen = login("ana@sat.es", "");
        assertEquals("Rellenar todos los campos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(loginScreen).getNextStartedActivity());

        // The name field is left empty here, which the register screen also refuses.
        register registerScreen = fill(register.class, R.id.registrar, R.id.email, "ana@sat.es", R.id.password, "clave1");
        assertEquals("Rellenar todos los campos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registerScreen).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        // The user exists, so the login fails only because of the password.
        registered("ana@sat.es", "clave1");
        login loginScreen = login("ana@sat.es", "otra");
        // The fault arrives asynchronously, so the test waits for its toast instead of checking at
        // once.
        Backend.until(() -> "Error al iniciar sesión".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loginScreen.isFinishing());
        assertNull(shadowOf(loginScreen).getNextStartedActivity());
        // The typed password stays in its field after the failed login.
        assertEquals("otra", ((EditText) loginScreen.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void registeringAnExistingEmailFails() {
        registered("ana@sat.es", "clave1");
        register again = register("ana@sat.es", "clave2");
        // The second registration with the same email gets a fault, and the screen stays open.
        Backend.until(() -> "Error en el registro".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void menuOpensScreensAndClosesSession() {
        registered("ana@sat.es", "clave1");
        // The login must finish first so that a session exists when the menu is opened.
        Backend.until(login("ana@sat.es", "clave1")::isFinishing);
        menu screen = Robolectric.buildActivity(menu.class).setup().get();
        screen.findViewById(R.id.btnnuevo).performClick();
        assertEquals(nuevoArticulo.class.getName(), next(screen));
        screen.findViewById(R.id.btnbuscar).performClick();
        assertEquals(buscar.class.getName(), next(screen));

        // Cerrar sesión starts the login screen and finishes the menu at once; CurrentUser becomes
        // null only after the logout answer arrives, so that check waits.
        screen.findViewById(R.id.btncerrar).performClick();
        assertEquals(login.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
        assertEquals("Sesión cerrada", ShadowToast.getTextOfLatestToast());
        Backend.until(() -> Backendless.UserService.CurrentUser() == null);
    }
}
