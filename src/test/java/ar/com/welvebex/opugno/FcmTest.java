/*
 * Drives MyFcmListenerService through com.google.firebase.MESSAGING_EVENT intents whose
 * "data_json" extra carries an accion. The tests cover 1001 for a trip proposal, 1002 for a state
 * re-read from Servidor, 1003 for a chat and 1005 for a configuration reload. They also cover 1006
 * for a trip update, 1007 for the client's position, 1000 for a test and 1008 for a report. The
 * checks look at the preferences, sounds played, alarms and server records, and at the
 * notification posted in the background or the toast and panel shown in the foreground. Other
 * tests cover messages without JSON or with broken JSON, and sending the FCM token on
 * INSTANCE_ID_EVENT and from the settings screen.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ar.com.welvebex.servidor.Servidor;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
        prefs = app.getSharedPreferences("opugno.txt", 0);
    }

    private static void push(JSONObject datos) throws Exception {
        // Wraps the payload as a string in the "data_json" extra, which is where the service looks
        // for it.
        Anfitrion.entregar(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890").putExtra("data_json", datos.toString()));
    }

    private static JSONObject propuesta(int accion) throws Exception {
        // The accion is a parameter, so the same proposal fields serve both 1001 and the 1006
        // update.
        return new JSONObject().put("accion", accion).put("texto_fcm", "Nuevo viaje: Corrientes 3000")
                .put("id_viaje_actual", 4960).put("reg_viaje_propuesto", "{\"id_viaje\":4960}").put("horario_viaje", "14/12 21:40")
                .put("tiene_cc", 0).put("hh_espera_viaje", 0).put("mm_espera_viaje", 10).put("c_destinos", 1).put("u_firma", 1);
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification, or null when none was posted.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    static DataSource sonido(int raw) {
        // The android.resource URI of a raw resource, in the form the played sounds are compared
        // against.
        return DataSource.toDataSource("android.resource://ar.com.welvebex.opugno/" + raw);
    }

    /** Logged in as the driver, with the main screen left in the background. */
    private ActivityController<MainActivity> en_segundo_plano(String usuario, String clave) throws Exception {
        ActivityController<MainActivity> c = Sesion.ingresar(usuario, clave);
        // Pausing the main screen leaves the app in the background, where messages must produce
        // notifications instead of toasts.
        c.pause();
        return c;
    }

    @Test
    public void una_propuesta_de_viaje_llega_con_sus_direcciones_y_avisa() throws Exception {
        en_segundo_plano("mgomez", "clave2");
        push(propuesta(1001));
        assertEquals(4960, prefs.getInt("id_viaje_actual", 0));
        assertEquals(35, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals(1, prefs.getInt("propuestas_de_viaje", 0));
        assertEquals("14/12 21:40", prefs.getString("horario_viaje", ""));
        assertEquals(2, prefs.getInt("total_direcciones_r", 0));
        assertTrue(prefs.getString("reg_dir_r_0", "").contains("Corrientes 3000"));
        // A proposal plays propuesta_de_viaje_1 and must schedule an alarm.
        assertTrue(Anfitrion.sonidos.contains(sonido(R.raw.propuesta_de_viaje_1)));
        assertNotNull("gps 3: recordatorio del viaje",
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Notification n = notificacion();
        assertEquals("Opugno", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuevo viaje: Corrientes 3000", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void en_primer_plano_la_propuesta_va_a_la_pantalla() throws Exception {
        MainActivity a = Sesion.ingresar("mgomez", "clave2").get();
        push(propuesta(1001));
        // In the foreground the proposal posts no notification. It shows a toast and the proposal
        // panel instead.
        assertNull(notificacion());
        assertEquals("Propuesta de viaje", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_main_estado_propuesta).getVisibility());
    }

    @Test
    public void el_cambio_de_estado_se_lee_del_servidor() throws Exception {
        en_segundo_plano("jperez", "clave1");
        // The 1002 message carries no state, so state 25 and zone "Palermo" can only come from
        // re-reading the server.
        Servidor.chofer(101).put("id_estado_del_chofer", 25).put("id_zona", 2);
        push(new JSONObject().put("accion", 1002).put("texto_fcm", "Estado actualizado"));
        assertEquals(25, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals("Palermo", prefs.getString("nom_zona", ""));
        assertEquals(1, prefs.getInt("tiene_cc", 0));
        assertEquals(2, prefs.getInt("total_direcciones_r", 0));
        assertEquals("Estado actualizado", notificacion().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void un_error_del_servidor_deja_solo_la_accion_y_borra_las_direcciones() throws Exception {
        // For an unknown driver the service must store only the accion, keep state 20, set
        // total_direcciones_r to 0, blank reg_dir_r_0 and post nothing.
        prefs.edit().putInt("id_chofer_app", 999).putInt("id_estado_del_chofer", 20)
                .putInt("total_direcciones_r", 1).putString("reg_dir_r_0", "{\"id_viaje\":1}").commit();
        push(new JSONObject().put("accion", 1002).put("texto_fcm", "Estado"));
        assertEquals(1002, prefs.getInt("accion", 0));
        assertEquals(20, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals(0, prefs.getInt("total_direcciones_r", -1));
        assertEquals("", prefs.getString("reg_dir_r_0", null));
        assertNull(notificacion());
    }

    @Test
    public void tras_un_cambio_de_estado_fallido_el_siguiente_se_guarda() throws Exception {
        en_segundo_plano("jperez", "clave1");
        // One service instance handles a failed re-read and then a good one. The second must store
        // 25, so the failure carries nothing over.
        MyFcmListenerService servicio = Robolectric.buildService(MyFcmListenerService.class).create().get();
        Bundle mensaje = new Bundle();
        mensaje.putString("data_json", new JSONObject().put("accion", 1002).put("texto_fcm", "Estado").toString());
        prefs.edit().putInt("id_chofer_app", 999).commit();
        servicio.onMessageReceived(new RemoteMessage(mensaje));
        prefs.edit().putInt("id_chofer_app", 101).commit();
        Servidor.chofer(101).put("id_estado_del_chofer", 25);
        servicio.onMessageReceived(new RemoteMessage(mensaje));
        assertEquals(25, prefs.getInt("id_estado_del_chofer", 0));
    }

    @Test
    public void un_chat_queda_pendiente_o_se_agrega_al_chat_abierto() throws Exception {
        en_segundo_plano("jperez", "clave1");
        JSONObject chat = new JSONObject().put("accion", 1003).put("texto_fcm", "Mensaje de la base")
                .put("reg_chat", new JSONObject().put("id_tipo_chat", 1).put("chat_del_chofer", 0).put("texto_chat", "Volvé a la base")
                        .put("fh_creado_chat", "2026-12-17 11:00:00").put("mos_operador_chat", "Base").toString());
        // In the background a chat raises chats_pendientes to 1, plays sonido_chat and posts a
        // notification.
        push(chat);
        assertEquals(1, prefs.getInt("chats_pendientes", 0));
        assertTrue(Anfitrion.sonidos.contains(sonido(R.raw.sonido_chat)));
        assertEquals("Mensaje de la base", notificacion().extras.getString(Notification.EXTRA_TEXT));

        Ac_chat c = Robolectric.buildActivity(Ac_chat.class).setup().get();
        RecyclerView rv = c.findViewById(R.id.rv_chat);
        Anfitrion.esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // With the chat open, the same push is appended there as a third row and leaves the
        // pending count at 0.
        push(chat);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(0, prefs.getInt("chats_pendientes", -1));
    }

    @Test
    public void la_configuracion_pendiente_se_vuelve_a_cargar() throws Exception {
        en_segundo_plano("jperez", "clave1");
        prefs.edit().putString("vop_65000_u_multidestino", "no").commit();
        // Accion 1005 must reload the configuration. The test waits for app_cfg_pendiente to
        // become "no" and the locally changed option to return to "si".
        push(new JSONObject().put("accion", 1005).put("texto_fcm", ""));
        Anfitrion.esperar(() -> prefs.getString("app_cfg_pendiente", "").equals("no"));
        assertEquals("si", prefs.getString("vop_65000_u_multidestino", ""));
    }

    @Test
    public void la_actualizacion_del_viaje_trae_de_nuevo_las_direcciones() throws Exception {
        en_segundo_plano("jperez", "clave1");
        // A stale third address is stored first. The 1006 update for trip 5001 must rewrite the
        // total to 2 and blank reg_dir_r_2.
        prefs.edit().putInt("total_direcciones_r", 3).putString("reg_dir_r_2", "{\"viejo\":1}").commit();
        JSONObject datos = propuesta(1006).put("id_viaje_actual", 5001).put("horario_viaje", "17/12 11:00");
        push(datos);
        assertEquals("17/12 11:00", prefs.getString("horario_viaje", ""));
        assertEquals(2, prefs.getInt("total_direcciones_r", 0));
        assertEquals("", prefs.getString("reg_dir_r_2", null));
        assertTrue(prefs.getString("reg_dir_r_1", "").contains("Aeroparque"));
        assertTrue(Anfitrion.sonidos.contains(sonido(R.raw.sonido_1)));
    }

    @Test
    public void la_posicion_del_cliente_se_guarda() throws Exception {
        // The latitude is stored as a long holding the double's bits and read back with
        // longBitsToDouble. The longitude goes to Ac_global, and no notification is posted.
        push(new JSONObject().put("accion", 1007).put("texto_fcm", "").put("lat_cliente", -34.61).put("lng_cliente", -58.42));
        assertEquals(-34.61, Double.longBitsToDouble(prefs.getLong("lat_cliente", 0)), 1e-9);
        assertEquals(-58.42, Ac_global.g_lng_cliente, 1e-9);
        assertNull(notificacion());
    }

    @Test
    public void la_prueba_y_el_informe_llegan_al_servidor() throws Exception {
        en_segundo_plano("rlopez", "clave3");
        // The test message must post a record with the driver id "103", play sonido_1 and notify.
        Ac_global.estado_de_la_app = "background";
        push(new JSONObject().put("accion", 1000).put("texto_fcm", "Prueba"));
        assertEquals("103", Servidor.sRecibido.get("pruebas").getJSONObject(0).getString("id_chofer_app"));
        assertTrue(Anfitrion.sonidos.contains(sonido(R.raw.sonido_1)));
        assertEquals("Prueba", notificacion().extras.getString(Notification.EXTRA_TEXT));

        // With the global id cleared, the report must still carry id_contacto "103", so the
        // service takes it from somewhere other than Ac_global.g_id_chofer_app.
        Ac_global.g_id_chofer_app = 0;
        push(new JSONObject().put("accion", 1008).put("texto_fcm", ""));
        JSONObject informe = Servidor.sRecibido.get("informes").getJSONObject(0);
        assertEquals("10", informe.getString("accion"));
        assertEquals("103", informe.getString("id_contacto"));
        assertEquals("Opugno (3) 15", informe.getString("app_nom"));
        assertEquals("1", informe.getString("app_logged"));
        assertEquals("1", informe.getString("permiso_ubicacion"));
    }

    @Test
    public void un_mensaje_sin_json_solo_se_guarda() throws Exception {
        // A message without data_json stores nothing. Broken JSON is stored raw, with no accion
        // and no notification.
        Anfitrion.entregar(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1").putExtra("otro", "x"));
        assertFalse(prefs.contains("data_json"));
        Anfitrion.entregar(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data_json", "{accion: roto"));
        assertEquals("{accion: roto", prefs.getString("data_json", ""));
        assertFalse(prefs.contains("accion"));
        assertNull(notificacion());
    }

    @Test
    public void el_token_nuevo_llega_al_servidor_solo_con_chofer() throws Exception {
        // A token event with no logged driver must send nothing. With driver 102 set, a
        // 32-character token must reach the server and the preferences.
        Anfitrion.entregar(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertFalse(Servidor.sRecibido.containsKey("tokens"));

        prefs.edit().putInt("id_chofer_app", 102).commit();
        Anfitrion.entregar(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        String token = Servidor.chofer(102).getString("fcm_token");
        assertEquals(32, token.length());
        assertEquals(token, prefs.getString("fcm_token", ""));
    }

    @Test
    public void configuracion_vuelve_a_enviar_el_token() throws Exception {
        prefs.edit().putInt("id_chofer_app", 103).putString("fcm_token", "viejo").commit();
        Ac_settings s = Robolectric.buildActivity(Ac_settings.class).setup().get();
        // The settings button must fetch and send a new token that replaces "viejo" in both
        // places.
        s.findViewById(R.id.b_settings_refresh_fcm_token).performClick();
        Anfitrion.correr_servicios();
        assertEquals(Servidor.chofer(103).getString("fcm_token"), prefs.getString("fcm_token", ""));
        assertFalse(prefs.getString("fcm_token", "").equals("viejo"));
    }
}
