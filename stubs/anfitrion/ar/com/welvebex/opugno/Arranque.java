package ar.com.welvebex.opugno;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the phone's launcher (README, "Start"): with the server stand-in up, it starts the
 * app as the launcher does, runs the services it asks for, and leaves the screen in
 * target/arranque.png and the log lines in target/arranque.log. With -Dusuario and -Dclave it
 * types them into the log-in panel and presses the button, as a driver would; with -Drecordar=true
 * or -Dautomatico=true it ticks that box first, then closes the session and starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/arranque.log"), true);
        Application app = Anfitrion.preparar();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity pantalla = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        Anfitrion.correr_servicios();
        String usuario = System.getProperty("usuario");
        if (usuario != null) {
            ((EditText) pantalla.findViewById(R.id.txt_user)).setText(usuario);
            ((EditText) pantalla.findViewById(R.id.txt_pwd)).setText(System.getProperty("clave", ""));
            ((CheckBox) pantalla.findViewById(R.id.chk_remember_login_data)).setChecked(Boolean.getBoolean("recordar"));
            ((CheckBox) pantalla.findViewById(R.id.chk_auto_login)).setChecked(Boolean.getBoolean("automatico"));
            pantalla.findViewById(R.id.b_login_ok).performClick();
            esperar_el_ingreso(pantalla);
            if (Boolean.getBoolean("recordar") || Boolean.getBoolean("automatico")) {
                // Cerrar sesión, then a new start from the launcher.
                Sesion.cerrar(pantalla);
                pantalla = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
                if (Boolean.getBoolean("automatico")) {
                    esperar_el_ingreso(pantalla);
                }
            }
            Anfitrion.correr_servicios();
        }
        View raiz = pantalla.getWindow().getDecorView();
        Bitmap foto = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(foto));
        try (FileOutputStream png = new FileOutputStream("target/arranque.png")) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void esperar_el_ingreso(Activity pantalla) {
        Anfitrion.esperar(() -> pantalla.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE
                || pantalla.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE);
    }
}
