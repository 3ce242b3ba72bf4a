/*
 * Lets the user add a destination to a trip or edit an existing one, and saves it on the server.
 * The intent's "accion" sets the mode: 1 adds, and 2 edits, loading the stored address and
 * coordinates. The GPS button starts IS_obtener_direccion_actual, whose reply arrives as a local
 * broadcast that br_ac_viaje_r handles while the screen is resumed, filling the address field and
 * the coordinate labels. Save copies the field and labels into the m-fields and runs
 * at_agregar_destino or at_editar_destino, which post them to BuildConfig.url_sct_viajes. When the
 * server answers n_error 0, both tasks start IS_actualizar_estado and close the screen; the add
 * task first caches the returned address list in the "opugno.txt" preferences.
 */
package ar.com.welvebex.opugno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_viaje_r extends Activity {

    EditText mEt_direccion_viaje_r;
    TextView mLbl_id_viaje_r;
    TextView mLbl_titulo_viaje_r;
    TextView mLbl_lat_viaje_r;
    TextView mLbl_lng_viaje_r;
    ImageButton mImg_gps_destino,mImg_undo_destino, mImg_cancel_destino, mImg_save_destino;

    /**
     * Stays 0 when the intent carries no extras or no "accion" key, because Bundle.getInt returns
     * 0 for a missing key. Save treats every value except 1 as an edit.
     */
    Integer mAccion = 0;
    /**
     * mId_viaje_r is only filled in mode 2. In add mode it stays null, and at_agregar_destino
     * never sends it.
     */
    Integer mId_viaje;
    Integer mId_viaje_r;

    /**
     * Starts empty, so in add mode "destino_ant" is saved as "" and undo or cancel clear the
     * address field.
     */
    String mDireccion_viaje_r = "";
    String mLat_viaje_r = "";
    String mLng_viaje_r = "";

    /**
     * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses it.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_viaje_r);

        mEt_direccion_viaje_r = (EditText) findViewById(R.id.et_direccion_viaje_r);
        mLbl_id_viaje_r = (TextView) findViewById(R.id.lbl_id_viaje_r);
        mLbl_titulo_viaje_r = (TextView) findViewById(R.id.lbl_titulo_viaje_r);
        mLbl_lat_viaje_r = (TextView) findViewById(R.id.lbl_lat_viaje_r);
        mLbl_lng_viaje_r = (TextView) findViewById(R.id.lbl_lng_viaje_r);
        mImg_gps_destino = (ImageButton) findViewById(R.id.img_gps_destino);
        mImg_undo_destino = (ImageButton) findViewById(R.id.img_undo_destino);
        mImg_cancel_destino = (ImageButton) findViewById(R.id.img_cancel_destino);
        mImg_save_destino = (ImageButton) findViewById(R.id.img_save_destino);

        //valores pasados en el intent
        Bundle extras;
        // Null when the activity is started without extras; the fields then keep their defaults
        // and the screen behaves as an edit with no ids.
        extras = getIntent().getExtras();

        if (extras !=null) {

            mAccion = extras.getInt("accion");
            mId_viaje = extras.getInt("id_viaje");

            // Mode 1 needs nothing more: the address field and both coordinate labels start empty
            // until the user types or uses GPS.
            if (mAccion.equals(1)) { //agregar nuevo paradero
            } else if (mAccion.equals(2)) { //editar un paradero
                // Reads the same key as the line above again, so mId_viaje ends with the same
                // value.
                mId_viaje = extras.getInt("id_viaje");
                mId_viaje_r = extras.getInt("id_viaje_r");
                mDireccion_viaje_r = extras.getString("direccion_viaje_r");
                mEt_direccion_viaje_r.setText(mDireccion_viaje_r);
                // The stored coordinates stay unless the GPS button replaces them.
                mLbl_lat_viaje_r.setText(extras.getString("lat_viaje_r"));
                mLbl_lng_viaje_r.setText(extras.getString("lng_viaje_r"));
            }
        }
        // Undo and cancel restore the address as it was when the screen opened.
        getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit().putString("destino_ant", mDireccion_viaje_r).commit();

        //listeners
        mImg_undo_destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(Ac_global.mLog, "mObj_img_undo_destino click");

                SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences ("opugno.txt", MODE_PRIVATE);
                String lc_destino_ant = lc_prefs.getString("destino_ant", "");
                // The stored text passes through Ac_global.mi_html before it is shown, as save
                // does before sending.
                mEt_direccion_viaje_r.setText(Ac_global.mi_html(lc_destino_ant));

            }
        });

        mImg_cancel_destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(Ac_global.mLog, "mObj_img_cancel_destino click");

                SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences ("opugno.txt", MODE_PRIVATE);
                String lc_destino_ant = lc_prefs.getString("destino_ant", "");
                mEt_direccion_viaje_r.setText(Ac_global.mi_html(lc_destino_ant));
            }
        });

        mImg_save_destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(Ac_global.mLog, "mImg_save_destino click");

                // Latitude and longitude come from the labels: the stored ones when editing, or
                // those the broadcast receiver in this class writes. If neither, they are empty.
                mDireccion_viaje_r = Ac_global.mi_html(mEt_direccion_viaje_r.getText().toString());
                mLat_viaje_r = mLbl_lat_viaje_r.getText().toString();
                mLng_viaje_r = mLbl_lng_viaje_r.getText().toString();
                Log.e(Ac_global.mLog, "mDireccion_viaje_r = " + mDireccion_viaje_r);

                // Example: accion 1 posts action 206 without id_viaje_r. accion 2, or 0 when no
                // extras arrived, posts action 203 with both ids.
                if (mAccion.equals(1)) { //es nueva direccion
                    new at_agregar_destino().execute();
                } else {
                    new at_editar_destino().execute();
                }

            }
        });

        mImg_gps_destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(Ac_global.mLog, "mImg_gps_destino click");

                // The reply comes back as a local broadcast with accion 102. br_ac_viaje_r is only
                // registered between onResume and onPause, so a reply that arrives while the
                // screen is paused is not received here.
                Intent lc_intent = new Intent(view.getContext(), IS_obtener_direccion_actual.class);
                view.getContext().startService(lc_intent);

            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        Log.e(Ac_global.mLog, "Ac_viaje_r onResume");

        // The state is kept in two places: in the static Ac_global fields and in the "opugno.txt"
        // preferences. commit() writes it to the preferences before returning.
        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual = "Ac_viaje_r";

        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences ("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor e = lc_prefs.edit();
        e.putString("estado_de_la_app", "foreground");
        e.putString("ventana_actual", "Ac_viaje_r");
        e.commit();

        //recepcion de la direccion actual
        LocalBroadcastManager.getInstance(this).registerReceiver(br_ac_viaje_r,
                new IntentFilter("ar.com.welvebex.msg"));

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(Ac_global.mLog, "Ac_viaje_r onPause");

        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";

        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences ("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor e = lc_prefs.edit();
        e.putString("estado_de_la_app", "background");
        e.putString("ventana_actual", "ninguna");
        e.commit();

        // Undoes the registration made in onResume, so each resume leaves exactly one live
        // registration of this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_ac_viaje_r);

    }

    /**
     * Sends the edited destination (action 203). It reads the outer fields that the save click set
     * just before execute().
     */
    public class at_editar_destino extends AsyncTask<String, Void, JSONObject> {

        /**
         * mError becomes 1 if either failure callback runs. lc_resp is set only by onSuccess, so
         * it stays null on failure.
         */
        Integer mError = 0;
        JSONObject lc_resp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Log.e(Ac_global.mLog, "at_editar_destino onPreExecute");

            pDialog = new ProgressDialog(Ac_viaje_r.this);
            pDialog.setMessage("Editando el destino del viaje");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog and act on the screen while
            // the request is running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... none) {

            // SyncHttpClient blocks this background thread until the request ends and runs the
            // handler callbacks before post() returns. That is why lc_resp and mError are already
            // set when the method returns.
            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();

            // 203 here and 206 in at_agregar_destino tell apart the two operations sent to the
            // same URL.
            params.put("accion", 203);
            params.put("desde_donde", "4");
            params.put("id_viaje", mId_viaje);
            params.put("id_viaje_r", mId_viaje_r);
            params.put("destino", mDireccion_viaje_r);
            params.put("lat_destino", mLat_viaje_r);
            params.put("lng_destino", mLng_viaje_r);

            client.post(BuildConfig.url_sct_viajes, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    lc_resp =response;
                    Log.e(Ac_global.mLog, "at_editar_destino onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                    mError = 1;
                    Log.e(Ac_global.mLog, "at_editar_destino onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {

                    mError = 1;
                    Log.e(Ac_global.mLog, "at_editar_destino onFailure");
                }

            });

            // The result goes to onPostExecute. It is null when only a failure callback ran.
            return lc_resp;

        }

        @Override
        protected void onPostExecute(JSONObject lc_resp) {

            if (pDialog != null) {
                pDialog.dismiss();
            }

            Log.d(Ac_global.mLog, "at_editar_destino onPostExecute = " + lc_resp + " mError = " + mError);

            // Checks run in this order: transport failure, then the server's own n_error, then the
            // response format.
            if (mError > 0) {
                Toast.makeText(Ac_viaje_r.this, "Se produjo un error al modificar el destino del viaje.",
                        Toast.LENGTH_LONG).show();
            } else if (lc_resp != null) {

                try {

                    // n_error comes as a string and is parsed. Example: {"n_error":"3","msg":"x"}
                    // shows a toast ending in "3 x", and only "0" counts as success.
                    Integer lc_n_error = Integer.parseInt(lc_resp.getString("n_error"));
                    String lc_msg = lc_resp.getString("msg");

                    if (!lc_n_error.equals(0)) {

                        Toast.makeText(Ac_viaje_r.this, "Se produjo un error al modificar el destino del viaje: " +
                                        lc_n_error + " " + lc_msg,
                                Toast.LENGTH_LONG).show();

                    } else {

                        //actualizar el estado
                        Intent lc_intent = new Intent(getApplicationContext(), IS_actualizar_estado.class);
                        // Starts the status update service from the application context, then
                        // finish() closes this screen and returns to the caller.
                        getApplicationContext().startService(lc_intent);

                        finish(); //salir

                    }

                } catch (JSONException e) {
                    Toast.makeText(Ac_viaje_r.this, "Error al modificar el destino del viaje, la respuesta del servidor no tiene un formato válido.",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else {

                // A null response with no failure flag is only logged: no toast, and the screen
                // stays open.
                Log.e(Ac_global.mLog, "at_editar_destino onPostExecute result es null");
            }

        }

    }

    /**
     * Adds a new destination (action 206). It sends only the trip id, and on success also stores
     * the address list the server returns.
     */
    public class at_agregar_destino extends AsyncTask<String, Void, JSONObject> {

        Integer mError = 0;
        JSONObject lc_resp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Log.e(Ac_global.mLog, "at_agregar_destino onPreExecute");

            pDialog = new ProgressDialog(Ac_viaje_r.this);
            pDialog.setMessage("Agregando un nuevo destino...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... none) {

            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();

            params.put("accion", 206);
            params.put("desde_donde", "4");
            params.put("id_viaje", mId_viaje);
            params.put("destino", mDireccion_viaje_r);
            params.put("lat_destino", mLat_viaje_r);
            params.put("lng_destino", mLng_viaje_r);

            client.post(BuildConfig.url_sct_viajes, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    lc_resp =response;
                    Log.e(Ac_global.mLog, "at_agregar_destino onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                    mError = 1;
                    Log.e(Ac_global.mLog, "at_agregar_destino onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {

                    mError = 1;
                    Log.e(Ac_global.mLog, "at_agregar_destino onFailure");
                }

            });

            return lc_resp;

        }

        @Override

        protected void onPostExecute(JSONObject lc_resp) {

            if (pDialog != null) {
                pDialog.dismiss();
            }

            Log.d(Ac_global.mLog, "at_agregar_destino onPostExecute = " + lc_resp + " mError = " + mError);

            if (mError > 0) {
                Toast.makeText(Ac_viaje_r.this, "Se produjo un error al agregar el destino del viaje.",
                        Toast.LENGTH_LONG).show();
            } else if (lc_resp != null) {

                try {

                    Integer lc_n_error = Integer.parseInt(lc_resp.getString("n_error"));
                    String lc_msg = lc_resp.getString("msg");

                    if (!lc_n_error.equals(0)) {

                        Toast.makeText(Ac_viaje_r.this, "Se produjo un error al agregar el destino del viaje: " +
                                        lc_n_error + " " + lc_msg,
                                Toast.LENGTH_LONG).show();

                    } else {

                        SharedPreferences lc_prefs = getApplicationContext().getSharedPreferences ("opugno.txt", MODE_PRIVATE);
                        SharedPreferences.Editor e = lc_prefs.edit();

                        //aca parsear direcciones_r
                        String lc_regs_direcciones_r = lc_resp.getString("regs_direcciones_r");
                        // regs_direcciones_r arrives as a string that holds a JSON array, so it is
                        // parsed a second time.
                        JSONArray lc_reg_direcciones_r = new JSONArray(lc_regs_direcciones_r);

                        // The count is written together with the keys reg_dir_r_0 to
                        // reg_dir_r_(count-1). Example: 3 entries give the keys reg_dir_r_0,
                        // reg_dir_r_1 and reg_dir_r_2, and the count says how many keys belong to
                        // this list.
                        e.putInt("total_direcciones_r", lc_reg_direcciones_r.length());

                        for (int i = 0; i < lc_reg_direcciones_r.length(); i++) {

                            JSONObject lc_dir_r = lc_reg_direcciones_r.getJSONObject(i);

                            Log.d(Ac_global.mLog, " lc_reg_direcciones_r[" + i + "]" + lc_dir_r.toString());

                            //grabar en preferences
                            e.putString("reg_dir_r_" + i, lc_dir_r.toString());
                        }

                        // All entries are committed in one write after the loop. If a
                        // JSONException is thrown part way, this line is never reached and nothing
                        // is saved.
                        e.commit();

                        //actualizar el estado
                        Intent lc_intent = new Intent(getApplicationContext(), IS_actualizar_estado.class);
                        getApplicationContext().startService(lc_intent);

                        finish(); //salir

                    }

                } catch (JSONException e) {
                    Toast.makeText(Ac_viaje_r.this, "Error al agregar el destino del viaje, la respuesta del servidor no tiene un formato válido.",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else {

                // As in the edit task, a null response with no error only gets a log entry.
                Log.e(Ac_global.mLog, "at_agregar_destino onPostExecute result es null");
            }

        }

    }

    //------------------------------------------------------------------------------------------
    // Broadcast recepcion_msg_servidor
    //------------------------------------------------------------------------------------------

    private BroadcastReceiver br_ac_viaje_r = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.d(Ac_global.mLog, "br_estado onReceive");

            final Bundle extras = intent.getExtras();

            // A broadcast whose extras hold no keys is ignored.
            if (extras.isEmpty()) {
                //si no se recibieron datos, salir
                Log.e(Ac_global.mLog, "br_estado extras esta vacio");
                return;
            }

            Integer lc_accion;
            // 102 marks the current-address reply from the GPS service. Any other value is only
            // logged.
            lc_accion = extras.getInt("accion", 0);

            //-----------------------------------------------------------
            // según la accion pedida así es lo que hay que hacer con los parametros recibidos
            //-----------------------------------------------------------

            if (lc_accion.equals(102)) {

                Log.e(Ac_global.mLog, "br_estado Dirección actual recibida");

                // When the service reports mError > 0, its mMsg is shown, or the default text if
                // mMsg is absent, and the field and labels keep their contents.
                Integer lc_error = extras.getInt("mError", 0);
                String lc_mensaje = extras.getString("mMsg", "No se obtuvieron datos de la ubicación actual");
                String lc_direccion = extras.getString("mDireccion", "");

                //Lat y Lng vienen como STRINGS, no como double
                String lc_string_lat = extras.getString("string_lat");
                String lc_string_lng = extras.getString("string_lng");

                Log.e(Ac_global.mLog, "br_estado string_lat = " + lc_string_lat + " string_lng = " + lc_string_lng);

                //verificar respuesta del GPS
                if (lc_error > 0) {
                    Toast.makeText(Ac_viaje_r.this, lc_mensaje, Toast.LENGTH_LONG).show();
                } else {
                    // On success the typed address is replaced as well. The coordinates stay as
                    // strings in the labels, where save reads them back.
                    mEt_direccion_viaje_r.setText(lc_direccion);
                    mLbl_lat_viaje_r.setText(lc_string_lat);
                    mLbl_lng_viaje_r.setText(lc_string_lng);
                }

            } else {

                Log.e(Ac_global.mLog, "Ac_viaje_r lc_accion no contemplada = " + lc_accion);

            }

        }
    };

}
