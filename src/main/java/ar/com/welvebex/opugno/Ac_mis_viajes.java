/*
 * Shows the driver's trips in a RecyclerView. The list is filled by the inner AsyncTask
 * at_obtener_viajes, which POSTs to the server's app URL, and a top bar offers back, reload, and
 * jumps to the state, map or chat screens. The task runs its request synchronously on a background
 * thread. Then, on the UI thread, it parses the JSON reply into mDataset, one JSON string per
 * trip, and either creates the adapter or notifies it. onResume marks the app as in the foreground
 * with this screen current, in both Ac_global and the "opugno.txt" preferences, and registers a
 * local receiver for "ar.com.welvebex.msg"; onPause reverses both, so the receiver only runs while
 * the screen is resumed.
 */
package ar.com.welvebex.opugno;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_mis_viajes extends Base_activity {

    private RecyclerView mRecyclerView;
    private Ad_viajes mAdapter;
    /**
     * Shared by every task run: each onPreExecute replaces it with a new dialog, and onPostExecute
     * dismisses whichever one is current at that moment.
     */
    private ProgressDialog pDialog;
    /**
     * Trips as JSON object text, one string per element of the reply's "registros" array; it is
     * cleared and refilled only on a reply whose n_error is 0, so any error keeps the previous
     * list.
     */
    private ArrayList<String> mDataset=new ArrayList<String>();
    /**
     * Count reported by the server in "total_registros", not the list size; it decides whether the
     * adapter gets created, and keeps its old value when a reply fails or carries a non-zero
     * n_error.
     */
    private Integer mTotal_registros=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_mis_viajes);

        ImageView lc_b_x_bar_back = findViewById(R.id.b_x_bar_back);
        lc_b_x_bar_back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_mis_viajes b_x_bar_back click");
                Ac_mis_viajes.this.finish();
            }
        });

        ImageView lc_b_refresh = findViewById(R.id.b_x_bar_refresh);
        lc_b_refresh.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_mis_viajes b_x_bar_refresh click");
                // Each tap starts a new task and a new progress dialog, even while an earlier run
                // is still pending.
                new at_obtener_viajes().execute();
            }
        });

        ImageView lc_b_car = findViewById(R.id.b_x_bar_car);
        lc_b_car.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_mis_viajes b_x_bar_car click");
                // ActivityOptions needs API 16 (Jelly Bean), so older devices open Ac_estado
                // without the scale-up animation, which grows the new screen out of the tapped
                // icon's bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent intent = new Intent (getApplicationContext(), Ac_estado.class);
                    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, opts.toBundle());
                } else {
                    Intent intent = new Intent (getApplicationContext(), Ac_estado.class);
                    startActivity(intent);
                }
                // Finishing right after startActivity replaces this screen with the target, so
                // Back from there does not return here; the map and chat buttons do the same.
                Ac_mis_viajes.this.finish();
            }
        });

        ImageView lc_b_map = findViewById(R.id.b_x_bar_map);
        lc_b_map.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_mis_viajes b_x_bar_mapa click");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent intent = new Intent (getApplicationContext(), Ac_mapa.class);
                    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, opts.toBundle());
                } else {
                    Intent intent = new Intent (getApplicationContext(), Ac_mapa.class);
                    startActivity(intent);
                }
                Ac_mis_viajes.this.finish();
            }
        });

        ImageView lc_b_chat = findViewById(R.id.b_x_bar_chat);
        lc_b_chat.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.e(Ac_global.mLog,"Ac_mis_viajes b_x_bar_chat click");
                // Here the intent is built once before the version check instead of in each
                // branch; the result is the same as in the two buttons above.
                Intent intent = new Intent (getApplicationContext(), Ac_chat.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, opts.toBundle());
                } else {
                    startActivity(intent);
                }
                Ac_mis_viajes.this.finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_mis_viajes);

        // A null bundle means a fresh start rather than a recreation, so trips are fetched only
        // then; onPostExecute is posted to the UI thread and cannot run before onCreate returns,
        // so the layout manager set below is in place before any adapter is attached.
        if (savedInstanceState == null) {
            // obtener los viajes
            new at_obtener_viajes().execute();
        }


        // recuperar... el scroll de la lista... es raro... no funciona
        int currentPosition = 0;
        // The first fully visible row is read only if the RecyclerView already has a layout
        // manager; otherwise the position stays 0 and scrollToPosition(0) leaves the list at its
        // top.
        if (mRecyclerView.getLayoutManager() != null) {
            currentPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(currentPosition);

    }  // fin de onCreate



    @Override
    public void onResume() {
        super.onResume();
        Log.e(Ac_global.mLog,"Ac_mis_viajes onResume");

        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual = "Ac_mis_viajes";

        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
        // commit writes before returning, so the foreground state and the zeroed chats_pendientes
        // are already stored when refresh_x_bar runs below.
        SharedPreferences.Editor lc_Editor = lc_prefs.edit();
        lc_Editor.putString("estado_de_la_app", "foreground");
        lc_Editor.putString("ventana_actual", "Ac_mis_viajes");
        lc_Editor.putInt("chats_pendientes", 0);
        lc_Editor.commit();

        refresh_x_bar();  // para que se apaguen los chats_pendientes

        // recibir mensajes via broadcast
        IntentFilter lc_intent = new IntentFilter();
        lc_intent.addAction("ar.com.welvebex.msg");
        // Registered here and unregistered in onPause, so each resume and pause pair adds and
        // removes it once, and broadcasts sent while paused are not delivered to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_ac_mis_viajes, lc_intent);

    }  // fin de onResume



    @Override
    public void onPause() {
        super.onPause();
        Log.e(Ac_global.mLog,"Ac_mis_viajes onPause");

        // Reverses onResume; chats_pendientes is not touched here, so whatever count is stored
        // while away stays stored.
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";

        // actualizar SharedPreference de estado de la app
        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor lc_Editor = lc_prefs.edit();
        lc_Editor.putString("estado_de_la_app", "background");
        lc_Editor.putString("ventana_actual", "ninguna");
        lc_Editor.commit();

        // matar el broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_ac_mis_viajes);

    }



    // tareas asincronicas
    public class at_obtener_viajes extends AsyncTask<String, Void,JSONObject>{

        /**
         * Set to 1 by either failure callback and left at 0 on success; onPostExecute checks it
         * before looking at the reply.
         */
        Integer mError=0;
        /**
         * Filled by onSuccess and returned from doInBackground; it stays null when the request
         * fails.
         */
        JSONObject lc_resp;


        protected void onPreExecute(){
            super.onPreExecute();
            pDialog = new ProgressDialog(Ac_mis_viajes.this);
            pDialog.setMessage("Obteniendo viajes...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // Being cancelable only lets Back dismiss the dialog; the task keeps running and still
            // updates the list when it finishes.
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... datos) {

            // SyncHttpClient performs the request on the calling thread and runs the handler's
            // callbacks there before post returns, so lc_resp or mError is already set by the
            // return below.
            SyncHttpClient hc = new SyncHttpClient();
            RequestParams lc_params=new RequestParams();
            lc_params.put("accion","9");
            lc_params.put("desde_donde","4"); // obtener viajes
            // The three values go out as form fields, with the driver taken from the global
            // Ac_global.g_id_chofer_app at the moment the task runs.
            lc_params.put("id_chofer_app",Ac_global.g_id_chofer_app);

            hc.post(BuildConfig.url_sct_app, lc_params, new JsonHttpResponseHandler(){

                // The parameter shadows the task's field of the same name, which is why the
                // explicit at_obtener_viajes.this is needed to keep the reply.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject lc_resp){
                    // si llega aquí la respuesta fue exitosa
                    at_obtener_viajes.this.lc_resp=lc_resp;
                    Log.e(Ac_global.mLog,"at_obtener_viajes onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String lc_resp, Throwable lc_error){
                    // Reached when the body could not be parsed as JSON; the raw text in lc_resp
                    // is only discarded.
                    mError=1;
                    Log.e(Ac_global.mLog,"at_obtener_viajes onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable lc_error, JSONObject lc_resp){
                    mError=1;
                    Log.e(Ac_global.mLog,"at_obtener_viajes onFailure");
                }
            });

            return lc_resp;

        } // final de doInBackground


        @Override
        protected void onPostExecute(JSONObject lc_resp) {
            if (pDialog != null) {
                pDialog.dismiss();
                }

            Log.d(Ac_global.mLog,"at_obtener_viajes onPostExecute " + lc_resp);

            // A transport failure gives one generic toast; a null reply with mError still 0 passes
            // through without any message or list change.
            if (mError>0){
                Toast.makeText(Ac_mis_viajes.this,"Se produjo un error al obtener los viajes.",Toast.LENGTH_LONG).show();
            } else {
                if (lc_resp != null){
                    // verificar el estado de la respuesta
                    Integer lc_n_error;
                    String lc_msg;
                    try {
                        // n_error is read as a string and then parsed, so the server may send it
                        // either as 0 or as "0".
                        lc_n_error = Integer.parseInt(lc_resp.getString("n_error"));
                        lc_msg = lc_resp.getString("msg");
                        if (!lc_n_error.equals(0)){
                            Toast.makeText(Ac_mis_viajes.this,"Se produjo un error al obtener los viajes: " + lc_n_error + " " + lc_msg,Toast.LENGTH_LONG).show();
                        } else {
                            // la respuesta viene sin error
                            JSONObject lc_jo;
                            mDataset.clear();
                            // Example:
                            // {"n_error":"0","msg":"","total_registros":2,"registros":[{...},{...}]}
                            // clears the list and adds two strings; a total_registros of 0 leaves
                            // it empty and never reads the array.
                            mTotal_registros = lc_resp.getInt("total_registros");

                            if (mTotal_registros > 0){
                                JSONArray lc_regs=lc_resp.getJSONArray("registros");
                                for (int i=0;i<lc_regs.length(); i++) {
                                    lc_jo = lc_regs.getJSONObject(i);
                                    mDataset.add(lc_jo.toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(Ac_global.mLog, "at_obtener_viajes - La respuesta no es json. " + lc_resp);
                        Toast.makeText(Ac_mis_viajes.this, "Se produjo un error al obtener los viajes, la respuesta no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    }

                    // This check sits outside the try, so a reply with a non-zero n_error or bad
                    // JSON still notifies an existing adapter, which then shows the unchanged
                    // list.
                    if (mTotal_registros > 0 || mAdapter != null){

                        // The first non-empty result creates the adapter and scrolls to the last
                        // trip. Later results, empty ones too, only notify, which keeps the user's
                        // scroll position.
                        if (mAdapter == null) {
                            mAdapter = new Ad_viajes(mDataset);

                            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

                            mRecyclerView.setAdapter(mAdapter);

                            Log.d(Ac_global.mLog,"at_obtener_viajes - antes de scrolltopos");
                            // Example: with five trips getItemCount returns 5 and the list scrolls
                            // to index 4, the last row.
                            mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);

                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        }  // final onPostExecute


    } // fin de AsyncTask at_obtener_viajes


    /**
     * Runs on the main thread only while registered between onResume and onPause; each known
     * accion shows a short toast and redraws the top bar, and none of them reloads the trip list.
     */
    private BroadcastReceiver br_ac_mis_viajes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Ac_global.mLog, "br_ac_mis_viajes onReceive");
            Bundle extras = intent.getExtras();

            // A broadcast whose extras bundle is empty is only logged and ignored.
            if (extras.isEmpty()){
                Log.e(Ac_global.mLog,"br_ac_mis_viajes extras esta vacio");
                return;
            }

            // A missing accion reads as 0 and falls to the default branch, which only logs it.
            Integer lc_accion = extras.getInt("accion", 0);
            switch (lc_accion) {
                case 1001:
                    Toast.makeText(Ac_mis_viajes.this, "Propuesta de viaje", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_ac_mis_viajes propuesta de viaje");

                    refresh_x_bar(); // actualizar la barra superior

                    break;

                case 1002:
                    Toast.makeText(Ac_mis_viajes.this, "Actualización de estado", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_ac_mis_viajes - Actualización de estado");

                    refresh_x_bar(); // actualizar la barra superior

                    break;

                case 1003:
                    Toast.makeText(Ac_mis_viajes.this, "Chat recibido!", Toast.LENGTH_SHORT).show();
                    // reg_chat is used only in the log line; "nada" appears there when the
                    // broadcast has no such extra.
                    String lc_reg_chat = extras.getString("reg_chat","nada");
                    Log.e(Ac_global.mLog, "br_ac_mis_viajes chat recibido = " + lc_reg_chat);

                    refresh_x_bar(); // actualizar la barra superior

                    break;


                default:
                    Log.e(Ac_global.mLog, "br_ac_mis_viajes lc_accion no contemplada = " + lc_accion);
                    break;
            }
        }
    };


}
