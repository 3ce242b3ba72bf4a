/*
 * Registers a new Firebase messaging token with the server for the driver id stored in the
 * "opugno.txt" preferences. The token is posted synchronously along with that id. Only when the
 * server answers with JSON is the token cached locally under "fcm_token" and the returned
 * insert_id copied into the shared Ac_global field.
 */
package ar.com.welvebex.opugno;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Kept as a field so the response handler can store the same token that was posted.
     */
    public String lc_refreshedToken;

    @Override
    public void onTokenRefresh() {

        lc_refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(Ac_global.mLog, "onTokenRefresh token: " + lc_refreshedToken);

        SharedPreferences loAppDatos = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        // 0 is the default when no driver id was ever saved, and the check below treats it as not
        // registered.
        Integer lcl_id_chofer_app = loAppDatos.getInt("id_chofer_app", 0);

        // Without a driver id nothing is sent and the token is not cached, so a later refresh is
        // the next chance to register it.
        if (lcl_id_chofer_app > 0) {
            // SyncHttpClient runs the request and its callbacks before post returns, so the method
            // ends only after the response is handled.
            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("accion", "1");
            params.put("desde_donde", "4");
            params.put("id_contacto_app", lcl_id_chofer_app);
            params.put("id_gcm", lc_refreshedToken);
            client.post(BuildConfig.url_sct_gcm, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Log.d(Ac_global.mLog, "onTokenRefresh respuesta = " + response.toString());
                        // insert_id is read as a string and parsed to int. If the key is absent,
                        // the JSONException jumps to the catch below and the token is not stored.
                        Ac_global.gps_insert_id = Integer.parseInt(response.getString("insert_id"));

                        SharedPreferences loDatos = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loEditor = loDatos.edit();
                        loEditor.putString("fcm_token", lc_refreshedToken);
                        loEditor.commit();
                    } catch (JSONException e) {
                        Log.d(Ac_global.mLog, "onTokenRefresh ERROR!");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // A failed post leaves the cached fcm_token at its previous value.
                    Log.d(Ac_global.mLog, "onTokenRefresh onFailure");
                }
            });
        }
    }

}
