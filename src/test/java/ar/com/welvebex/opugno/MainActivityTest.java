package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Anfitrion.preparar();
    }

    @Test
    public void arranca_en_el_panel_de_ingreso() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_main_login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ly_main_options).getVisibility());
    }

    @Test
    public void ingresa_con_usuario_y_clave() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txt_user)).setText("jperez");
        ((EditText) a.findViewById(R.id.txt_pwd)).setText("clave1");
        a.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> a.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        SharedPreferences p = app.getSharedPreferences("opugno.txt", 0);
        assertEquals(101, p.getInt("id_chofer_app", 0));
        assertEquals("Juan Pérez", ((TextView) a.findViewById(R.id.txt_main_mos_chofer)).getText().toString());
    }
}
