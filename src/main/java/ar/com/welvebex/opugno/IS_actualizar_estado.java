/*
 * Fetches the current state for the stored id_chofer_app from the trips server, copies it into the
 * shared preferences file, and then tells the rest of the app through local broadcasts.
 * onHandleIntent posts the request with a SyncHttpClient, so the response callback runs inside the
 * same call, on the service's worker thread, before the service stops. When the reply has n_error
 * 0, the callback stores the state fields and the address list, sends gps-channel broadcasts
 * chosen by the state, and commits. It then broadcasts on the msg channel, so listeners read the
 * committed values. Errors are only logged.
 */
package ar.com.welvebex.opugno;

import static ar.com.welvebex.opugno.Ac_global.mLog;
import static ar.com.welvebex.opugno.BuildConfig.cfg_file;
import static ar.com.welvebex.opugno.BuildConfig.url_sct_viajes;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IS_actualizar_estado extends IntentService {

    public IS_actualizar_estado() {
        super("IS_actualizar_estado");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {
            Log.i(mLog,"IS_actualizar_estado onHandleIntent");

            SharedPreferences   settings;
            settings = getSharedPreferences(cfg_file, MODE_PRIVATE);

            // If no id has been stored, 0 is sent.
            Integer lc_id_chofer_app = settings.getInt("id_chofer_app", 0);

            // The synchronous client blocks until the reply has been handled. An async client
            // would return at once, and the IntentService could stop before the callback ran.
            SyncHttpClient client = new SyncHttpClient();

            RequestParams params = new RequestParams();
            params.put("accion",52);
            params.put("desde_donde", "4");
            params.put("id_chofer_app", lc_id_chofer_app);

            //Initiate request.
            client.post(url_sct_viajes, params ,new JsonHttpResponseHandler() {
                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    SharedPreferences.Editor editor;
                    // Changes build up in this editor and are only written by the commit near the
                    // end. If a JSONException is thrown first, none of them are saved, though
                    // broadcasts already sent stay sent.
                    editor = getApplicationContext().getSharedPreferences(cfg_file, MODE_PRIVATE).edit();

                    try {
                        Log.d(mLog,"IS_actualizar_estado response: "  + response);
                        // n_error is read as a string and then parsed, so both the number 0 and
                        // the text "0" count as success. Any non-zero value only logs, leaving the
                        // stored state as it was.
                        Integer lc_n_error = Integer.parseInt(response.getString("n_error"));
                        String  lc_msg     = response.getString("msg");

                        if(!lc_n_error.equals(0)) {
                            Log.d(mLog,"*** Error 1");
                        } else {
                            Integer lc_id_estado_del_chofer    = response.getInt("id_estado_del_chofer");
                            editor.putInt("id_estado_del_chofer",lc_id_estado_del_chofer);
                            editor.putInt("id_viaje_actual",response.getInt("id_viaje_actual"));
                            editor.putString("reg_viaje_actual",response.getString("reg_viaje_actual"));
                            editor.putString("horario_viaje",response.getString("horario_viaje"));
                            editor.putInt("orden_en_cola",response.getInt("orden"));
                            editor.putInt("id_zona",response.getInt("id_zona"));
                            editor.putInt("cod_zona",response.getInt("cod_zona"));
                            editor.putString("nom_zona",response.getString("nom_zona"));

                            Intent msgrIntent = new Intent();
                            msgrIntent.setAction("ar.com.welvebex.gps");
                            msgrIntent.putExtra("accion", 4);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgrIntent);

                            // State 35 sends gps accion 3 and sets propuestas_de_viaje to 1, which
                            // Base_activity.refresh_x_bar shows as the green car icon. Every other
                            // state resets the counter to 0.
                            if (lc_id_estado_del_chofer.equals(35))
                            {
                                Intent msgrIntent2 = new Intent();
                                msgrIntent2.setAction("ar.com.welvebex.gps");
                                msgrIntent2.putExtra("accion", 3);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgrIntent2);
                                editor.putInt("propuestas_de_viaje",1);
                            } else {
                                editor.putInt("propuestas_de_viaje",0);
                            }

                            //Activite GPS
                            if (lc_id_estado_del_chofer.equals(5))
                            {
                                Log.d(mLog, "IS_actualizar_estado lc_id_estado_del_chofer = 5, deteniendo gps.");
                                Intent msgrIntent2 = new Intent();
                                msgrIntent2.setAction("ar.com.welvebex.gps");
                                msgrIntent2.putExtra("accion", 0);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgrIntent2);
                            } else {
                                Log.d(mLog, "IS_actualizar_estado lc_id_estado_del_chofer != 5, iniciando gps.");
                                Intent msgrIntent2 = new Intent();
                                msgrIntent2.setAction("ar.com.welvebex.gps");
                                msgrIntent2.putExtra("accion", 1);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgrIntent2);
                            }

                            //Direcciones R:
                            Ac_global.borrar_direcciones_r( getApplicationContext() );

                            Integer lc_total_direcciones = response.getInt("total_direcciones_r");
                            JSONArray lc_reg_direcciones;
                            JSONObject lc_reg_direccion;

                            // The count stored is the array's length, not total_direcciones_r; for
                            // example, three entries are saved as reg_dir_r_0 to reg_dir_r_2 with
                            // a total of 3. When the server reports 0 or fewer, this editor writes
                            // neither a count nor any entries.
                            if (lc_total_direcciones > 0) {
                                String  lc_regs_direcciones_r = response.getString("regs_direcciones_r");
                                lc_reg_direcciones = new JSONArray(lc_regs_direcciones_r);
                                editor.putInt("total_direcciones_r",lc_reg_direcciones.length());
                                for (int j = 0; j < lc_reg_direcciones.length(); ++j) {
                                    lc_reg_direccion = lc_reg_direcciones.getJSONObject(j);
                                    Log.d(mLog," lc_reg_direcciones_r[" +j + "]" + lc_reg_direccion.toString());
                                    editor.putString("reg_dir_r_" + j ,lc_reg_direccion.toString());
                                }
                            }

                            // commit writes synchronously, so the values are already stored before
                            // the broadcast below asks listeners to refresh.
                            editor.commit();

                            Log.e(mLog,"Enviando broadcast hermes para actualizar estado");
                            Intent msgrIntent3 = new Intent();
                            msgrIntent3.setAction("ar.com.welvebex.msg");
                            msgrIntent3.putExtra("accion", 1002);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgrIntent3);
                        }
                    } catch (JSONException e) {
                        Log.d(mLog,"*** Error 2");
                        e.printStackTrace();
                    }
                }

                // When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failed request leaves the stored state untouched.
                    Log.d(mLog,"IS_actualizar_estado onFailure " + statusCode + " " + responseString );
                }
            });
        }
    }
}
