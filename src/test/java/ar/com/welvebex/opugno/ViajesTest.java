/*
 * Robolectric tests of the trip screens: the driver's trip list and its detail, editing and adding
 * addresses from the state screen, and the map. Each test starts from the freshly prepared phone
 * of setUp and logs in through Sesion. It then builds each next activity from the Intent the
 * previous screen started, because Robolectric records started activities rather than launching
 * them. Server data is changed through Servidor before or between clicks, and background work is
 * pumped with Anfitrion.correr_servicios or esperar before any assertion. The preference file
 * opened in setUp is both seeded by the tests and read back to check what the app saved.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ar.com.welvebex.servidor.Servidor;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViajesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
        // Mode 0 is MODE_PRIVATE. Anfitrion.preparar has already cleared this file, so each test
        // starts with no stored preferences.
        prefs = app.getSharedPreferences("opugno.txt", 0);
    }

    private static View fila(RecyclerView rv, int pos) {
        // The measure and layout pass turns the adapter's rows into child views. A MeasureSpec of
        // 0 means unspecified size.
        rv.measure(0, 0);
        rv.layout(0, 0, 360, 2000);
        // findViewByPosition gives null for any position that falls outside the 360 by 2000 pixel
        // box laid out above.
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Activity form of texto: it looks the view up from the window's decor view.
     */
    private static String texto(android.app.Activity a, int id) {
        return texto(a.getWindow().getDecorView(), id);
    }

    /** Ac_viaje_r as the state screen opens it: the edit button of an address row, or add. */
    private Ac_viaje_r desde_el_estado(int boton, int pos) throws Exception {
        // Each call logs in again with the same account, so one test can call this twice and reach
        // the state screen again.
        MainActivity main = Sesion.ingresar("jperez", "clave1").get();
        main.findViewById(R.id.ly_main_estado_actual).performClick();
        // Robolectric only records the started Intent. Building Ac_estado from it passes along the
        // extras the app put in it.
        Ac_estado estado = Robolectric.buildActivity(Ac_estado.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the services the state screen starts, so the address rows exist before one is
        // looked up.
        Anfitrion.correr_servicios();
        // The add button sits on the state screen itself, while an edit button belongs to one
        // address row. pos is therefore used only for row buttons.
        View b = boton == R.id.b_add_viaje_r ? estado.findViewById(boton) : fila(estado.findViewById(R.id.rv_viajes_r), pos).findViewById(boton);
        b.performClick();
        // The edit or add screen is built from the Intent the clicked button started, with
        // whatever extras it carries.
        return Robolectric.buildActivity(Ac_viaje_r.class, shadowOf(estado).getNextStartedActivity()).setup().get();
    }

    /** Mis viajes as the main screen opens it, once its list holds the driver's trips. */
    private static Ac_mis_viajes mis_viajes(String usuario, String clave, int filas) throws Exception {
        MainActivity main = Sesion.ingresar(usuario, clave).get();
        main.findViewById(R.id.ly_main_mis_viajes).performClick();
        Ac_mis_viajes lista = Robolectric.buildActivity(Ac_mis_viajes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = lista.findViewById(R.id.rv_mis_viajes);
        // The list loads in the background, so this waits until the adapter exists and holds
        // exactly filas trips. Any other count makes the wait fail.
        Anfitrion.esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == filas);
        return lista;
    }

    private static Address direccion(String linea) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, linea);
        return a;
    }

    @Test
    public void mis_viajes_lista_y_abre_el_detalle_con_sus_direcciones() throws Exception {
        // The wait inside mis_viajes ends once all three of this driver's trips are in the
        // adapter.
        Ac_mis_viajes lista = mis_viajes("jperez", "clave1", 3);
        RecyclerView rv = lista.findViewById(R.id.rv_mis_viajes);
        // Scrolling to the top first makes rows 0 and 1 the ones that fila lays out.
        rv.scrollToPosition(0);
        View contado = fila(rv, 1);
        assertEquals("2026-12-16", texto(contado, R.id.tv_row_viaje_fecha));
        assertEquals("Florida 100", texto(contado, R.id.tv_row_viaje_origen));
        assertEquals("11000.0", texto(contado, R.id.tv_row_viaje_importe));
        // The amount's colour varies by trip: black for row 1 here, and red for row 0 on the next
        // line.
        assertEquals(Color.BLACK, ((TextView) contado.findViewById(R.id.tv_row_viaje_importe)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) fila(rv, 0).findViewById(R.id.tv_row_viaje_importe)).getCurrentTextColor());

        contado.performClick();
        Intent i = shadowOf(lista).getNextStartedActivity();
        // The row passes its trip as the id_viaje extra. The default of 0 would show the extra was
        // missing, so 4990 proves it was set.
        assertEquals(4990, i.getIntExtra("id_viaje", 0));
        // The detail screen is built from that same Intent, so it loads trip 4990.
        Ac_detalle_viaje d = Robolectric.buildActivity(Ac_detalle_viaje.class, i).setup().get();
        assertEquals("702", texto(d, R.id.txt_inicio_nro_viaje_propuesto));
        assertEquals("16/12 18:05", texto(d, R.id.txt_inicio_horario_viaje_propuesto));
        assertEquals("Carlos Díaz", texto(d, R.id.txt_inicio_mos_cliente_viaje_propuesto));
        // The company line is hidden for this trip rather than shown empty.
        assertEquals(View.GONE, d.findViewById(R.id.txt_inicio_mos_empresa_viaje_propuesto).getVisibility());
        assertEquals("Contado", texto(d, R.id.txt_inicio_fdp_viaje_propuesto));
        assertTrue(((RadioButton) d.findViewById(R.id.rb_datos_cierre_cr_si)).isChecked());
        assertEquals("12.5", texto(d, R.id.txt_datos_cierre_kms));
        assertEquals("15", texto(d, R.id.txt_datos_cierre_mm_espera));
        // The trip's addresses reach the detail list through a service, so they are checked only
        // after correr_servicios has run it.
        Anfitrion.correr_servicios();
        RecyclerView direcciones = d.findViewById(R.id.rv_viajes_r);
        assertEquals(2, direcciones.getAdapter().getItemCount());
        // Row 1 is the second and last of the trip's two addresses.
        assertEquals("Cabildo 2000", ((EditText) fila(direcciones, 1).findViewById(R.id.et_direccion_viaje_r)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.blk_ori_des_provisorio).getVisibility());

        // commit writes the option synchronously. Opening the same Intent again then shows that
        // the screen reads vop_65000_mostrar_nro_viaje when it is created, and that the value no
        // hides the trip number.
        prefs.edit().putString("vop_65000_mostrar_nro_viaje", "no").commit();
        Ac_detalle_viaje sin_nro = Robolectric.buildActivity(Ac_detalle_viaje.class, i).setup().get();
        assertEquals(View.GONE, sin_nro.findViewById(R.id.txt_inicio_nro_viaje_propuesto).getVisibility());
    }

    @Test
    public void un_viaje_al_que_le_falta_un_dato_se_abre_igual() throws Exception {
        // notas_viaje is removed from trip 4990 in the server's data before the list is loaded, so
        // the detail screen receives a record without it.
        Servidor.viaje(4990).remove("notas_viaje");
        Ac_mis_viajes lista = mis_viajes("jperez", "clave1", 3);
        RecyclerView rv = lista.findViewById(R.id.rv_mis_viajes);
        rv.scrollToPosition(0);
        fila(rv, 1).performClick();
        Ac_detalle_viaje d = Robolectric.buildActivity(Ac_detalle_viaje.class, shadowOf(lista).getNextStartedActivity()).setup().get();
        assertEquals("702", texto(d, R.id.txt_inicio_nro_viaje_propuesto));
        // The missing notes hide their line. The trip number above still shows, so the rest of the
        // record was still read.
        assertEquals(View.GONE, d.findViewById(R.id.txt_inicio_notas_viaje_propuesto).getVisibility());
    }

    @Test
    public void mis_viajes_se_vacia_al_refrescar_y_avisa_si_no_hay_servidor() throws Exception {
        // This account starts with exactly one trip.
        Ac_mis_viajes lista = mis_viajes("mgomez", "clave2", 1);
        RecyclerView rv = lista.findViewById(R.id.rv_mis_viajes);
        // 100 ms of main-thread time lets the row view be attached, so getChildCount reflects what
        // the list actually shows and not only the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, rv.getChildCount());
        // Assigning trip 4960 to driver 101 takes it off this driver's list, so the refresh below
        // should bring back zero trips.
        Servidor.viaje(4960).put("id_chofer", 101);
        lista.findViewById(R.id.b_x_bar_refresh).performClick();
        Anfitrion.esperar(() -> rv.getAdapter().getItemCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Zero children shows the visible list was emptied, not only the adapter's data.
        assertEquals(0, rv.getChildCount());

        // With the server stopped, the next refresh cannot get the trips, and the screen reports
        // that with this toast text.
        Servidor.detener();
        lista.findViewById(R.id.b_x_bar_refresh).performClick();
        Anfitrion.esperar(() -> "Se produjo un error al obtener los viajes.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void edita_una_direccion_con_el_gps_y_agrega_otra() throws Exception {
        // Row 1 of the state screen is the trip's second address, Aeroparque Jorge Newbery.
        Ac_viaje_r editar = desde_el_estado(R.id.img_edit_direccion_r, 1);
        EditText campo = editar.findViewById(R.id.et_direccion_viaje_r);
        assertEquals("Aeroparque Jorge Newbery", campo.getText().toString());
        // SharedPreferences has no double type, so the driver's position is stored as the raw long
        // bits of each double, and lat_lng_time is stamped with the current time.
        prefs.edit().putLong("lat_chofer", Double.doubleToLongBits(-34.58)).putLong("lng_chofer", Double.doubleToLongBits(-58.43))
                .putLong("lat_lng_time", System.currentTimeMillis()).commit();
        // The geocoder answer is queued before the GPS button is pressed, so the lookup for the
        // stored position returns it.
        Geocodificador.respuesta.add(direccion("Av. Santa Fe 3200"));
        editar.findViewById(R.id.img_gps_destino).performClick();
        Anfitrion.correr_servicios();
        assertEquals("Av. Santa Fe 3200 ", campo.getText().toString());
        // The latitude label shows the stored -34.58, so the position was taken from the
        // preferences written above.
        assertEquals("-34.58", texto(editar, R.id.lbl_lat_viaje_r));
        editar.findViewById(R.id.img_save_destino).performClick();
        // The screen finishes only after saving completes, hence the wait on isFinishing.
        Anfitrion.esperar(editar::isFinishing);
        Anfitrion.correr_servicios();
        // The second address is kept as text under reg_dir_r_1, and now carries both the new line
        // and the GPS longitude -58.43.
        assertTrue(prefs.getString("reg_dir_r_1", "").contains("Av. Santa Fe 3200"));
        assertTrue(prefs.getString("reg_dir_r_1", "").contains("-58.43"));

        // Opens the add screen after a fresh log-in. pos is ignored for the add button.
        Ac_viaje_r agregar = desde_el_estado(R.id.b_add_viaje_r, 0);
        ((EditText) agregar.findViewById(R.id.et_direccion_viaje_r)).setText("Estación Retiro");
        agregar.findViewById(R.id.img_save_destino).performClick();
        Anfitrion.esperar(agregar::isFinishing);
        // A third address raises total_direcciones_r from 2 to 3 and is stored under reg_dir_r_2,
        // the next index.
        assertEquals(3, prefs.getInt("total_direcciones_r", 0));
        assertTrue(prefs.getString("reg_dir_r_2", "").contains("Estación Retiro"));
    }

    @Test
    public void un_error_al_guardar_se_muestra_y_la_pantalla_sigue() throws Exception {
        Ac_viaje_r agregar = desde_el_estado(R.id.b_add_viaje_r, 0);
        // The address field is left empty before saving.
        agregar.findViewById(R.id.img_save_destino).performClick();
        Anfitrion.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the app's prefix, the server's error number 3 and its message.
        assertEquals("Se produjo un error al agregar el destino del viaje: 3 La dirección está vacía", ShadowToast.getTextOfLatestToast());
        // After the error the screen stays open instead of finishing.
        assertFalse(agregar.isFinishing());
    }

    @Test
    public void deshacer_vuelve_a_la_direccion_de_entrada_y_sin_gps_guarda_sus_coordenadas() throws Exception {
        // Row 0 is the first address, Av. de Mayo 500.
        Ac_viaje_r editar = desde_el_estado(R.id.img_edit_direccion_r, 0);
        EditText campo = editar.findViewById(R.id.et_direccion_viaje_r);
        campo.setText("otra cosa");
        // Undo and cancel each put back the text the screen opened with.
        editar.findViewById(R.id.img_undo_destino).performClick();
        assertEquals("Av. de Mayo 500", campo.getText().toString());
        campo.setText("otra cosa");
        editar.findViewById(R.id.img_cancel_destino).performClick();
        assertEquals("Av. de Mayo 500", campo.getText().toString());

        // This test stores no driver position and queues no geocoder answer, so the GPS button
        // only shows the not-found toast and leaves the field as it was.
        editar.findViewById(R.id.img_gps_destino).performClick();
        Anfitrion.correr_servicios();
        assertEquals("No se encontró ninguna dirección para la ubicación actual", ShadowToast.getTextOfLatestToast());
        assertEquals("Av. de Mayo 500", campo.getText().toString());
        // The text is edited without a new GPS fix, so the saved address keeps its earlier
        // longitude, -58.3775, alongside the new text.
        campo.setText("Av. de Mayo 502");
        editar.findViewById(R.id.img_save_destino).performClick();
        Anfitrion.esperar(editar::isFinishing);
        Anfitrion.correr_servicios();
        assertTrue(prefs.getString("reg_dir_r_0", "").contains("\"lng_viaje_r\":-58.3775"));
    }

    @Test
    public void el_mapa_ubica_origen_destino_chofer_y_cliente() throws Exception {
        // The state screen is built and its services run, so the current trip and its addresses
        // are loaded before the map opens.
        Sesion.ingresar("jperez", "clave1");
        Robolectric.buildActivity(Ac_estado.class).setup();
        Anfitrion.correr_servicios();
        // The driver's position is stored as raw double bits, as in the edit test.
        prefs.edit().putLong("lat_chofer", Double.doubleToLongBits(-34.62)).putLong("lng_chofer", Double.doubleToLongBits(-58.39)).commit();
        Ac_mapa m = Robolectric.buildActivity(Ac_mapa.class).setup().get();
        // Idling lets the map become ready and place its first camera.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-34.6037, m.mMap.getCamera().target.latitude, 1e-9);
        assertEquals(15f, m.mMap.getCamera().zoom, 0f);

        // The two-point view is a bounds update with 60 pixels of padding. Its corners mix the
        // ends: the northeast longitude -58.3775 is the origin's, and the northeast latitude
        // -34.5592 is the destination's, as the single-point buttons below confirm.
        m.findViewById(R.id.b_mapa_origen_y_destino).performClick();
        CameraUpdate camara = m.mMap.getCamera();
        assertEquals(-34.6088, camara.bounds.southwest.latitude, 1e-9);
        assertEquals(-58.4156, camara.bounds.southwest.longitude, 1e-9);
        assertEquals(-34.5592, camara.bounds.northeast.latitude, 1e-9);
        assertEquals(-58.3775, camara.bounds.northeast.longitude, 1e-9);
        assertEquals(60, camara.padding);
        // Marker 0 is the origin, titled with its address.
        assertEquals("Origen: Av. de Mayo 500", m.mMap.getMarkers().get(0).getTitle());

        m.findViewById(R.id.b_mapa_destino).performClick();
        assertEquals(-34.5592, m.mMap.getCamera().target.latitude, 1e-9);
        m.findViewById(R.id.b_mapa_origen).performClick();
        assertEquals(-58.3775, m.mMap.getCamera().target.longitude, 1e-9);
        // The current-location button centres on the driver position stored above, latitude
        // -34.62.
        m.findViewById(R.id.b_mapa_ubicacion_actual).performClick();
        assertEquals(-34.62, m.mMap.getCamera().target.latitude, 1e-9);

        // The passenger's position goes into Ac_global's static fields, and the map learns of it
        // through a local broadcast with accion 1007. It then adds the passenger as marker 3, the
        // fourth marker.
        Ac_global.g_lat_cliente = -34.50;
        Ac_global.g_lng_cliente = -58.50;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar.com.welvebex.msg").putExtra("accion", 1007));
        shadowOf(Looper.getMainLooper()).idle();
        Marker cliente = m.mMap.getMarkers().get(3);
        assertEquals("Ubicación de tu pasajero", cliente.getTitle());
        // The full view's southwest corner takes the driver's latitude -34.62 and the passenger's
        // longitude -58.50. The marker count stays at 4.
        m.findViewById(R.id.b_mapa_imagen_completa).performClick();
        assertEquals(-34.62, m.mMap.getCamera().bounds.southwest.latitude, 1e-9);
        assertEquals(-58.50, m.mMap.getCamera().bounds.southwest.longitude, 1e-9);
        assertEquals(4, m.mMap.getMarkers().size());

        // The car button starts the state screen and finishes the map.
        m.findViewById(R.id.b_x_bar_car).performClick();
        assertEquals(Ac_estado.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void sin_viaje_ni_posicion_el_mapa_lo_dice() throws Exception {
        // This account has no trip in progress and no position has been stored, so each map button
        // below only shows a toast.
        Sesion.ingresar("mgomez", "clave2");
        Ac_mapa m = Robolectric.buildActivity(Ac_mapa.class).setup().get();
        m.findViewById(R.id.b_mapa_origen_y_destino).performClick();
        assertEquals("No hay ningún viaje en curso para mostrar", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.b_mapa_destino).performClick();
        assertEquals("No hay ningún viaje en curso para mostrar el destino", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.b_mapa_ubicacion_actual).performClick();
        assertEquals("No se pudo obtener la ubicación", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.b_mapa_imagen_completa).performClick();
        assertEquals("No se encontró la ubicación", ShadowToast.getTextOfLatestToast());
        // None of those buttons placed a marker.
        assertTrue(m.mMap.getMarkers().isEmpty());
    }
}
