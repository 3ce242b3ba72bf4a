/*
 * Test helpers that take MainActivity through a log-in and a log-out by working its real views, so
 * tests can start from a logged-in screen. telefono must run first, because it resets the
 * environment and grants the location permission. ingresar then returns the controller whose
 * activity the later steps use, such as cerrar.
 */
package ar.com.welvebex.opugno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Log-in as a driver does it: MainActivity from the launcher, user and password, the button. */
final class Sesion {

    private Sesion() {
    }

    /** The driver's phone: fresh, with the location permission the app asks for already given. */
    static Application telefono() throws Exception {
        Application app = Anfitrion.preparar();
        // The permission is granted before any activity is built, so screens that check
        // ACCESS_FINE_LOCATION find it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    static ActivityController<MainActivity> ingresar(String usuario, String clave) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The services that setup started run before the credentials are typed.
        Anfitrion.correr_servicios();
        ((EditText) a.findViewById(R.id.txt_user)).setText(usuario);
        ((EditText) a.findViewById(R.id.txt_pwd)).setText(clave);
        a.findViewById(R.id.b_login_ok).performClick();
        // The log-in finishes asynchronously. The helper returns only once the options panel is
        // visible, and the wait fails the test if the panel never appears.
        Anfitrion.esperar(() -> a.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        // A second pass runs the services that the successful log-in started.
        Anfitrion.correr_servicios();
        return c;
    }

    /** Cerrar sesión from the menu, confirmed. */
    static void cerrar(Activity a) {
        ((NavigationView) a.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.i_cerrar_sesion, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirm click and the work it posts finish before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
