/*
 * Sends a new push token to the server for the logged-in driver and stores it locally once the
 * server accepts it. The token comes in the new_fcm_token extra, and the driver id comes from
 * id_chofer_app in the "opugno.txt" preferences. An id of 0 or less means nobody is logged in, so
 * nothing is sent. The post uses SyncHttpClient, so it blocks and its handler runs before
 * onHandleIntent returns.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class IS_refresh_fcm_hermes extends IntentService {

  /**
   * Holds the token of the intent being handled so the response handler can save it. IntentService
   * handles one intent at a time and the synchronous post finishes inside onHandleIntent, so the
   * value does not change during a request.
   */
  public String lc_new_fcm_token;
    public IS_refresh_fcm_hermes() {
        super("IS_refresh_fcm_hermes");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (workIntent != null) {

            Bundle bundle = workIntent.getExtras();
            if (bundle == null || bundle.isEmpty()) {
                Log.d(Ac_global.mLog, "IS_refresh_fcm_hermes extras esta vacio");
                return;
            }

            lc_new_fcm_token = bundle.getString("new_fcm_token");

            Log.i(Ac_global.mLog, "IS_refresh_fcm_hermes onHandleIntent");

            // aca vamos a enviarle a Hermes el nuevo fcm token de este chofer

            SharedPreferences settings = getSharedPreferences("opugno.txt", MODE_PRIVATE);
            Integer lc_id_chofer_app = settings.getInt("id_chofer_app", 0); // si no hay registro devuelve 0

            if (lc_id_chofer_app > 0)
            {


            SyncHttpClient cliente = new SyncHttpClient();
            RequestParams params = new RequestParams();

            params.put("accion", "1");
            params.put("desde_donde", "4");

            params.put("id_contacto_app", lc_id_chofer_app);
            params.put("id_gcm", lc_new_fcm_token);
            cliente.post(BuildConfig.url_sct_gcm, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject resultado) {
                    try {
                        Log.d(Ac_global.mLog, "onTokenRefresh respuesta = " + resultado.toString());

                        Integer n_error = Integer.parseInt(resultado.getString("n_error"));

                        // fcm_token is only written when n_error is 0, so it keeps the last token
                        // the server accepted; a JSON error, a nonzero code or a failure leaves
                        // the previous one in place.
                        if (n_error.equals(0)) {
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("fcm_token", lc_new_fcm_token);
                            editor.commit();
                        } else {
                            Log.d(Ac_global.mLog, "IS_refresh_fcm_hermes n_error = " + n_error);
                        }

                    } catch (JSONException e) {
                        Log.d(Ac_global.mLog, "onTokenRefresh ERROR!");
                        e.printStackTrace();

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.d(Ac_global.mLog, "onTokenRefresh onFailure");

                }


            }); // del cliente.post
            } // del if lc_id_chofer_app > 0: si no, no hay chofer logueado todavia

        } // del if workIntent no es null
    } //onHandleIntent


}
