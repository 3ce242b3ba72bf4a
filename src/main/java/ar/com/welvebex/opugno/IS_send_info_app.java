/*
 * Collects a snapshot of stored app settings, device state, battery, permissions and phone details
 * into static fields of Ac_global, logs each one, and posts them as form parameters to
 * BuildConfig.url_sct_app. Ac_global is the shared state: it is cleared first, then filled from
 * the private preferences file and from system services, and the same fields are then read back to
 * build the request. The fields lat, lng, app_estado_reg and mas_info are sent but never assigned
 * here, so they carry whatever Ac_global holds after clear_g_info. onHandleIntent runs on the
 * IntentService worker thread, where the blocking SyncHttpClient post completes before the service
 * stops.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class IS_send_info_app extends IntentService {

    public IS_send_info_app() {
        super("IS_send_info_app");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent skips everything: nothing is collected, logged or sent.
        if (intent != null)
        {
            // Must run before any assignment below; fields this method skips, such as battery when
            // level or scale is missing, keep the value clear_g_info leaves.
            Ac_global.clear_g_info();

            SharedPreferences prefs;

            // Keys missing from the preferences fall back to the defaults given in each get call,
            // such as "s/d", -1 or 0, and those defaults are what gets sent.
            prefs  = getSharedPreferences("opugno.txt", MODE_PRIVATE);

            Ac_global.g_info_app_on = prefs.getString("app_on", "s/d");
            Ac_global.g_info_app_id = prefs.getLong("app_id", -1);
            Ac_global.g_info_so_ver = android.os.Build.VERSION.RELEASE;
            Ac_global.g_info_so_api = android.os.Build.VERSION.SDK_INT;

            try {
                // Reads the version name and code of this package; on NameNotFoundException both
                // fields keep their cleared values and the report is still sent.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                Ac_global.g_info_app_nom = pInfo.versionName;
                Ac_global.g_info_app_ver = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The fixed timestamp is only the fallback used when app_cfg_fh was never stored.
            Ac_global.g_info_app_cfg_fh = prefs.getString("app_cfg_fh", "1023-01-01 00:00:00");
            Ac_global.g_info_app_cfg_n_error = prefs.getInt("app_cfg_n_error", -1);
            Ac_global.g_info_app_cfg_msg_error = prefs.getString("app_cfg_msg_error", "s/d");
            Ac_global.g_info_app_cfg_pendiente = prefs.getString("app_cfg_pendiente", "s/d");

            // The stored boolean is turned into 0 or 1 so it can be sent as an integer parameter.
            Boolean is_logged = prefs.getBoolean("is_logged", false);
            Ac_global.g_info_app_logged = 0;
            if (is_logged) {
                Ac_global.g_info_app_logged = 1;
            }

            Ac_global.g_info_app_id_estado = prefs.getInt("id_estado_del_chofer", 0);
            Ac_global.g_info_app_id_viaje = prefs.getInt("id_viaje_actual", 0);
            Ac_global.g_info_fcm_token = prefs.getString("fcm_token", "");

            // GPS activado ??
            LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            Ac_global.g_info_gps_activado = 0; // 1=activado ; 0=desactivado
            // Only the GPS provider is checked, so a device with only network location enabled
            // reports 0.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Ac_global.g_info_gps_activado = 1;
            }

            // Estado de la bateria
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver just returns the sticky ACTION_BATTERY_CHANGED intent
            // without keeping any registration, so nothing has to be unregistered later.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Division is done in float before truncating to int, e.g. level 45 and scale 50 give
            // 0.9 * 100 = 90, and level 1 with scale 3 gives 33.33, stored as 33.
            if(level != -1 && scale != -1){
                Ac_global.g_info_bateria = (int)(((float) level / (float) scale) * 100.0f);
            }

            // Esta cargando ??
            int statusLoad = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            Ac_global.g_info_cargando = 0; // 0=a bateria ; 1=cable USB 2=cable AC ; 3=wireless
            // Any other plug value, including 0 when running on battery, leaves the field at 0.
            switch (statusLoad) {
                case BatteryManager.BATTERY_PLUGGED_USB:
                    Ac_global.g_info_cargando = 1;
                    break;
                case BatteryManager.BATTERY_PLUGGED_AC:
                    Ac_global.g_info_cargando = 2;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    Ac_global.g_info_cargando = 3;
                    break;
            }

            // Temperatura de la bateria expresada en "celsius x 10"
            int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, e.g. 315 becomes 31.5; zero or negative
            // readings, including the default 0 when the extra is missing, leave the field
            // unchanged.
            if (temp > 0)
            {
                Ac_global.g_info_temperatura = (float) temp / 10.0f;
            }

            // Permisos asignados
            Ac_global.g_info_permiso_ubicacion = 0; // 0=NO asignado ; 1=Si asignado
            // Each permission is reduced to 0 or 1; only fine location is checked, so a grant of
            // coarse location alone still reports 0.
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                Ac_global.g_info_permiso_ubicacion = 1;
            }

            Ac_global.g_info_permiso_almacenamiento = 0; // 0=NO asignado ; 1=Si asignado
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Ac_global.g_info_permiso_almacenamiento = 1;
            }

            Ac_global.g_info_permiso_microfono = 0; // 0=NO asignado ; 1=Si asignado
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                Ac_global.g_info_permiso_microfono = 1;
            }

            Ac_global.g_info_tel_marca = android.os.Build.MANUFACTURER;
            Ac_global.g_info_tel_modelo = android.os.Build.MODEL;

            // Compania, red, movil del telefono
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name comes from the telephony service; if the call throws, the field
            // keeps its cleared value and collection continues.
            try {
                Ac_global.g_info_tel_compania = telephonyManager.getNetworkOperatorName();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Resolucion del telefono
            Ac_global.get_screen_size(getApplicationContext());
            // get_screen_size must be called just before these reads, since it is what fills
            // g_screen_height and g_screen_width that are copied here.
            Ac_global.g_info_tel_screen_h = Ac_global.g_screen_height;
            Ac_global.g_info_tel_screen_w = Ac_global.g_screen_width;

            // Every value is logged at error level with the Ac_global.mLog tag, including the
            // fields this method never sets, so the log shows exactly what is about to be sent.
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_on = " + Ac_global.g_info_app_on);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_id = " + Ac_global.g_info_app_id);
            Log.e(Ac_global.mLog, "Ac_global.g_info_so_ver = " + Ac_global.g_info_so_ver);
            Log.e(Ac_global.mLog, "Ac_global.g_info_so_api = " + Ac_global.g_info_so_api);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_ver = " + Ac_global.g_info_app_ver);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_nom = " + Ac_global.g_info_app_nom);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_fh = " + Ac_global.g_info_app_cfg_fh);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_n_error = " + Ac_global.g_info_app_cfg_n_error);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_msg_error = " + Ac_global.g_info_app_cfg_msg_error);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_pendiente = " + Ac_global.g_info_app_cfg_pendiente);

            Log.e(Ac_global.mLog, "Ac_global.g_info_app_estado_reg = " + Ac_global.g_info_app_estado_reg);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_logged = " + Ac_global.g_info_app_logged);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_id_estado = " + Ac_global.g_info_app_id_estado);
            Log.e(Ac_global.mLog, "Ac_global.g_info_app_id_viaje = " + Ac_global.g_info_app_id_viaje);
            Log.e(Ac_global.mLog, "Ac_global.g_info_fcm_token = " + Ac_global.g_info_fcm_token);
            Log.e(Ac_global.mLog, "Ac_global.g_info_gps_activado = " + Ac_global.g_info_gps_activado);
            Log.e(Ac_global.mLog, "Ac_global.g_info_lat = " + Ac_global.g_info_lat);
            Log.e(Ac_global.mLog, "Ac_global.g_info_lng = " + Ac_global.g_info_lng);
            Log.e(Ac_global.mLog, "Ac_global.g_info_bateria = " + Ac_global.g_info_bateria);
            Log.e(Ac_global.mLog, "Ac_global.g_info_temperatura = " + Ac_global.g_info_temperatura);
            Log.e(Ac_global.mLog, "Ac_global.g_info_cargando = " + Ac_global.g_info_cargando);
            Log.e(Ac_global.mLog, "Ac_global.g_info_permiso_ubicacion = " + Ac_global.g_info_permiso_ubicacion);
            Log.e(Ac_global.mLog, "Ac_global.g_info_permiso_almacenamiento = " + Ac_global.g_info_permiso_almacenamiento);
            Log.e(Ac_global.mLog, "Ac_global.g_info_permiso_microfono = " + Ac_global.g_info_permiso_microfono);
            Log.e(Ac_global.mLog, "Ac_global.g_info_tel_marca = " + Ac_global.g_info_tel_marca);
            Log.e(Ac_global.mLog, "Ac_global.g_info_tel_modelo = " + Ac_global.g_info_tel_modelo);
            Log.e(Ac_global.mLog, "Ac_global.g_info_tel_compania = " + Ac_global.g_info_tel_compania);
            Log.e(Ac_global.mLog, "Ac_global.g_info_tel_screen_w = " + Ac_global.g_info_tel_screen_w);
            Log.e(Ac_global.mLog, "Ac_global.g_info_tel_screen_h = " + Ac_global.g_info_tel_screen_h);
            Log.e(Ac_global.mLog, "Ac_global.g_info_mas_info = " + Ac_global.g_info_mas_info);

            // Enviar info al servidor
            Log.e(Ac_global.mLog, "Enviando info desde IS_send_info_app_data al servidor de Acme");
            // SyncHttpClient performs the request on the calling thread, so the response handler
            // runs before post returns.
            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            // These three values are fixed and sent unchanged with every report.
            params.put("accion", "10");
            params.put("id_app", 4);
            params.put("id_seccion", 31000);

            // The id is read from preferences only at this point and also stored in
            // Ac_global.g_id_chofer_app, so other readers of that field see the stored value, or 0
            // when none was saved.
            Ac_global.g_id_chofer_app = prefs.getInt("id_chofer_app", 0);
            params.put("id_contacto", Ac_global.g_id_chofer_app);
            params.put("app_on", Ac_global.g_info_app_on);
            params.put("app_id", Ac_global.g_info_app_id);
            // The so parameter is always 1 in this service.
            params.put("so", 1);
            params.put("so_ver", Ac_global.g_info_so_ver);
            params.put("so_api", Ac_global.g_info_so_api);
            params.put("app_ver", Ac_global.g_info_app_ver);
            params.put("app_nom", Ac_global.g_info_app_nom);
            params.put("app_cfg_fh", Ac_global.g_info_app_cfg_fh);
            params.put("app_cfg_n_error", Ac_global.g_info_app_cfg_n_error);
            params.put("app_cfg_msg_error", Ac_global.g_info_app_cfg_msg_error);
            params.put("app_cfg_pendiente", Ac_global.g_info_app_cfg_pendiente);
            params.put("app_estado_reg", Ac_global.g_info_app_estado_reg);
            params.put("app_logged", Ac_global.g_info_app_logged);
            params.put("app_id_estado", Ac_global.g_info_app_id_estado);
            params.put("app_id_viaje", Ac_global.g_info_app_id_viaje);
            params.put("fcm_token", Ac_global.g_info_fcm_token);
            params.put("gps_activado", Ac_global.g_info_gps_activado);
            params.put("lat", Ac_global.g_info_lat);
            params.put("lng", Ac_global.g_info_lng);
            params.put("bateria", Ac_global.g_info_bateria);
            params.put("temperatura", Ac_global.g_info_temperatura);
            params.put("cargando", Ac_global.g_info_cargando);
            params.put("permiso_ubicacion", Ac_global.g_info_permiso_ubicacion);
            params.put("permiso_almacenamiento", Ac_global.g_info_permiso_almacenamiento);
            params.put("permiso_microfono", Ac_global.g_info_permiso_microfono);
            params.put("tel_marca", Ac_global.g_info_tel_marca);
            params.put("tel_modelo", Ac_global.g_info_tel_modelo);
            params.put("tel_compania", Ac_global.g_info_tel_compania);
            params.put("tel_screen_w", Ac_global.g_info_tel_screen_w);
            params.put("tel_screen_h", Ac_global.g_info_tel_screen_h);
            params.put("mas_info", Ac_global.g_info_mas_info);

            // Both callbacks only log; the status code and response body are ignored, so a failed
            // post is neither retried nor recorded, and the collected values are simply sent again
            // on the next run.
            client.post(BuildConfig.url_sct_app, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    Log.d(Ac_global.mLog, "IS_send_info_app onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    Log.e(Ac_global.mLog, "IS_send_info_app onFailure");
                }
            });
        }
    }
}
