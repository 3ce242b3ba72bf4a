package ar.com.welvebex.opugno;

import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Log-in as a driver does it: MainActivity from the launcher, user and password, the button. */
final class Sesion {

    private Sesion() {
    }

    static ActivityController<MainActivity> ingresar(String usuario, String clave) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Anfitrion.correr_servicios();
        ((EditText) a.findViewById(R.id.txt_user)).setText(usuario);
        ((EditText) a.findViewById(R.id.txt_pwd)).setText(clave);
        a.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> a.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        Anfitrion.correr_servicios();
        return c;
    }
}
