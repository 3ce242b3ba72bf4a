/*
 * Robolectric tests that drive a logged-in session through simulated GPS fixes and check where
 * each fix ends up: the shared preferences, the JSON the test server receives, the map markers,
 * the zone and the local broadcasts. Each test starts with Sesion.telefono, usually logs in
 * through Sesion.ingresar, and then calls gps, which pushes a fix and lets queued services run.
 * The helper posicion places every fix on the agency's meridian, so the distance to the agency is
 * simply the metres passed in. The last test switches to settings screens and repeating reminder
 * alarms.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ar.com.welvebex.servidor.Servidor;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Agency coordinates that posicion offsets from. The zone and distance assertions depend on
     * fixes being measured from this point.
     */
    private static final double LAT_AGENCIA = -34.6037;
    private static final double LNG_AGENCIA = -58.3816;

    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the accion extra of every broadcast on ar.com.welvebex.msg, in arrival order. JUnit
     * creates a new instance for each test, so the list starts empty in every test.
     */
    private final List<Integer> mensajes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
        // Mode 0 is MODE_PRIVATE. The tests read this file to see what the app saved.
        prefs = app.getSharedPreferences("opugno.txt", 0);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an accion extra is recorded as 0.
                mensajes.add(intent.getIntExtra("accion", 0));
            }
        }, new IntentFilter("ar.com.welvebex.msg"));
    }

    /** A fix of the phone's GPS, metros north of the agency. */
    private static Location posicion(double metros) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 turns metres into degrees of latitude. For example, 500 m gives about
        // 0.0044966°, so the fix lands at roughly -34.5992.
        fix.setLatitude(LAT_AGENCIA + metros / 111195.0);
        fix.setLongitude(LNG_AGENCIA);
        // A fixed 5 m accuracy and current timestamps make every fix look fresh and precise.
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private void gps(Location fix) throws Exception {
        // simulateLocation delivers the fix to the LocationManager's registered listeners.
        // Anfitrion.correr_servicios then runs whatever services that delivery started, so the
        // assertions that follow see their effects.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Anfitrion.correr_servicios();
    }

    private int posiciones() {
        JSONArray p = Servidor.sRecibido.get("posiciones");
        // Counts the positions the server has received under the posiciones key, and gives 0 when
        // none have arrived yet.
        return p == null ? 0 : p.length();
    }

    @Test
    public void cada_posicion_se_guarda_se_envia_y_mueve_el_mapa() throws Exception {
        Sesion.ingresar("jperez", "clave1");
        Ac_mapa mapa = Robolectric.buildActivity(Ac_mapa.class).setup().get();
        gps(posicion(500));
        // lat_chofer is stored as the raw bits of a double in a long. A missing key decodes to 0.0
        // and fails the check.
        assertEquals(LAT_AGENCIA + 500 / 111195.0, Double.longBitsToDouble(prefs.getLong("lat_chofer", 0)), 1e-9);
        assertEquals(1, posiciones());
        // 101 and 5001 are the driver and trip ids that the jperez login leaves in the session.
        assertEquals("101", Servidor.sRecibido.get("posiciones").getJSONObject(0).getString("id_chofer_app"));
        assertEquals("5001", Servidor.sRecibido.get("posiciones").getJSONObject(0).getString("id_viaje"));
        // The driver's marker is expected to be the first marker on the map.
        Marker chofer = mapa.mMap.getMarkers().get(0);
        assertEquals("Tu ubicación actual", chofer.getTitle());
        assertEquals(LAT_AGENCIA + 500 / 111195.0, chofer.getPosition().latitude, 1e-9);
        assertTrue(mensajes.contains(100));
    }

    @Test
    public void las_posiciones_antes_de_que_el_mapa_este_listo_no_lo_rompen() throws Exception {
        Sesion.ingresar("jperez", "clave1");
        // Stops short of visible(), so the map is not ready yet when the fix and the FCM message
        // arrive.
        ActivityController<Ac_mapa> mapa = Robolectric.buildActivity(Ac_mapa.class).create().start().postCreate(null).resume();
        gps(posicion(500));
        Anfitrion.entregar(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data_json", new JSONObject()
                .put("accion", 1007).put("texto_fcm", "").put("lat_cliente", -34.61).put("lng_cliente", -58.42).toString()));
        mapa.visible();
        // Eight seconds of main-looper time let any delayed map setup run before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        gps(posicion(600));
        // The 600 m fix must still move the marker, which shows that the earlier fix and message
        // left the map working.
        assertEquals(LAT_AGENCIA + 600 / 111195.0, mapa.get().mMap.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void al_volver_a_abrir_la_app_toma_la_ultima_posicion_y_sigue_el_gps() throws Exception {
        ActivityController<MainActivity> main = Sesion.ingresar("jperez", "clave1");
        // Tracking is stopped first, so the 10 m fix below is stored as the last location but
        // never sent.
        Robolectric.buildActivity(Ac_settings.class).setup().get().findViewById(R.id.b_settings_stop_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gps(posicion(10));
        main.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The new MainActivity must restore the 10 m fix from the previous run.
        assertEquals(LAT_AGENCIA + 10 / 111195.0, Ac_global.last_location.getLatitude(), 1e-9);
        gps(posicion(20));
        // Only the 20 m fix after reopening is sent, which shows that tracking resumed on its own.
        assertEquals(1, posiciones());
    }

    @Test
    public void la_zona_sale_de_la_distancia_a_la_agencia() throws Exception {
        Sesion.ingresar("mgomez", "clave2");
        mensajes.clear();
        double[] metros = {1000, 5000, 15000, 15500};
        // Expected zone for each distance: 1 km gives 1, 5 km gives 2, and both 15 km and 15.5 km
        // give 3.
        int[] zonas = {1, 2, 3, 3};
        // new_id_zona carries the new zone only when it changes, and "0" on the fourth fix, where
        // the zone stays 3.
        String[] cambios = {"1", "2", "3", "0"};
        for (int i = 0; i < metros.length; i++) {
            gps(posicion(metros[i]));
            assertEquals(zonas[i], prefs.getInt("id_zona", 0));
            assertEquals(cambios[i], Servidor.sRecibido.get("posiciones").getJSONObject(i).getString("new_id_zona"));
        }
        assertEquals("Afueras", prefs.getString("nom_zona", ""));
        // One 1002 broadcast is expected per zone change. There are three changes over four fixes.
        assertEquals(3, mensajes.stream().filter(m -> m == 1002).count());
        Ac_settings s = Robolectric.buildActivity(Ac_settings.class).setup().get();
        s.findViewById(R.id.b_x_bar_refresh).performClick();
        // The settings screen shows the distance in km after a refresh: 15500 m reads 15.5, within
        // 0.1.
        assertEquals(15.5, Double.parseDouble(((TextView) s.findViewById(R.id.txt_distancia_a_base)).getText().toString()), 0.1);
        assertTrue(((TextView) s.findViewById(R.id.txt_fh_gps_chofer)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        prefs.edit().putString("cfg_29000_u_zonas", "no").commit();
        // Reloads the globals from preferences, because the disabled-zones setting only takes
        // effect once Ac_global holds it.
        Ac_global.sharedpreferences_to_ac_global(app);
        gps(posicion(1000));
        // With zones off, the 1000 m fix leaves id_zona at 3 instead of resetting it to 1.
        assertEquals(3, prefs.getInt("id_zona", 0));
    }

    @Test
    public void configuracion_detiene_y_reinicia_el_gps() throws Exception {
        Sesion.ingresar("jperez", "clave1");
        Ac_settings s = Robolectric.buildActivity(Ac_settings.class).setup().get();
        s.findViewById(R.id.b_settings_stop_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gps(posicion(10));
        assertEquals(0, posiciones());
        s.findViewById(R.id.b_settings_start_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gps(posicion(20));
        assertEquals(1, posiciones());
    }

    @Test
    public void fuera_de_turno_no_se_envian_posiciones() throws Exception {
        Sesion.ingresar("rlopez", "clave3");
        gps(posicion(10));
        assertEquals(0, posiciones());
        // getString with a null default passes only if no lat_chofer entry exists, so nothing was
        // saved while the driver is off shift.
        assertNull(prefs.getString("lat_chofer", null));
    }

    @Test
    public void los_recordatorios_suenan_hasta_que_se_cancelan() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each case lists the accion that starts a reminder, the accion that cancels it, and the
        // raw sound resource it must play.
        int[][] casos = {{3, 4, R.raw.propuesta_de_viaje_1}, {5, 6, R.raw.sonido_chat}};
        for (int[] caso : casos) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.gps").putExtra("accion", caso[0]));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getNextScheduledAlarm();
            // The reminder has to repeat every 60 s.
            assertEquals(60000, alarma.getIntervalMs());
            Anfitrion.sonidos.clear();
            // Firing the alarm's PendingIntent by hand stands in for the minute elapsing.
            alarma.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(FcmTest.sonido(caso[2]), Anfitrion.sonidos.get(0));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.gps").putExtra("accion", caso[1]));
            shadowOf(Looper.getMainLooper()).idle();
            // After the cancel accion, no alarm is left scheduled.
            assertNull(alarmas.getNextScheduledAlarm());
        }
    }

    @Test
    public void configuracion_muestra_los_datos_guardados_y_recarga_la_configuracion() throws Exception {
        Sesion.ingresar("mgomez", "clave2");
        Ac_settings s = Robolectric.buildActivity(Ac_settings.class).setup().get();
        View panel = s.findViewById(R.id.ly_settings_secret);
        assertEquals(View.GONE, panel.getVisibility());
        for (int i = 0; i < 3; i++) {
            // Three ACTION_UP events at (100, 600) unlock the hidden panel, which starts out GONE.
            s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 600, 0));
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("102", ((TextView) s.findViewById(R.id.txt_s_id_chofer_app)).getText().toString());
        assertEquals("si", ((TextView) s.findViewById(R.id.txt_cfg_29000_u_zonas)).getText().toString());

        prefs.edit().putString("vop_65000_mostrar_fdp", "no").commit();
        s.findViewById(R.id.b_settings_app_data).performClick();
        // Setting the option to "no" first lets the test tell that the reload wrote "si" back from
        // the server's configuration.
        Anfitrion.esperar(() -> prefs.getString("vop_65000_mostrar_fdp", "").equals("si"));
    }
}
