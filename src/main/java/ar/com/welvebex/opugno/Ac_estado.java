/*
 * Renders the driver's state screen from the "opugno.txt" preferences and keeps it current while
 * the screen is in front. onResume calls mostrar_estado, which turns the stored state into status
 * text and colour, the trip schedule, the add button's visibility and the address rows. It then
 * registers br_ac_estado on the local "ar.com.welvebex.msg" broadcast, and onPause unregisters it.
 * Messages sent while paused are therefore not seen, but the next onResume redraws anyway. The
 * bar's refresh button starts IS_actualizar_estado, whose reply arrives as such a broadcast.
 * mDataset is handed once to Ad_viajes_r and refilled in place on later draws.
 */
package ar.com.welvebex.opugno;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's state screen: the state as the main panel words it, the schedule of the current
 * trip and its addresses (reg_dir_r_*), which Ac_viaje_r edits or adds to when the options allow.
 */
public class Ac_estado extends Base_activity {

    private TextView mTxt_estado;
    private TextView mTxt_horario_viaje;
    private RecyclerView mRv_viajes_r;
    private Button mB_add_viaje_r;
    private Ad_viajes_r mAdapter;
    /**
     * Shared with mAdapter once it exists, so it is only cleared and refilled in place.
     */
    private ArrayList<String> mDataset = new ArrayList<String>();
    /**
     * Id of the current trip, read in mostrar_estado, where 0 means no trip. The add button sends
     * it as "id_viaje", and onResume sets it before the user can tap.
     */
    private Integer mId_viaje_actual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.ly_estado);

        ImageView b_x_bar_back = (ImageView) findViewById(R.id.b_x_bar_back);
        b_x_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_estado b_x_bar_back click");
                // Back only closes this screen. The map and chat buttons also close it, through
                // abrir.
                Ac_estado.this.finish();
            }
        });

        ImageView b_x_bar_refresh = (ImageView) findViewById(R.id.b_x_bar_refresh);
        b_x_bar_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_estado b_x_bar_refresh click");
                // The service answers with msg 1002, on which the screen reloads.
                Intent lc_service = new Intent(getApplicationContext(), IS_actualizar_estado.class);
                getApplicationContext().startService(lc_service);
            }
        });

        ImageView b_x_bar_map = (ImageView) findViewById(R.id.b_x_bar_map);
        b_x_bar_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_estado b_x_bar_map click");
                abrir(v, Ac_mapa.class);
            }
        });

        ImageView b_x_bar_chat = (ImageView) findViewById(R.id.b_x_bar_chat);
        b_x_bar_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_estado b_x_bar_chat click");
                abrir(v, Ac_chat.class);
            }
        });

        mTxt_estado = (TextView) findViewById(R.id.txt_estado);
        mTxt_horario_viaje = (TextView) findViewById(R.id.txt_horario_viaje);
        mRv_viajes_r = (RecyclerView) findViewById(R.id.rv_viajes_r);
        // A RecyclerView lays out no rows without a layout manager, so this must be set before
        // mostrar_estado attaches the adapter.
        mRv_viajes_r.setLayoutManager(new LinearLayoutManager(this));

        mB_add_viaje_r = (Button) findViewById(R.id.b_add_viaje_r);
        mB_add_viaje_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_estado b_add_viaje_r click");
                Intent i = new Intent(getApplicationContext(), Ac_viaje_r.class);
                // Ac_viaje_r gets accion 1 here to load a new address. The rows' edit button sends
                // 2 with the address instead, as EstadoTest checks.
                i.putExtra("accion", 1);
                i.putExtra("id_viaje", mId_viaje_actual);
                startActivity(i);
            }
        });

        // savedInstanceState is null only on a fresh start, so a recreation such as a rotation
        // asks the server for nothing new.
        if (savedInstanceState == null) {
            // pedir el estado, como el boton de refresh
            getApplicationContext().startService(new Intent(getApplicationContext(), IS_actualizar_estado.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(Ac_global.mLog, "Ac_estado onResume");
        // The globals are also committed to preferences. commit writes synchronously, so code that
        // reads the app's foreground state from the file sees it before this returns.
        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual = "Ac_estado";
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
        editor.putString("estado_de_la_app", Ac_global.estado_de_la_app);
        editor.putString("ventana_actual", Ac_global.ventana_actual);
        editor.commit();
        refresh_x_bar();
        mostrar_estado();
        // Registered only between onResume and onPause, and the same br_ac_estado instance is
        // unregistered there.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_ac_estado,
                new IntentFilter("ar.com.welvebex.msg"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(Ac_global.mLog, "Ac_estado onPause");
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
        editor.putString("estado_de_la_app", Ac_global.estado_de_la_app);
        editor.putString("ventana_actual", Ac_global.ventana_actual);
        editor.commit();
        // Must get the same receiver object that onResume registered. Otherwise the receiver would
        // stay registered after the screen leaves the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_ac_estado);
    }

    /**
     * Starts another screen with the scale-up animation from the tapped button and closes this
     * one, as the other screens' bars do.
     */
    private void abrir(View v, Class<?> par_ventana) {
        Intent intent = new Intent(getApplicationContext(), par_ventana);
        // ActivityOptions.makeScaleUpAnimation exists from Jelly Bean on. It grows the new screen
        // from the tapped view's bounds: offset 0,0 and the view's own width and height. Older
        // versions start the screen without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
        // Finishing after the start keeps this screen out of the back stack, which EstadoTest
        // checks with isFinishing after the map button.
        Ac_estado.this.finish();
    }

    /**
     * Shows the stored state, with the words and colours of MainActivity.actualizar_estado_main,
     * and the current trip's schedule and addresses.
     */
    public void mostrar_estado() {
        // Reloads the Ac_global options, such as the g_vop_65000_* flags, from preferences before
        // they are read below. A changed option therefore shows on the next draw, as when
        // EstadoTest switches vop_65000_cambiar_destino to "no" and opens a new screen.
        Ac_global.sharedpreferences_to_ac_global(getApplicationContext());
        SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        // Missing keys fall back to 0 or "". A state of 0 ends in the default branch with empty
        // text, and a trip id of 0 hides the schedule and the add button.
        Integer lc_id_estado_del_chofer = mis_preferencias.getInt("id_estado_del_chofer", 0);
        Integer lc_orden_en_cola = mis_preferencias.getInt("orden_en_cola", 0);
        String lc_nom_zona = mis_preferencias.getString("nom_zona", "");
        mId_viaje_actual = mis_preferencias.getInt("id_viaje_actual", 0);

        // Resets to the schedule's colour first, because states 30 and 35 and the default set no
        // colour of their own. Without this, a change from state 20 to 30 would leave "Libre" in
        // the trip colour.
        mTxt_estado.setTextColor(mTxt_horario_viaje.getCurrentTextColor());
        switch (lc_id_estado_del_chofer) {
            case 5:
                mTxt_estado.setText("Fuera de turno");
                mTxt_estado.setTextColor(ContextCompat.getColor(this, R.color.color_txt_fuera_de_turno));
                break;
            case 15:
                mTxt_estado.setText("Fuera de frecuencia");
                mTxt_estado.setTextColor(ContextCompat.getColor(this, R.color.color_txt_fuera_de_frecuencia));
                break;
            case 20:
                mTxt_estado.setText("En viaje");
                mTxt_estado.setTextColor(ContextCompat.getColor(this, R.color.color_txt_en_viaje));
                break;
            case 25:
                mTxt_estado.setText("En camino");
                mTxt_estado.setTextColor(ContextCompat.getColor(this, R.color.color_txt_en_camino));
                break;
            case 30:
                // With the queue option at "si", state 30, orden_en_cola 2 and nom_zona "Centro",
                // this reads "Libre: 2° Centro", the text EstadoTest expects.
                if (Ac_global.g_vop_65000_ver_posicion_en_cola.equals("si")) {
                    mTxt_estado.setText("Libre: " + lc_orden_en_cola.toString() + "° " + lc_nom_zona);
                } else {
                    mTxt_estado.setText("Libre");
                }
                break;
            case 35:
                mTxt_estado.setText("Propuesta de viaje");
                break;
            default:
                mTxt_estado.setText("");
        }

        if (mId_viaje_actual > 0) {
            mTxt_horario_viaje.setText("Horario: " + mis_preferencias.getString("horario_viaje", ""));
            mTxt_horario_viaje.setVisibility(View.VISIBLE);
        } else {
            mTxt_horario_viaje.setVisibility(View.GONE);
        }

        // The add button needs both a current trip and the multidestino option at "si". Turning
        // the option off hides it even during a trip.
        if (mId_viaje_actual > 0 && Ac_global.g_vop_65000_u_multidestino.equals("si")) {
            mB_add_viaje_r.setVisibility(View.VISIBLE);
        } else {
            mB_add_viaje_r.setVisibility(View.GONE);
        }

        // Ad_viajes_r shows each row's edit button only while this is 1.
        if (Ac_global.g_vop_65000_cambiar_destino.equals("si")) {
            Ac_global.g_permitir_editar_direcciones_r = 1;
        } else {
            Ac_global.g_permitir_editar_direcciones_r = 0;
        }

        // Cleared before the loop, so a total of 0 leaves an empty list instead of the previous
        // trip's rows.
        mDataset.clear();
        Integer lc_total_direcciones = mis_preferencias.getInt("total_direcciones_r", 0);
        for (int x = 0; x < lc_total_direcciones; x++) {
            // A missing reg_dir_r_ key yields "nada", which JSONObject rejects, so that entry is
            // logged and skipped.
            String lc_reg_direccion_r = mis_preferencias.getString("reg_dir_r_" + x, "nada");
            try {
                // Only entries that parse are kept, and they are stored in re-serialised form. Row
                // positions can therefore differ from the key index. For example, a total of 3
                // with reg_dir_r_1 broken gives two rows, the second from reg_dir_r_2.
                mDataset.add(new JSONObject(lc_reg_direccion_r).toString());
            } catch (JSONException e) {
                Log.e(Ac_global.mLog, "Ac_estado reg_dir_r_" + x + " no es json = " + lc_reg_direccion_r);
            }
        }
        // The adapter is built once, on the first draw, around mDataset. Later draws only refill
        // the list and notify, so the adapter never holds a stale list.
        if (mAdapter == null) {
            mAdapter = new Ad_viajes_r(mDataset);
            mRv_viajes_r.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver br_ac_estado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras carries no accion and is ignored.
            if (extras == null || extras.isEmpty()) {
                Log.e(Ac_global.mLog, "br_ac_estado extras esta vacio");
                return;
            }
            Integer lc_accion = extras.getInt("accion", 0);
            Log.d(Ac_global.mLog, "br_ac_estado onReceive accion = " + lc_accion);
            switch (lc_accion) {
                // 1001, 1002 and 1006 can change the state, trip or addresses, so the whole screen
                // is redrawn. 1003, which FcmTest sends with a chat, only refreshes the bar.
                case 1001:
                case 1002:
                case 1006:
                    mostrar_estado();
                    refresh_x_bar();
                    break;
                case 1003:
                    refresh_x_bar();
                    break;
                default:
                    Log.e(Ac_global.mLog, "br_ac_estado lc_accion no contemplada = " + lc_accion);
            }
        }
    };
}
