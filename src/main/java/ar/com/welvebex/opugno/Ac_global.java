/*
 * Holds app-wide state as public static fields that any class reads and writes directly, with no
 * locking: login data, driver and app state ids, feature flags kept as strings that default to
 * "no", zone distances, coordinates and a block of g_info_ diagnostics that start at placeholder
 * values. sharedpreferences_to_ac_global copies the persisted part of that state from the
 * "opugno.txt" preferences into the fields, so it has to run before code relies on them.
 * get_screen_size fills the screen fields, and clear_g_info puts the diagnostics back to
 * placeholders. Small helpers compute distances, turn HTML into plain text, wipe saved addresses
 * and release finished MediaPlayers.
 */
package ar.com.welvebex.opugno;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class Ac_global {

    public static Integer gps_insert_id = 0;

    /**
     * Used as the log tag by every Log call in this class.
     */
    public static String mLog = "Oppugno";
    /**
     * Starts null and is not assigned in this class.
     */
    public static Location last_location;

    /** Releases the MediaPlayer of a sound once it has played. */
    public static final MediaPlayer.OnCompletionListener liberar_sonido = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // After release the player cannot be prepared or started again, so a new MediaPlayer
            // is needed for each sound.
            mp.release();
        }
    };

    /**
     * The g_info_ fields use "s/d" for text and -1 for numbers as their no-data values, and
     * clear_g_info writes those values back.
     */
    public static String g_info_app_on="no";
	public static Integer g_info_bateria = -1;
	public static Integer g_info_cargando = -1;
	public static String g_info_mas_info = "s/d";
	public static String g_info_tel_marca = "s/d";
	public static String g_info_tel_modelo = "s/d";
	public static String g_info_tel_compania = "s/d";
	public static Integer g_info_permiso_ubicacion = -1;
	public static Integer g_info_permiso_almacenamiento = -1;
	public static Integer g_info_permiso_microfono = -1;
	public static String g_info_fcm_token = "s/d";
	public static Float g_info_temperatura = -1.0f;
	public static Integer g_info_gps_activado = -1;
	public static Long g_info_lat = -1L;
	public static Long g_info_lng = -1L;
	public static String g_info_so_ver = "s/d";
	public static Integer g_info_so_api = -1;
	public static Integer g_info_tel_screen_w = -1;
	public static Integer g_info_tel_screen_h = -1;
	public static Long g_info_app_id = -1L;
	public static Integer g_info_app_ver = -1;
	public static String g_info_app_nom = "s/d";
	public static String g_info_app_cfg_fh = "s/d";
	public static Integer g_info_app_cfg_n_error = -1;
	public static String g_info_app_cfg_msg_error = "s/d";
	public static String g_info_app_cfg_pendiente = "si";
	public static Integer g_info_app_estado_reg = -1;
	public static Integer g_info_app_logged = -1;
	public static Integer g_info_app_id_estado = -1;
	public static Integer g_info_app_id_viaje = -1;



	/**
	 * "nada" matches the default that sharedpreferences_to_ac_global passes for user, pwd and
	 * fcm_token, so a missing key gives the same value as a fresh start.
	 */
	public static String g_user = "nada";
    public static String g_pwd="nada";
	public static Boolean g_auto_login = false;
	public static Boolean g_remember_login_data = false;
	public static String estado_de_la_app = "background";
    public static Integer g_id_estado_del_chofer=0;
    public static Integer g_id_chofer_app=0;
    public static Integer g_id_estado_app=0;
	public static String g_mos_chofer_app="";
	public static String g_fcm_token = "nada";
	public static String ventana_actual="ninguna";
    public static String g_cfg_29000_u_zonas="no";

    /**
     * Each g_vop_65000_ flag is reloaded from a preference key made of its own name without the g_
     * prefix, using the same default declared here.
     */
    public static String g_vop_65000_u_multidestino="no";
	public static String g_vop_65000_mostrar_cliente="no";
	public static String g_vop_65000_mostrar_nom_pasajero="no";
	public static String g_vop_65000_mostrar_tel_contacto="no";
	public static String g_vop_65000_mostrar_fdp="no";
	public static String g_vop_65000_mostrar_nro_viaje="no";
	public static String g_vop_65000_mostrar_nro_reserva="no";
	public static String g_vop_65000_mostrar_cr="no";
	public static String g_vop_65000_mostrar_espera="no";
	public static String g_vop_65000_mostrar_i_espera="no";
	public static String g_vop_65000_mostrar_kms="no";
	public static String g_vop_65000_mostrar_i_kms="no";
	public static String g_vop_65000_mostrar_i_total="no";
	public static String g_vop_65000_mostrar_estacionamiento="no";
	public static String g_vop_65000_mostrar_peajes="no";
	public static String g_vop_65000_mostrar_b_recalcular_i="no";
	public static String g_vop_65000_mostrar_nro_comprobante="no";
	public static String g_vop_65000_mostrar_horario="no";
	public static String g_vop_65000_cambiar_fdp="no";
	public static String g_vop_65000_cambiar_cr="no";
	public static String g_vop_65000_cambiar_destino="no";
	public static String g_vop_65000_cambiar_kms="no";
	public static String g_vop_65000_cambiar_i_kms="no";
	public static String g_vop_65000_cambiar_espera="no";
	public static String g_vop_65000_cambiar_i_espera="no";
	public static String g_vop_65000_cambiar_peajes="no";
	public static String g_vop_65000_cambiar_estacionamiento="no";
	public static String g_vop_65000_cambiar_nro_comprobante="no";
	public static String g_vop_65000_iniciar_turno="no";
	public static String g_vop_65000_finalizar_turno="no";
	public static String g_vop_65000_salir_de_frecuencia="no";


	public static String g_vop_65000_colgar_viajes_contado="no";
	public static String g_vop_65000_colgar_viajes_cuenta="no";
	public static String g_vop_65000_finalizar_viajes_contado="no";
	public static String g_vop_65000_finalizar_viajes_cuenta="no";
	/**
	 * This is the only flag here that defaults to "1" rather than "no", both here and in the
	 * loader.
	 */
	public static String g_vop_65000_fci="1";
	public static String g_vop_65000_chat_cliente="no";
	public static String g_vop_65000_cambiar_i_total="no";
	public static String g_vop_65000_volver_a_frecuencia="no";
	public static String g_vop_65000_ver_posicion_en_cola="no";
	public static String g_vop_65000_ver_sus_viajes="no";
	public static String g_vop_65000_modificar_sus_viajes="no";
	public static String g_vop_65000_ver_su_lc="no";


    public static Boolean g_is_logged = false;

	public static String g_app_version_name = "app version";
	public static Integer g_app_version_code = 1;
	public static Integer g_id_zona_actual = 0;
	public static Integer g_permitir_editar_direcciones_r=0;
    public static Integer g_distancia_zona_1 = 0;
	public static Integer g_distancia_zona_2 = 0;
	public static Integer g_distancia_zona_3 = 0;
	public static Integer g_screen_width=0;
	public static Integer g_screen_height=0;
	/**
	 * A value of 0.0 counts as unknown: calcular_distancia returns 0 when any coordinate it gets
	 * is 0.
	 */
	public static Double g_lat_agencia=0.0;
	public static Double g_lng_agencia=0.0;
	public static Double g_lat_chofer=0.0;
	public static Double g_lng_chofer=0.0;
	public static Double g_lat_cliente=0.0;
	public static Double g_lng_cliente=0.0;
	public static Double g_distancia_a_base=0.0;

	/**
	 * Each getter writes its default when the key is missing, so a missing key resets the field
	 * rather than leaving its current value. The g_info_ fields and screen size are not touched
	 * here.
	 */
	public static void sharedpreferences_to_ac_global(Context ctx){
		// The same file name is used in borrar_direcciones_r; both must use the same string to see
		// the same data.
		SharedPreferences prefs = ctx.getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
		g_id_chofer_app = prefs.getInt("id_chofer_app",0);
		g_mos_chofer_app = prefs.getString("mos_chofer_app", "");
		g_is_logged = prefs.getBoolean("is_logged",false);
		g_fcm_token = prefs.getString("fcm_token", "nada");
		g_user = prefs.getString("user", "nada");
		g_pwd = prefs.getString("pwd", "nada");
		g_remember_login_data = prefs.getBoolean("remember_login_data",false);
		g_auto_login = prefs.getBoolean("auto_login",false);
		g_id_estado_app = prefs.getInt("id_estado_app",0);
		g_id_estado_del_chofer  = prefs.getInt("id_estado_del_chofer",0);
		// The long holds the raw bit pattern of the double, so whatever stores these keys must
		// store that pattern. A missing key gives 0 bits, which decodes to 0.0.
		g_lat_agencia  = Double.longBitsToDouble(prefs.getLong("lat_agencia",0));
		g_lng_agencia   = Double.longBitsToDouble(prefs.getLong("lng_agencia",0));
		g_id_zona_actual  = prefs.getInt("id_zona",0);
		g_distancia_zona_1  = prefs.getInt("zona_1",0);
		g_distancia_zona_2   = prefs.getInt("zona_2",0);
		g_distancia_zona_3   = prefs.getInt("zona_3",0);
		g_cfg_29000_u_zonas   = prefs.getString("cfg_29000_u_zonas","no");

		g_vop_65000_iniciar_turno = prefs.getString("vop_65000_iniciar_turno","no");
		g_vop_65000_finalizar_turno = prefs.getString("vop_65000_finalizar_turno","no");

		g_vop_65000_salir_de_frecuencia = prefs.getString("vop_65000_salir_de_frecuencia","no");
		g_vop_65000_volver_a_frecuencia = prefs.getString("vop_65000_volver_a_frecuencia","no");
		g_vop_65000_ver_posicion_en_cola = prefs.getString("vop_65000_ver_posicion_en_cola","no");
		g_vop_65000_ver_sus_viajes = prefs.getString("vop_65000_ver_sus_viajes","no");
		g_vop_65000_modificar_sus_viajes = prefs.getString("vop_65000_modificar_sus_viajes","no");
		g_vop_65000_ver_su_lc = prefs.getString("vop_65000_ver_su_lc","no");

		g_vop_65000_colgar_viajes_contado = prefs.getString("vop_65000_colgar_viajes_contado","no");
		g_vop_65000_colgar_viajes_cuenta = prefs.getString("vop_65000_colgar_viajes_cuenta","no");
		g_vop_65000_finalizar_viajes_contado = prefs.getString("vop_65000_finalizar_viajes_contado","no");
		g_vop_65000_finalizar_viajes_cuenta = prefs.getString("vop_65000_finalizar_viajes_cuenta","no");
		g_vop_65000_fci = prefs.getString("vop_65000_fci","1");
		g_vop_65000_chat_cliente = prefs.getString("vop_65000_chat_cliente","no");
		g_vop_65000_u_multidestino   = prefs.getString("vop_65000_u_multidestino","no");
		g_vop_65000_cambiar_fdp   = prefs.getString("vop_65000_cambiar_fdp","no");
		g_vop_65000_cambiar_cr   = prefs.getString("vop_65000_cambiar_cr","no");
		g_vop_65000_cambiar_destino   = prefs.getString("vop_65000_cambiar_destino","no");
		g_vop_65000_cambiar_nro_comprobante   = prefs.getString("vop_65000_cambiar_nro_comprobante","no");
		g_vop_65000_cambiar_kms   = prefs.getString("vop_65000_cambiar_kms","no");
		g_vop_65000_cambiar_i_kms   = prefs.getString("vop_65000_cambiar_i_kms","no");
		g_vop_65000_cambiar_espera = prefs.getString("vop_65000_cambiar_espera","no");
		g_vop_65000_cambiar_i_espera = prefs.getString("vop_65000_cambiar_i_espera","no");
		g_vop_65000_cambiar_peajes = prefs.getString("vop_65000_cambiar_peajes","no");
		g_vop_65000_cambiar_estacionamiento = prefs.getString("vop_65000_cambiar_estacionamiento","no");
		g_vop_65000_cambiar_i_total = prefs.getString("vop_65000_cambiar_i_total","no");


		g_vop_65000_mostrar_horario = prefs.getString("vop_65000_mostrar_horario","no");
		g_vop_65000_mostrar_cliente   = prefs.getString("vop_65000_mostrar_cliente","no");
		g_vop_65000_mostrar_nom_pasajero   = prefs.getString("vop_65000_mostrar_nom_pasajero","no");
		g_vop_65000_mostrar_tel_contacto   = prefs.getString("vop_65000_mostrar_tel_contacto","no");
		g_vop_65000_mostrar_fdp   = prefs.getString("vop_65000_mostrar_fdp","no");
		g_vop_65000_mostrar_nro_viaje = prefs.getString("vop_65000_mostrar_nro_viaje","no");
		g_vop_65000_mostrar_nro_reserva = prefs.getString("vop_65000_mostrar_nro_reserva","no");
		g_vop_65000_mostrar_b_recalcular_i = prefs.getString("vop_65000_mostrar_b_recalcular_i","no");
		g_vop_65000_mostrar_cr = prefs.getString("vop_65000_mostrar_cr","no");
		g_vop_65000_mostrar_espera = prefs.getString("vop_65000_mostrar_espera","no");
		g_vop_65000_mostrar_i_espera = prefs.getString("vop_65000_mostrar_i_espera","no");
		g_vop_65000_mostrar_kms = prefs.getString("vop_65000_mostrar_kms","no");
		g_vop_65000_mostrar_i_kms = prefs.getString("vop_65000_mostrar_i_kms","no");
		g_vop_65000_mostrar_i_total = prefs.getString("vop_65000_mostrar_i_total","no");
		g_vop_65000_mostrar_estacionamiento = prefs.getString("vop_65000_mostrar_estacionamiento","no");
		g_vop_65000_mostrar_peajes = prefs.getString("vop_65000_mostrar_peajes","no");
		g_vop_65000_mostrar_nro_comprobante = prefs.getString("vop_65000_mostrar_nro_comprobante","no");


		// The intervals are stored as strings and parsed here, so a stored value that is not a
		// plain integer makes Long.parseLong throw NumberFormatException and stops the load at
		// this point.
		g_vop_65000_gps_interval = Long.parseLong(prefs.getString("vop_65000_gps_interval", "8000"));
		g_vop_65000_gps_fastest_interval = Long.parseLong(prefs.getString("vop_65000_gps_fastest_interval", "8000"));


	}
    /**
     * Sizes are in pixels and follow the current orientation, so width and height swap after the
     * device rotates unless this is called again.
     */
    public static void get_screen_size(Context ctx){
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		g_screen_width = metrics.widthPixels;
		g_screen_height = metrics.heightPixels;
	}



    // Distance in kilometres, as the zones give theirs; returns 0 when any coordinate is 0
    public static double calcular_distancia(double lat_1, double lng_1, double lat_2, double lng_2){
	// Each zero coordinate is logged on its own before the shared check, so the log shows which of
	// the four was missing.
	if (lat_1==0)Log.e(mLog, "calcular_distancia lat1 = " + lat_1);
	if (lng_1==0)Log.e(mLog, "calcular_distancia lon1 = " + lng_1);
	if (lat_2==0)Log.e(mLog, "calcular_distancia lat2 = " + lat_2);
	if (lng_2==0)Log.e(mLog, "calcular_distancia lon2 = " + lng_2);
	// A real position exactly on the equator or the prime meridian also counts as missing here and
	// gives 0.
	if (lat_1==0 || lng_1==0 || lat_2==0 || lng_2==0)return 0;

	float[] result = new float[1];
	// For example, if the points are 2500 m apart, result[0] is 2500.0 and the method returns 2.5.
	Location.distanceBetween(
			lat_1, lng_1,
			lat_2, lng_2,
			result);

	// Location.distanceBetween writes the distance in meters into result[0] as a float.
	return result[0] / 1000.0;
}


    /**
     * toString drops all styling spans and keeps only the decoded text; for example "a &amp;
     * <b>b</b>" becomes "a & b".
     */
    public static String mi_html (String txt_source){
    	String txt_dest;
	// The one-argument fromHtml is deprecated from API 24 (N). FROM_HTML_MODE_LEGACY keeps the
	// older parsing, so both branches give the same text.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
		txt_dest = Html.fromHtml(txt_source).toString();
	} else {
		txt_dest = Html.fromHtml(txt_source, Html.FROM_HTML_MODE_LEGACY).toString();
	}
	return txt_dest;
	}

    /**
     * Sets the saved count to 0 and blanks each address slot, so readers that go by the count or
     * by the slot text both find nothing.
     */
    public static void borrar_direcciones_r(Context pcontext){
        SharedPreferences prefs = pcontext.getSharedPreferences ("opugno.txt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("total_direcciones_r", 0);
        // This covers 11 slots, reg_dir_r_0 to reg_dir_r_10.
        for (int i = 0; i < 11 ; i++) {
            Log.d(mLog, " borrando direccion [" + i + "]" );
            editor.putString("reg_dir_r_" + i, "");
        }
        // commit writes to disk synchronously on the calling thread and returns a boolean, which
        // is ignored here.
        editor.commit();
    }
    
    /**
     * These fields are declared after the method that loads them. That works because static field
     * initializers run when the class is set up, before any of its methods can be called.
     */
    public static Long g_vop_65000_gps_interval = 8000L;
    public static Long g_vop_65000_gps_fastest_interval = 8000L;

    /**
     * Two fields come back different from their starting values: g_info_app_on starts as "no" and
     * g_info_app_cfg_pendiente starts as "si", but both are set to "s/d" here.
     */
    public static void clear_g_info() {

        g_info_app_on = "s/d";
        g_info_app_id =  -1L;
        g_info_so_ver = "s/d";
        g_info_so_api =  -1;
        g_info_app_ver =  -1;
        g_info_app_nom = "s/d";
        g_info_app_cfg_fh = "s/d";
        g_info_app_cfg_n_error =  -1;
        g_info_app_cfg_msg_error = "s/d";
        g_info_app_cfg_pendiente = "s/d";
        g_info_app_estado_reg =  -1;
        g_info_app_logged =  -1;
        g_info_app_id_estado =  -1;
        g_info_app_id_viaje =  -1;

        g_info_fcm_token = "s/d";
        g_info_gps_activado =  -1;
        g_info_lat =  -1L;
        g_info_lng =  -1L;
        g_info_bateria =  -1;
        g_info_temperatura = -1.0f;
        g_info_cargando =  -1;
        g_info_permiso_ubicacion =  -1;
        g_info_permiso_almacenamiento =  -1;
        g_info_permiso_microfono =  -1;
        g_info_tel_marca = "s/d";
        g_info_tel_modelo = "s/d";
        g_info_tel_compania = "s/d";
        g_info_tel_screen_w =  -1;
        g_info_tel_screen_h =  -1;
        g_info_mas_info = "s/d";
    }

}
