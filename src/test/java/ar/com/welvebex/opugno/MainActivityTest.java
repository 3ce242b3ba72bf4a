/*
 * Robolectric tests for MainActivity covering the login panel and its errors, remembered and
 * automatic login, saving server configuration through save_app_data, the status panel driven by
 * local broadcasts, navigation from the drawer and tiles, the exit and logout confirmations, token
 * registration and the device report. Most tests either seed a session straight into the
 * opugno.txt preferences with con_sesion or log in through the UI or Sesion.ingresar. Many tests
 * then read the same preferences to check what was stored. Steps that finish asynchronously are
 * awaited with Anfitrion.esperar, and broadcast handlers run after the main looper is idled.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.welvebex.servidor.Servidor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
        prefs = app.getSharedPreferences("opugno.txt", 0);
    }

    /**
     * Writes a logged-in session straight into preferences, with no server login.
     * app_cfg_pendiente is set to "no" so startup does not load configuration;
     * carga_la_configuracion_pendiente_al_volver overrides it to "si" to trigger that load.
     */
    private void con_sesion(int id, String nombre, int estado) {
        prefs.edit().putBoolean("is_logged", true).putInt("id_chofer_app", id).putString("mos_chofer_app", nombre)
                .putInt("id_estado_del_chofer", estado).putString("app_cfg_pendiente", "no").commit();
    }

    /**
     * Casts without checking, so the id must belong to a TextView or a subclass such as EditText.
     */
    private static String texto(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void arranca_en_el_panel_de_ingreso_sin_sesion() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_main_login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ly_main_options).getVisibility());
        // With no session, startup must not show any dialog.
        assertNull("Play services presentes: sin aviso", ShadowDialog.getLatestDialog());
        // The default "nada" has length 4, so this check fails unless a 32-character token was
        // stored.
        assertEquals(32, prefs.getString("fcm_token", "nada").length());
        // The first service started at launch is IS_actualizar_estado.
        assertEquals(IS_actualizar_estado.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void arranca_con_sesion_en_el_panel_de_opciones_con_el_nombre() {
        con_sesion(102, "María Gómez", 30);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.ly_main_login).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_main_options).getVisibility());
        assertEquals("María Gómez", texto(a, R.id.txt_main_mos_chofer));
        NavigationView nav = a.findViewById(R.id.navview);
        assertEquals("María Gómez", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_user_name)).getText().toString());
    }

    @Test
    public void ingresa_y_guarda_sesion_zona_estado_y_opciones() throws Exception {
        MainActivity a = Sesion.ingresar("jperez", "clave1").get();
        assertEquals("Juan Pérez", texto(a, R.id.txt_main_mos_chofer));
        assertTrue(prefs.getBoolean("is_logged", false));
        assertEquals(101, prefs.getInt("id_chofer_app", 0));
        assertEquals(20, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals("Centro", prefs.getString("nom_zona", ""));
        assertEquals(5001, prefs.getInt("id_viaje_actual", 0));
        assertEquals("si", prefs.getString("vop_65000_cambiar_destino", "no"));
        assertEquals(8, prefs.getInt("zona_2", 0));
        assertEquals("Palermo", prefs.getString("nom_zona_2", ""));
        assertEquals("no", prefs.getString("app_cfg_pendiente", "si"));
        // Like the other coordinates, lat_agencia is stored as the raw bits of a double in a long.
        assertEquals(-34.6037, Double.longBitsToDouble(prefs.getLong("lat_agencia", 0)), 1e-9);
        assertEquals("En viaje", texto(a, R.id.txt_main_estado_2));
        // The token saved on the phone must match the one the server recorded for driver 101.
        assertEquals(prefs.getString("fcm_token", ""), Servidor.chofer(101).getString("fcm_token"));
    }

    @Test
    public void muestra_el_error_de_ingreso_del_servidor() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each case holds a user, a password and the exact error text expected. All four cases run
        // on one activity, so each click must replace the previous error.
        String[][] casos = {{"jperez", "mala", "La contraseña es incorrecta"}, {"", "clave1", "El nombre de usuario está vacío"},
                {"jperez", "", "La contraseña está vacía"}, {"nadie", "x", "El nombre de usuario es incorrecto"}};
        for (String[] caso : casos) {
            ((EditText) a.findViewById(R.id.txt_user)).setText(caso[0]);
            ((EditText) a.findViewById(R.id.txt_pwd)).setText(caso[1]);
            a.findViewById(R.id.b_login_ok).performClick();
            Anfitrion.esperar(() -> texto(a, R.id.tv_login_error).equals(caso[2]));
            assertEquals(View.VISIBLE, a.findViewById(R.id.tv_login_error).getVisibility());
        }
        // None of the failed attempts may leave a session behind.
        assertFalse(prefs.getBoolean("is_logged", false));
        assertEquals(View.GONE, a.findViewById(R.id.ly_main_options).getVisibility());
    }

    @Test
    public void guarda_la_clave_solo_si_se_pide_recordarla() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ((CheckBox) a.findViewById(R.id.chk_remember_login_data)).setChecked(true);
        ((EditText) a.findViewById(R.id.txt_user)).setText("mgomez");
        ((EditText) a.findViewById(R.id.txt_pwd)).setText("clave2");
        a.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> prefs.getBoolean("is_logged", false));
        // With remember checked, the password is stored in clear next to the user.
        assertEquals("clave2", prefs.getString("pwd", ""));
        assertTrue(prefs.getBoolean("remember_login_data", false));

        ((CheckBox) a.findViewById(R.id.chk_remember_login_data)).setChecked(false);
        a.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> !prefs.getBoolean("remember_login_data", true));
        // Unchecking remember removes the pwd key entirely, although the user name is kept.
        assertFalse(prefs.contains("pwd"));
        assertEquals("mgomez", prefs.getString("user", ""));
        Sesion.cerrar(a);
        // A fresh activity after logout shows an empty user field when remember is off.
        assertEquals("", texto(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.txt_user));
    }

    @Test
    public void recuerda_los_datos_e_ingresa_solo_si_se_pide() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.chk_remember_login_data)).setChecked(true);
        ((EditText) a.findViewById(R.id.txt_user)).setText("mgomez");
        ((EditText) a.findViewById(R.id.txt_pwd)).setText("clave2");
        a.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> a.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        Sesion.cerrar(a);

        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        Anfitrion.correr_servicios();
        assertEquals("mgomez", texto(b, R.id.txt_user));
        assertEquals("clave2", texto(b, R.id.txt_pwd));
        // Remember alone fills the fields but leaves auto-login unchecked, so the app stays on the
        // login panel.
        assertFalse(((CheckBox) b.findViewById(R.id.chk_auto_login)).isChecked());
        assertFalse(prefs.getBoolean("is_logged", true));
        assertEquals(View.VISIBLE, b.findViewById(R.id.ly_main_login).getVisibility());

        ((CheckBox) b.findViewById(R.id.chk_auto_login)).setChecked(true);
        b.findViewById(R.id.b_login_ok).performClick();
        Anfitrion.esperar(() -> b.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        Sesion.cerrar(b);
        MainActivity c = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once auto-login is checked and saved, the next launch logs in with no click.
        Anfitrion.esperar(() -> c.findViewById(R.id.ly_main_options).getVisibility() == View.VISIBLE);
        assertEquals("María Gómez", texto(c, R.id.txt_main_mos_chofer));
        assertTrue(prefs.getBoolean("is_logged", false));
    }

    @Test
    public void save_app_data_anota_cada_parte_que_falla() throws Exception {
        con_sesion(101, "Juan", 5);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject datos = new JSONObject()
                .put("regs_opciones_app", "[{\"nom_vop_master\":\"vop_65000_u_multidestino\",\"valor_vop_op\":\"si\"}]")
                .put("regs_zonas", "[{\"cod_zona\":1,\"nom_zona\":\"Uno\",\"kms_desde_agencia\":4},{\"cod_zona\":3,\"nom_zona\":\"Tres\",\"kms_desde_agencia\":9}]")
                .put("cfg_29000_u_zonas", "si").put("lat_agencia", -31.4).put("lng_agencia", -64.2);
        a.save_app_data(datos);
        // An error code of 0 means every part of the configuration was saved.
        assertEquals(0, prefs.getInt("app_cfg_n_error", -1));
        assertEquals("si", Ac_global.g_vop_65000_u_multidestino);
        // The globals are Integer, and Integer.valueOf keeps assertEquals on its Object overload;
        // an int literal would make the call ambiguous.
        assertEquals(Integer.valueOf(4), Ac_global.g_distancia_zona_1);
        assertEquals(Integer.valueOf(9), Ac_global.g_distancia_zona_3);
        assertEquals("Tres", prefs.getString("nom_zona_3", ""));
        assertEquals(-64.2, Ac_global.g_lng_agencia, 1e-9);

        // regs_opciones_app is not valid JSON here, while regs_zonas is a valid empty list.
        a.save_app_data(new JSONObject().put("regs_opciones_app", "no es json").put("regs_zonas", "[]"));
        // The failed parse is recorded as code 101, and its message names the JSONException.
        assertEquals(101, prefs.getInt("app_cfg_n_error", -1));
        assertTrue(prefs.getString("app_cfg_msg_error", "").contains("JSONException"));
        assertEquals("no", prefs.getString("app_cfg_pendiente", ""));
        // The option saved by the first call survives the failed parse, and the pending flag stays
        // "no".
        assertEquals("si", prefs.getString("vop_65000_u_multidestino", ""));

        // A zone entry that has only cod_zona is expected to yield code 10.
        a.save_app_data(new JSONObject().put("regs_opciones_app", "[]").put("regs_zonas", "[{\"cod_zona\":2}]")
                .put("cfg_29000_u_zonas", "no").put("lat_agencia", 1).put("lng_agencia", 2));
        assertEquals(10, prefs.getInt("app_cfg_n_error", -1));
    }

    @Test
    public void carga_la_configuracion_pendiente_al_volver() throws Exception {
        con_sesion(101, "Juan", 5);
        prefs.edit().putString("app_cfg_pendiente", "si").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Launching with app_cfg_pendiente "si" makes the activity load the server configuration
        // and then clear the flag.
        Anfitrion.esperar(() -> prefs.getString("app_cfg_pendiente", "").equals("no"));
        assertEquals("si", prefs.getString("vop_65000_ver_posicion_en_cola", "no"));
        assertEquals("si", prefs.getString("cfg_29000_u_zonas", "no"));
        assertEquals(3, prefs.getInt("zona_1", 0));
        assertEquals(Integer.valueOf(20), Ac_global.g_distancia_zona_3);
    }

    @Test
    public void el_panel_muestra_cada_estado_y_el_chat_pendiente() {
        con_sesion(102, "María", 5);
        // The queue position shows only because vop_65000_ver_posicion_en_cola is "si"; these
        // values build the "3° Palermo" text checked later.
        prefs.edit().putInt("orden_en_cola", 3).putString("nom_zona", "Palermo").putString("vop_65000_ver_posicion_en_cola", "si").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Fuera de turno", texto(a, R.id.txt_main_estado_2));
        assertEquals(ContextCompat.getColor(a, R.color.color_txt_fuera_de_turno), ((TextView) a.findViewById(R.id.txt_main_estado_2)).getCurrentTextColor());
        // Each pair is a driver state and the layout it must make visible: 15, 20 and 25 share
        // ly_main_estado_2, 30 shows the free layout and 35 the proposal layout.
        int[][] estados = {{15, R.id.ly_main_estado_2}, {20, R.id.ly_main_estado_2}, {25, R.id.ly_main_estado_2}, {30, R.id.ly_main_libre}, {35, R.id.ly_main_estado_propuesta}};
        String[] palabras = {"Fuera de frecuencia", "En viaje", "En camino"};
        for (int i = 0; i < estados.length; i++) {
            prefs.edit().putInt("id_estado_del_chofer", estados[i][0]).commit();
            // Accion 1002 on ar.com.welvebex.msg makes the panel re-read id_estado_del_chofer. The
            // idle that follows runs the receiver.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.msg").putExtra("accion", 1002));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, a.findViewById(estados[i][1]).getVisibility());
            // Only the first three states have a word to check in txt_main_estado_2.
            if (i < palabras.length) {
                assertEquals(palabras[i], texto(a, R.id.txt_main_estado_2));
            }
        }
        assertEquals("3° Palermo", texto(a, R.id.txt_main_orden_actual));
        // In state 35 the proposal image carries an animation.
        assertNotNull(a.findViewById(R.id.img_main_propuesta).getAnimation());

        prefs.edit().putInt("chats_pendientes", 1).commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.msg").putExtra("accion", 1003));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One pending chat plus accion 1003 switches the chat tile to the green icon.
        assertEquals(R.drawable.ic_chat_verde_48dp, shadowOf(((android.widget.ImageView) a.findViewById(R.id.img_main_chat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void el_menu_y_los_mosaicos_abren_cada_pantalla() {
        con_sesion(101, "Juan", 20);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout menu = a.findViewById(R.id.drawer);
        // A one-element array lets the anonymous listener record the state from inside its
        // callback.
        int[] estado_del_menu = {DrawerLayout.STATE_IDLE};
        menu.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int nuevo) {
                estado_del_menu[0] = nuevo;
            }
        });
        a.findViewById(R.id.img_main_logo).performClick();
        // STATE_SETTLING means a click on the logo has started opening the drawer.
        assertEquals("el menú se abre", DrawerLayout.STATE_SETTLING, estado_del_menu[0]);

        NavigationView nav = a.findViewById(R.id.navview);
        int[] items = {R.id.i_inicio, R.id.i_chat, R.id.i_mapa, R.id.i_mis_viajes, R.id.i_settings};
        // pantallas lines up by index with items, and the four tiles below reuse its first four
        // entries.
        Class<?>[] pantallas = {Ac_estado.class, Ac_chat.class, Ac_mapa.class, Ac_mis_viajes.class, Ac_settings.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(pantallas[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        int[] mosaicos = {R.id.ly_main_estado_actual, R.id.ly_main_chat, R.id.ly_main_mapa, R.id.ly_main_mis_viajes};
        for (int i = 0; i < mosaicos.length; i++) {
            a.findViewById(mosaicos[i]).performClick();
            assertEquals(pantallas[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        nav.getMenu().performIdentifierAction(R.id.i_cerrar_sesion, 0);
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logging out asks first: the activity keeps running until the positive button is pressed.
        assertFalse(a.isFinishing());
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("is_logged", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void sin_sesion_solo_funciona_salir() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = a.findViewById(R.id.navview);
        nav.getMenu().performIdentifierAction(R.id.i_chat, 0);
        // Without a session, the chat item starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        nav.getMenu().performIdentifierAction(R.id.i_salir, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        b.onBackPressed();
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the exit question raised by back keeps the activity open.
        pregunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(b.isFinishing());
    }

    @Test
    public void registra_el_token_cuando_ya_hay_chofer() throws Exception {
        con_sesion(103, "Raúl", 5);
        Robolectric.buildActivity(MainActivity.class).setup();
        // fcm_reg_id_h becomes "ok" once registration is done, and only then is the server's copy
        // of the token compared.
        Anfitrion.esperar(() -> prefs.getString("fcm_reg_id_h", "").equals("ok"));
        assertEquals(prefs.getString("fcm_token", ""), Servidor.chofer(103).getString("fcm_token"));
    }

    @Test
    public void envia_el_informe_del_telefono_con_gps_1008() throws Exception {
        con_sesion(101, "Juan", 5);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Accion 1008 on ar.com.welvebex.gps is what makes the app send the device report.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.gps").putExtra("accion", 1008));
        Anfitrion.esperar(() -> Servidor.sRecibido.containsKey("informes"));
        JSONObject informe = Servidor.sRecibido.get("informes").getJSONObject(0);
        // The expected field values, all read as strings, come from the test's phone and server
        // setup.
        assertEquals("10", informe.getString("accion"));
        assertEquals("101", informe.getString("id_contacto"));
        assertEquals("15", informe.getString("app_ver"));
        assertEquals("80", informe.getString("bateria"));
        assertEquals("1", informe.getString("cargando"));
    }
}
