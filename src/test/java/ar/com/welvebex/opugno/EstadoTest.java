/*
 * Checks IS_actualizar_estado and the Ac_estado screen together. The service must copy the
 * driver's state, trip, schedule and addresses from Servidor into "opugno.txt", set a trip alarm
 * and show the proposal panel, and must leave everything unchanged for an unknown driver. The
 * screen must render that data, redraw on a 1002 broadcast, show its edit and add buttons
 * according to the vop_65000 options, and open Ac_viaje_r with the right extras. The bar must
 * start the service and open the map while closing itself.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.welvebex.servidor.Servidor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EstadoTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
        // The same preferences file Ac_estado and the service read and write.
        prefs = app.getSharedPreferences("opugno.txt", 0);
    }

    private Ac_estado abrir_desde_el_mosaico(MainActivity main) throws Exception {
        // Opens the screen through the main tile's intent. It then runs queued services, including
        // the state request that onCreate starts, so the screen has data.
        main.findViewById(R.id.ly_main_estado_actual).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        Ac_estado a = Robolectric.buildActivity(Ac_estado.class, i).setup().get();
        Anfitrion.correr_servicios();
        return a;
    }

    private static View fila(Ac_estado a, int pos) {
        RecyclerView rv = a.findViewById(R.id.rv_viajes_r);
        rv.measure(0, 0);
        // Measure and layout at 360 by 1000 px bind the address rows so findViewByPosition returns
        // them.
        rv.layout(0, 0, 360, 1000);
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    @Test
    public void actualiza_el_estado_del_chofer_desde_el_servidor() throws Exception {
        // Driver 102's server record is given state 35 and trip 4960 before login, so the service
        // has these values to copy.
        Servidor.chofer(102).put("id_estado_del_chofer", 35).put("id_viaje_actual", 4960);
        MainActivity main = Sesion.ingresar("mgomez", "clave2").get();
        Intent servicio = new Intent(app, IS_actualizar_estado.class);
        app.startService(servicio);
        Anfitrion.correr_servicios();
        assertEquals(35, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals(4960, prefs.getInt("id_viaje_actual", 0));
        assertEquals("14/12 21:40", prefs.getString("horario_viaje", ""));
        assertEquals(2, prefs.getInt("total_direcciones_r", 0));
        assertTrue(prefs.getString("reg_dir_r_1", "").contains("Belgrano R"));
        assertEquals(1, prefs.getInt("propuestas_de_viaje", 0));
        // State 35 must also reach the main screen, whose proposal panel becomes visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ly_main_estado_propuesta).getVisibility());
        assertTrue("gps 3: recordatorio del viaje",
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    @Test
    public void un_chofer_desconocido_no_cambia_nada() throws Exception {
        // An unknown driver with a stored state 20 and one address: the service run must leave
        // both as they were.
        prefs.edit().putInt("id_chofer_app", 999).putInt("id_estado_del_chofer", 20).putString("reg_dir_r_0", "{}").putInt("total_direcciones_r", 1).commit();
        Anfitrion.correr(new Intent(app, IS_actualizar_estado.class));
        assertEquals(20, prefs.getInt("id_estado_del_chofer", 0));
        assertEquals(1, prefs.getInt("total_direcciones_r", 0));
    }

    @Test
    public void la_pantalla_de_estado_muestra_estado_horario_y_direcciones() throws Exception {
        MainActivity main = Sesion.ingresar("jperez", "clave1").get();
        Ac_estado a = abrir_desde_el_mosaico(main);
        TextView estado = a.findViewById(R.id.txt_estado);
        // For the first driver the screen must show "En viaje" in the trip colour, the schedule
        // and the two address rows.
        assertEquals("En viaje", estado.getText().toString());
        assertEquals(app.getColor(R.color.color_txt_en_viaje), estado.getCurrentTextColor());
        assertEquals("Horario: 17/12 10:30", ((TextView) a.findViewById(R.id.txt_horario_viaje)).getText().toString());
        assertEquals("Av. de Mayo 500", ((EditText) fila(a, 0).findViewById(R.id.et_direccion_viaje_r)).getText().toString());
        assertEquals("Destino", ((TextView) fila(a, 1).findViewById(R.id.lbl_titulo_viaje_r)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_add_viaje_r).getVisibility());

        // Writes a new state straight to preferences and broadcasts 1002, so the receiver redraws
        // without a service run. Trip 0 must hide the schedule and the add button.
        prefs.edit().putInt("id_estado_del_chofer", 30).putInt("orden_en_cola", 2).putInt("id_viaje_actual", 0).commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.msg").putExtra("accion", 1002));
        // The local broadcast is dispatched through the main looper, which is why the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Libre: 2° Centro", estado.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.txt_horario_viaje).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.b_add_viaje_r).getVisibility());
    }

    @Test
    public void el_boton_de_editar_aparece_solo_si_se_puede_cambiar_el_destino() throws Exception {
        MainActivity main = Sesion.ingresar("jperez", "clave1").get();
        Ac_estado a = abrir_desde_el_mosaico(main);
        View editar = fila(a, 1).findViewById(R.id.img_edit_direccion_r);
        assertEquals(View.VISIBLE, editar.getVisibility());
        editar.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Ac_viaje_r.class.getName(), i.getComponent().getClassName());
        // Editing sends accion 2 with trip 5001 and the row's address, against accion 1 for a new
        // address.
        assertEquals(2, i.getIntExtra("accion", 0));
        assertEquals(5001, i.getIntExtra("id_viaje", 0));
        assertEquals("Aeroparque Jorge Newbery", i.getStringExtra("direccion_viaje_r"));

        // With the option off, a new screen re-reads it in mostrar_estado and hides each row's
        // edit button.
        prefs.edit().putString("vop_65000_cambiar_destino", "no").commit();
        Ac_estado b = Robolectric.buildActivity(Ac_estado.class).setup().get();
        assertEquals(View.GONE, fila(b, 0).findViewById(R.id.img_edit_direccion_r).getVisibility());
    }

    @Test
    public void agregar_abre_la_carga_de_un_destino_nuevo() throws Exception {
        MainActivity main = Sesion.ingresar("jperez", "clave1").get();
        Ac_estado a = abrir_desde_el_mosaico(main);
        a.findViewById(R.id.b_add_viaje_r).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Ac_viaje_r.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("accion", 0));
        assertEquals(5001, i.getIntExtra("id_viaje", 0));

        // Turning off multidestino hides the add button even though a trip is set.
        prefs.edit().putString("vop_65000_u_multidestino", "no").commit();
        Ac_estado b = Robolectric.buildActivity(Ac_estado.class).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.b_add_viaje_r).getVisibility());
    }

    @Test
    public void la_barra_abre_mapa_y_chat_y_pide_el_estado() throws Exception {
        // One pending chat must turn the bar's chat icon green.
        prefs.edit().putInt("chats_pendientes", 1).commit();
        Ac_estado a = Robolectric.buildActivity(Ac_estado.class).setup().get();
        Anfitrion.correr_servicios();
        assertEquals(R.drawable.ic_chat_verde_48dp,
                shadowOf(((android.widget.ImageView) a.findViewById(R.id.b_x_bar_chat)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.b_x_bar_refresh).performClick();
        assertEquals(IS_actualizar_estado.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        a.findViewById(R.id.b_x_bar_map).performClick();
        assertEquals(Ac_mapa.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // abrir closes this screen after starting the map.
        assertTrue(a.isFinishing());
    }
}
