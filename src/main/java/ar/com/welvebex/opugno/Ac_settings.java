/*
 * Settings screen whose buttons refresh the Firebase messaging token through the
 * IS_refresh_fcm_hermes service and send local broadcasts on "ar.com.welvebex.gps" with accion
 * 10001, 10002 or 1005 to start, stop or query GPS. A hidden debug panel of stored and in-memory
 * values is filled and shown by leer_sharedprefs. It is reached from the top-bar refresh icon or
 * by three taps on free screen area within three seconds, counted in onTouchEvent. onResume and
 * onPause write the foreground or background state and the current screen to Ac_global and the
 * "opugno.txt" preferences, as Ac_mis_viajes does.
 */
package ar.com.welvebex.opugno;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

public class Ac_settings extends Base_activity {

    /**
     * Taps counted in the current three-second window; it restarts at 1 whenever a new window
     * opens.
     */
    private int count = 0;
    /**
     * Time the current tap window opened, in milliseconds; 0 means no tap has been seen yet.
     */
    private long startMillis=0;
    private LinearLayout mly_settings_secret;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_settings);

        mly_settings_secret = findViewById(R.id.ly_settings_secret);
        // Hidden until leer_sharedprefs fills it; nothing here hides it again, so it stays visible
        // for the rest of this activity instance.
        mly_settings_secret.setVisibility(View.GONE);

        // refrescar el fcm_token
        Button lc_b_settings_refresh_fcm_token = findViewById(R.id.b_settings_refresh_fcm_token);
        lc_b_settings_refresh_fcm_token.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings lc_b_settings_refresh_fcm_token click");
                // A null token is only logged and the service is not started; a non-null one is
                // passed to IS_refresh_fcm_hermes as the "new_fcm_token" extra.
                String lc_fcm_token = FirebaseInstanceId.getInstance().getToken();
                if (lc_fcm_token == null){
                    Log.d(Ac_global.mLog,"Ac_settings fcm_token obtenido de FireBase es null");
                } else {
                    Log.d(Ac_global.mLog,"Ac_settings llamando a IS_refresh_fcm_hermes con token = " + lc_fcm_token);
                    Intent intent = new Intent(getApplicationContext(), IS_refresh_fcm_hermes.class);
                    intent.putExtra("new_fcm_token",lc_fcm_token);
                    getApplicationContext().startService(intent);
                }
            }
        });

        Button lc_b_start_gps = findViewById(R.id.b_settings_start_gps);
        lc_b_start_gps.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings lc_b_start_gps click");

                // Sends accion 10001 on the same action and extra key used by the 1005 button;
                // what it does is up to whichever receiver is registered.
                settings_activar_gps();
            }
        });

        Button lc_b_stop_gps = findViewById(R.id.b_settings_stop_gps);
        lc_b_stop_gps.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings lc_b_stop_gps click");
                settings_detener_gps();
            }
        });

        Button lc_b_app_data = findViewById(R.id.b_settings_app_data);
        lc_b_app_data.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings lc_b_app_data click");

                Intent intent = new Intent();
                intent.setAction("ar.com.welvebex.gps");
                intent.putExtra("accion",1005);

                // This is a local broadcast, so it reaches only receivers in this process
                // registered for "ar.com.welvebex.gps". With none registered, the tap has no
                // effect.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                Log.e(Ac_global.mLog,"Enviando broadcast hermes gps 1005");
            }
        });

        ImageView lc_b_x_bar_back = findViewById(R.id.b_x_bar_back);
        lc_b_x_bar_back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings b_x_bar_back click");
                Ac_settings.this.finish();
            }
        });

        ImageView lc_b_refresh = findViewById(R.id.b_x_bar_refresh);
        lc_b_refresh.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_settings lc_b_refresh click");
                // Shows and fills the debug panel directly, without needing the triple tap.
                leer_sharedprefs();
            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(Ac_global.mLog,"Ac_settings onResume");
        Ac_global.estado_de_la_app = "foreground";
        // Unlike Ac_mis_viajes, this resume neither resets chats_pendientes nor registers a
        // broadcast receiver.
        Ac_global.ventana_actual = "Ac_settings";

        // actualizar SharedPreference de estado de la app
        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor lc_Editor = lc_prefs.edit();
        lc_Editor.putString("estado_de_la_app", "foreground");
        lc_Editor.putString("ventana_actual", "Ac_settings");
        lc_Editor.commit();

        refresh_x_bar();  // para que se apaguen los chats_pendientes


    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e(Ac_global.mLog,"Ac_settings onPause");
        // Mirrors onResume, so anything reading the globals or the preferences sees the app in
        // background with no current screen.
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";

        // actualizar SharedPreference de estado de la app
        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor lc_Editor = lc_prefs.edit();
        lc_Editor.putString("estado_de_la_app", "background");
        lc_Editor.putString("ventana_actual", "ninguna");
        lc_Editor.commit();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(Ac_global.mLog,"Ac_settings onDestroy");

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view handled reach this method, so the taps must land on
        // empty screen area.
        int lc_motion = event.getAction();
        Log.e(Ac_global.mLog,"Ac_settings motion = "+ event.getAction());

        if( lc_motion == MotionEvent.ACTION_UP){

            long lc_mSeconds = System.currentTimeMillis();

            // Example: lifts at 0, 1000 and 2500 ms give counts 1, 2 and 3 and show the panel,
            // while lifts at 0, 2000 and 3500 ms reset to 1 on the third, because the window is
            // timed from its first tap, not from the previous one.
            if(startMillis==0 || (lc_mSeconds-startMillis> 3000)){
                startMillis=lc_mSeconds;
                count = 1;
            } else{ //diff is at most 3000 ms
                count++;
            }

            // Only the exact third tap fires; a fourth inside the same window makes count 4 and
            // does nothing.
            if (count==3) {
                // con triple click muestra la ventana de debug
                leer_sharedprefs();
            }
            return true;
        }
        return false;
    }


    /**
     * Sent through LocalBroadcastManager like the 1005 button, so only receivers in this process
     * registered for "ar.com.welvebex.gps" get it.
     */
    public void settings_activar_gps(){
        Intent intent = new Intent(); // para broadcast
        Log.e(Ac_global.mLog,"Enviando broadcast hermes gps accion = 10001");
        intent.setAction("ar.com.welvebex.gps");
        intent.putExtra("accion",10001);
        LocalBroadcastManager.getInstance(Ac_settings.this).sendBroadcast(intent);
    }


    public void settings_detener_gps(){
        Intent intent = new Intent(); // para broadcast
        Log.e(Ac_global.mLog,"Enviando broadcast hermes gps accion = 10002");
        intent.setAction("ar.com.welvebex.gps");
        intent.putExtra("accion",10002);
        LocalBroadcastManager.getInstance(Ac_settings.this).sendBroadcast(intent);
    }


    public void leer_sharedprefs(){

        mly_settings_secret.setVisibility(View.VISIBLE);

        // Obtener lo valores guardados en SharedPreferences
        SharedPreferences lc_prefs = getSharedPreferences("opugno.txt", MODE_PRIVATE);
        Boolean lc_is_logged = lc_prefs.getBoolean("is_logged", false);
        Integer lc_id_chofer_app = lc_prefs.getInt("id_chofer_app", 0);
        String lc_fcm_token = lc_prefs.getString("fcm_token", "");
        // Driver position, zone and distances come from Ac_global fields held in memory, not from
        // the preferences file, so they show this process's current values.
        Double lc_lat_chofer = Ac_global.g_lat_chofer;
        Double lc_lng_chofer = Ac_global.g_lng_chofer;
        String lc_fh_gps_chofer = lc_prefs.getString("fh_gps_chofer", "");
        // Doubles are stored as their raw long bits, so each one is decoded with longBitsToDouble;
        // a missing key gives bits 0, which decode to 0.0.
        Double lc_lat_cliente = Double.longBitsToDouble(lc_prefs.getLong("lat_cliente",0));
        Double lc_lng_cliente = Double.longBitsToDouble(lc_prefs.getLong("lng_cliente",0));
        Double lc_distancia_chofer_vec = Double.longBitsToDouble(lc_prefs.getLong("distancia_chofer_vec", 0));
        String lc_fh_gps_cliente = lc_prefs.getString("fh_gps_cliente", "");
        Integer lc_insert_id_gps_cliente = lc_prefs.getInt("insert_id_gps_cliente", 0);
        // A missing zone config shows "?", while the missing strings above show as empty text.
        String lc_cfg_29000_u_zonas = lc_prefs.getString("cfg_29000_u_zonas", "?");
        Double lc_lat_agencia = Double.longBitsToDouble(lc_prefs.getLong("lat_agencia",0));
        Double lc_lng_agencia = Double.longBitsToDouble(lc_prefs.getLong("lng_agencia",0));
        Integer lc_id_zona = Ac_global.g_id_zona_actual;
        Integer lc_distancia_zona_2 = Ac_global.g_distancia_zona_2;
        Integer lc_distancia_zona_3 = Ac_global.g_distancia_zona_3;
        Double lc_distancia_a_base = Ac_global.g_distancia_a_base;

        ((TextView)findViewById(R.id.txt_s_is_logged)).setText(lc_is_logged.toString());
        ((TextView)findViewById(R.id.txt_s_id_chofer_app)).setText(lc_id_chofer_app.toString());
        ((TextView)findViewById(R.id.txt_s_fcm_token)).setText(lc_fcm_token);
        ((TextView)findViewById(R.id.txt_lat_chofer_vec)).setText(lc_lat_chofer.toString());
        ((TextView)findViewById(R.id.txt_lng_chofer_vec)).setText(lc_lng_chofer.toString());
        ((TextView)findViewById(R.id.txt_fh_gps_chofer)).setText(lc_fh_gps_chofer);
        ((TextView)findViewById(R.id.txt_cfg_29000_u_zonas)).setText(lc_cfg_29000_u_zonas);
        ((TextView)findViewById(R.id.txt_lat_agencia)).setText(lc_lat_agencia.toString());
        ((TextView)findViewById(R.id.txt_lng_agencia)).setText(lc_lng_agencia.toString());

        ((TextView)findViewById(R.id.txt_lat_cliente)).setText(lc_lat_cliente.toString());
        ((TextView)findViewById(R.id.txt_lng_cliente)).setText(lc_lng_cliente.toString());
        ((TextView)findViewById(R.id.txt_distancia)).setText(lc_distancia_chofer_vec.toString());
        ((TextView)findViewById(R.id.txt_fh_gps_cliente)).setText(lc_fh_gps_cliente);
        ((TextView)findViewById(R.id.txt_insert_id_gps_cliente)).setText(lc_insert_id_gps_cliente.toString());
        ((TextView)findViewById(R.id.txt_id_zona)).setText(lc_id_zona.toString());
        ((TextView)findViewById(R.id.txt_distancia_zona_2)).setText(lc_distancia_zona_2.toString());
        ((TextView)findViewById(R.id.txt_distancia_zona_3)).setText(lc_distancia_zona_3.toString());
        ((TextView)findViewById(R.id.txt_distancia_a_base)).setText(lc_distancia_a_base.toString());
    }

}
