/*
 * Downloads the address records of one trip from the server, caches them in the "opugno.txt"
 * preferences and tells the UI to reload. The caller must put a nonzero id_viaje and a nonzero
 * guardar_en in the extras; getInt gives 0 for a missing key, so either one missing ends the call
 * early. The request goes through SyncHttpClient, which blocks the IntentService worker thread and
 * runs the handler there before onHandleIntent returns. guardar_en 1 fills the trip keys and
 * broadcasts accion 1006. Any other nonzero value fills a separate query set of keys and
 * broadcasts accion 777.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IS_obtener_direcciones_r extends IntentService {

    public IS_obtener_direcciones_r() {
        super("IS_obtener_direcciones_r");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (workIntent != null) {
            Log.i(Ac_global.mLog, "IS_obtener_direcciones_r onHandleIntent");

            // aca vamos a pedirle al servidor las direcciones del viaje

            Bundle bundle = workIntent.getExtras();
            if (bundle == null || bundle.isEmpty()) {
                Log.d(Ac_global.mLog, "IS_obtener_direcciones_r extras esta vacio");
                return;
            }

            final Integer lc_id_viaje = bundle.getInt("id_viaje");

            if (lc_id_viaje.equals(0)) {
                Log.d(Ac_global.mLog, "IS_obtener_direcciones_r id_viaje esta vacio");
                return;
            }


            final Integer lc_guardar_en = bundle.getInt("guardar_en");

            if (lc_guardar_en.equals(0)) {
                Log.d(Ac_global.mLog, "IS_obtener_direcciones_r lc_guardar_en esta vacio");
                return;
            }

            SyncHttpClient cliente = new SyncHttpClient();
            RequestParams params = new RequestParams();

            params.put("accion", "205");
            params.put("desde_donde", "4");

            params.put("id_viaje", lc_id_viaje);
            cliente.post(BuildConfig.url_sct_viajes, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject resultado) {
                    try {
                        Log.d(Ac_global.mLog, "IS_obtener_direcciones_r respuesta = " + resultado.toString());

                        // n_error arrives as text and is parsed to an integer. A nonzero value is
                        // only logged, so nothing is saved or broadcast and the obteniendo flags
                        // keep their old value.
                        Integer n_error = Integer.parseInt(resultado.getString("n_error"));

                        if (n_error.equals(0)) {
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            // getString hands back the field as text even when the server sends a
                            // real array, and JSONArray parses it again; a parse failure goes to
                            // the JSONException catch before anything is committed.
                            String consulta = resultado.getString("regs_direcciones_r");

                            JSONArray lc_reg_direcciones_r = new JSONArray(consulta);

                            if (lc_guardar_en.equals(1)) // es un regs de ese mismo viaje
                            {
                                // Readers must rely on this count, because keys from an earlier,
                                // longer list are not removed. Example: after 5 records and then
                                // 3, reg_dir_r_3 and reg_dir_r_4 still hold old data but
                                // total_direcciones_r is 3.
                                editor.putInt("total_direcciones_r", lc_reg_direcciones_r.length());

                                for (int i = 0; i < lc_reg_direcciones_r.length(); i++) {
                                    JSONObject jObject = lc_reg_direcciones_r.getJSONObject(i);
                                    Log.d(Ac_global.mLog, " lc_reg_direcciones_r[" + i + "]" + jObject.toString());
                                    // guardamos
                                    editor.putString("reg_dir_r_" + i, jObject.toString());
                                }

                                // indicarle que dejo de obtener direcciones de este viaje
                                editor.putBoolean("obteniendo_direcciones_r", false);
                                // commit writes synchronously, so the records and the cleared flag
                                // are saved before the broadcast makes the Activity read them.
                                editor.commit();

                                // y ahora publicar y avisarle a la Activity que actualice
                                Log.d(Ac_global.mLog, "MyFcmListenerService Enviando broadcast hermes");
                                Intent x = new Intent();
                                x.setAction("ar.com.welvebex.msg");
                                x.putExtra("accion", 1006);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(x);
                            }  else { // es una consulta

                                // Same layout as the trip branch but with the _consulta count and
                                // the reg_dir_r_c_ prefix, so a query never overwrites the cached
                                // records of the current trip.
                                editor.putInt("total_direcciones_consulta", lc_reg_direcciones_r.length());
                                Log.d(Ac_global.mLog, " total_direcciones_consulta = " + lc_reg_direcciones_r.length());

                                for (int i = 0; i < lc_reg_direcciones_r.length(); i++) {
                                    JSONObject jObject = lc_reg_direcciones_r.getJSONObject(i);
                                    Log.d(Ac_global.mLog, " lc_reg_direcciones_r[" + i + "]" + jObject.toString());

                                    editor.putString("reg_dir_r_c_" + i, jObject.toString());
                                }
                                // indicarle que dejo de obtener direcciones de esta consulta de trayectos / recorridos
                                editor.putBoolean("obteniendo_direcciones_r_c", false);
                                editor.commit();

                                // y ahora publicar y avisarle a la Activity que actualice
                                Log.d(Ac_global.mLog, "MyFcmListenerService Enviando broadcast hermes 777");
                                Intent x = new Intent();
                                x.setAction("ar.com.welvebex.msg");
                                x.putExtra("accion", 777);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(x);

                            }

                        } else {
                            Log.d(Ac_global.mLog, "IS_obtener_direcciones_r n_error = " + n_error);
                        }

                    } catch (JSONException e) {
                        // The editor is never committed on this path, so the earlier cache stays
                        // as it was.
                        Log.d(Ac_global.mLog, "IS_obtener_direcciones_r ERROR!");
                        e.printStackTrace();

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.d(Ac_global.mLog, "IS_obtener_direcciones_r onFailure");

                }


            }); // del cliente.post

        }

    }
}
