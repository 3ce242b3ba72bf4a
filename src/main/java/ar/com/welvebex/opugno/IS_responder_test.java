/*
 * Sends one report with fixed codes (accion 1000, id_app 4, id_seccion 31000) and the stored
 * driver id to the app endpoint, and only logs the outcome.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class IS_responder_test extends IntentService
{
    public IS_responder_test()
    {
        super("IS_responder_test");
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            Log.e(Ac_global.mLog, "Enviando info desde IS_responder_test al servidor de Hermes");
            SharedPreferences settings = getSharedPreferences("opugno.txt", MODE_PRIVATE);

            // As a side effect this refreshes the shared static Ac_global.g_id_chofer_app from
            // preferences, so other code that reads it sees this value. With no saved driver it
            // becomes 0, and 0 is sent.
            Ac_global.g_id_chofer_app = settings.getInt("id_chofer_app", 0);

            SyncHttpClient cliente = new SyncHttpClient();
            RequestParams params = new RequestParams();

            params.put("accion", "1000");
            params.put("id_app", 4);
            params.put("id_seccion", 31000);
            params.put("id_chofer_app", Ac_global.g_id_chofer_app);

            // SyncHttpClient blocks the worker thread until the response is handled; neither
            // callback changes any state.
            cliente.post(BuildConfig.url_sct_app, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    Log.d(Ac_global.mLog, "IS_responder_test onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    Log.e(Ac_global.mLog, "IS_responder_test onFailure");

                }
            }); // del cliente.post
        }
    }
}
