/*
 * Handles each location update from the fused location provider. It publishes the fix through
 * Ac_global, saves it in the "opugno.txt" preferences, broadcasts it locally, and posts it to the
 * server with the driver, car, trip and state ids. When zones are enabled, the distance from the
 * agency maps to zone 1, 2 or 3, and a zone that differs from the stored one is saved and sent as
 * new_id_zona. The server's insert_id goes into Ac_global, and a second broadcast announces a zone
 * change once the post succeeds.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLocationHandler extends IntentService {

    /**
     * 0 means no zone change, otherwise 1 to 3. It is a field because the response callback reads
     * it again.
     */
    public Integer mNew_id_zona = 0;

    public MyLocationHandler() {
        // IntentService runs onHandleIntent for each intent in turn on a worker thread, so the
        // blocking SyncHttpClient below does not run on the main thread.
        super(".MyLocationHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // Intents without a location extra are ignored entirely.
        if (intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
            // extract the location-info from the broadcast
            Location loc =
                    (Location)intent.getExtras().get(FusedLocationProviderApi.KEY_LOCATION_CHANGED);

            Ac_global.last_location = loc;

            String s_lat = String.valueOf(loc.getLatitude());
            Double d_lat = loc.getLatitude();

            String s_lng = String.valueOf(loc.getLongitude());
            Double d_lng = loc.getLongitude();

            String s_pre = String.valueOf(loc.getAccuracy());
            String s_origen = loc.getProvider();

            // This distance from the agency coordinates drives the zone choice below.
            Ac_global.g_distancia_a_base = Ac_global.calcular_distancia(Ac_global.g_lat_agencia, Ac_global.g_lng_agencia, d_lat, d_lng);

            Ac_global.g_lat_chofer = d_lat;
            Ac_global.g_lng_chofer = d_lng;

            SharedPreferences loAppDatos = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
            Integer loZonaActual = loAppDatos.getInt("id_zona", 0);

            // Zone logic runs only when the config flag equals "si" exactly.
            if (Ac_global.g_cfg_29000_u_zonas.equals("si") ) {

                // Both limits are inclusive. With limits 2 and 5, a distance of 3 fails the first
                // test and passes the second, giving zone 2, while a distance of 6 gives zone 3.
                if (Ac_global.g_distancia_a_base <= Ac_global.g_distancia_zona_1) {
                    mNew_id_zona = 1;
                }
                else if (Ac_global.g_distancia_a_base <= Ac_global.g_distancia_zona_2) {
                    mNew_id_zona = 2;
                } else {
                    mNew_id_zona = 3;
                }

                // If the driver is already in that zone, the value is reset to 0 so no zone change
                // is saved, sent or broadcast.
                if (loZonaActual.equals(mNew_id_zona)) {
                    mNew_id_zona = 0;
                }
            }

            Long lcl_app_id = loAppDatos.getLong("app_id", -1);

            SharedPreferences loDatosLatLng = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
            SharedPreferences.Editor logLatLng = loDatosLatLng.edit();
            // SharedPreferences has no double type, so coordinates are stored as raw bits and must
            // be read back with Double.longBitsToDouble.
            logLatLng.putLong("lat_chofer", Double.doubleToLongBits(d_lat) );
            logLatLng.putLong("lng_chofer", Double.doubleToLongBits(d_lng) );
            logLatLng.putLong("lat_lng_time", System.currentTimeMillis() );
            logLatLng.putString("fh_gps_chofer", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) );

            if (mNew_id_zona > 0) {
                logLatLng.putInt("id_zona",      mNew_id_zona);
                // The zone name is taken from a per-zone key such as nom_zona_2, with "?" when
                // that key is missing.
                logLatLng.putString("nom_zona", loAppDatos.getString("nom_zona_" + mNew_id_zona, "?") );
            }

            // commit writes synchronously, so the preferences already hold the new fix and zone
            // before the broadcast and the post.
            logLatLng.commit();


            Intent msgIntent = new Intent();
            msgIntent.setAction("ar.com.welvebex.msg");
            msgIntent.putExtra("accion", 100);
            msgIntent.putExtra("lat_chofer", d_lat);
            msgIntent.putExtra("lng_chofer", d_lng);
            // Action 100 hands the raw coordinates to local receivers in this process.
            LocalBroadcastManager.getInstance(MyLocationHandler.this).sendBroadcast(msgIntent);

            // ----------------------------------------------------------------------------------------

            // ENVIO DE POSICIONES AL SERVIDOR SQL -----------------------------------------------------
            SharedPreferences loDatosChofer = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
            // These ids are read after the commit above, from the same preferences file.
            Integer loAppEstadoChofer = loDatosChofer.getInt("id_estado_del_chofer", 0);
            Integer loAppIdViajeActual = loDatosChofer.getInt("id_viaje_actual", 0);
            Integer loAppIdChoferApp = loDatosChofer.getInt("id_chofer_app", 0);
            Integer loIdAutoActual = loDatosChofer.getInt("id_auto_actual", 0);

            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("accion", "1");
            params.put("desde_donde", "4");
            params.put("app_id", lcl_app_id.toString() );
            params.put("id_chofer_app", loAppIdChoferApp.toString() );
            params.put("id_dispositivo", "0" );
            params.put("id_auto", loIdAutoActual );

            params.put("lat", s_lat);
            params.put("long", s_lng);
            params.put("new_id_zona", mNew_id_zona);
            params.put("accuracy", s_pre);
            params.put("timestamp", "");
            params.put("id_viaje", loAppIdViajeActual.toString()); // .toString() !
            params.put("id_estado_viaje", loAppEstadoChofer);

            client.post(BuildConfig.url_sct_gps, params, new JsonHttpResponseHandler() {

                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // A missing insert_id throws here, so the zone broadcast below is skipped.
                        Ac_global.gps_insert_id = Integer.parseInt(response.getString("insert_id"));

                        // Action 1002 goes out only after the server accepted a changed zone, when
                        // id_zona and nom_zona are already saved locally.
                        if (mNew_id_zona > 0) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("ar.com.welvebex.msg");
                            msgIntent.putExtra("accion", 1002);
                            LocalBroadcastManager.getInstance(MyLocationHandler.this).sendBroadcast(msgIntent);
                        }

                    } catch(JSONException e) {
                        Log.d(Ac_global.mLog,"MyLocationHandler ERROR!");
                        e.printStackTrace();
                    }
                }

                // When the response returned by REST has Http response code other than '200'
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // On failure the new zone stays saved locally, but no 1002 broadcast is sent.
                    Log.d(Ac_global.mLog,"MyLocationHandler onFailure" );
                }
            });
            // ----------------- FIN Servicio GPS Automatico ---------------------------------------------------
        }
    } // onHandleIntent


}
