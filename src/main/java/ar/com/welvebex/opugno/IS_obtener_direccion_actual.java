/*
 * Turns the driver's last stored position into a readable street address and reports it through a
 * local broadcast. onHandleIntent runs on the IntentService worker thread, so the blocking
 * Geocoder lookup does not hold up the UI. It reads latitude, longitude and their timestamp from
 * the "opugno.txt" preferences, reverse-geocodes the point, and joins the lines of the first
 * result. It marks the address when the fix is over a minute old. Each handled intent ends in one
 * broadcast with action "ar.com.welvebex.msg" and accion 102, carrying error code 0 to 3, a
 * message, the coordinates as text and the address, which is empty on error.
 */
package ar.com.welvebex.opugno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IS_obtener_direccion_actual extends IntentService
{
    public IS_obtener_direccion_actual()
    {
        super("IS_obtener_direccion_actual");
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {

        List<Address> lista_de_direcciones = null;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        Double lc_Lat = 0.0, lc_Lng = 0.0;
        String mDireccion="", mMsg="";
        Integer mError = 0;
        Boolean la_ubicacion_puede_estar_desactualizada = false;

        if (workIntent != null)
        {
            Log.i(Ac_global.mLog, "IS_obtener_direccion_actual onHandleIntent");
            // le pedimos las lat/lng al chofer
            SharedPreferences settings = getSharedPreferences("opugno.txt", MODE_PRIVATE);
            // Coordinates are kept as the raw long bits of a double, so they must go through
            // longBitsToDouble; a missing key gives 0L, which decodes to 0.0.
            lc_Lat  = Double.longBitsToDouble(settings.getLong("lat_chofer", 0L));
            lc_Lng = Double.longBitsToDouble(settings.getLong("lng_chofer", 0L));

            //------- ojo: hay que ver si estas lat/lng tienen mas de 1 min. De ser asi, la ubicacion puede estar desactualizada
            Long x_lat_lng_time = settings.getLong("lat_lng_time", 0L);
            Long lc_ahora = System.currentTimeMillis();

            // A missing timestamp defaults to 0, so it always counts as stale. Example: now
            // 1,000,000 ms gives a cutoff of 940,000, so a timestamp of 930,000 is stale and
            // 950,000 is not.
            if (x_lat_lng_time < (lc_ahora-60000)) { // tiene mas de 1 min
                la_ubicacion_puede_estar_desactualizada = true;
            }
            Log.i(Ac_global.mLog, "x_lat_lng_time = " + x_lat_lng_time + " lc_ahora = " + (lc_ahora-60000));

            // Asks for at most one result. Geocoder throws IOException on network or I/O trouble
            // and IllegalArgumentException when latitude is outside -90..90 or longitude outside
            // -180..180.
            try {
                // Le pedimos la direccion de la lat y lng del chofer
                lista_de_direcciones = geocoder.getFromLocation(lc_Lat, lc_Lng, 1);
            }
            catch (IOException ioException)
            {
                Log.e(Ac_global.mLog, "Servicio no disponible",  ioException);
                mError = 1;
                mMsg = "El servicio de geolocalizaci\u00f3n no est\u00e1 disponible";
            }
            catch (IllegalArgumentException illegalArgumentException)
            {
                Log.e(Ac_global.mLog, "Lat / Lng incorrectas. " +
                        "Latitude = " + lc_Lat +
                        ", Longitude = "  + lc_Lng, illegalArgumentException);
                mError = 2;
                mMsg = "Los datos de latiud y longitud son incorrectos";
            }

            // This is also reached after either exception, since the list is then still null.
            // mError 3 is only set when no catch set 1 or 2, and mDireccion stays empty.
            if (lista_de_direcciones == null || lista_de_direcciones.size() == 0)
            {
                Log.e(Ac_global.mLog, "Error, lista_de_direcciones = "+ lista_de_direcciones);
                if (mError.equals(0)) {
                    mError = 3;
                    mMsg = "No se encontr\u00f3 ninguna direcci\u00f3n para la ubicaci\u00f3n actual";
                }
            } else {

                // This first pass only collects the lines for logging; the text that is sent is
                // built again below from the same first address.
                Address address = lista_de_direcciones.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                Integer cant_direcciones = lista_de_direcciones.size();
                Integer cant_lineas = address.getMaxAddressLineIndex() + 1;


                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                Log.i(Ac_global.mLog, "cant_direcciones = " + cant_direcciones);
                Log.i(Ac_global.mLog, "cant_lineas = " + cant_lineas);
                Log.i(Ac_global.mLog, "Se encontr\u00f3 la direcci\u00f3n. " + addressFragments);

                // Get the first address
                Address lc_direccion = lista_de_direcciones.get(0);

                Integer lineas = lc_direccion.getMaxAddressLineIndex(); // hasta donde va el índice porque empieza en 0
                String lc_msg = "Cant lineas: " + lineas;

                // getMaxAddressLineIndex is -1 for an address with no lines, so the loop is
                // skipped and mDireccion stays empty while mError stays 0. Each line is followed
                // by a space: "Av X 123" and "CABA" give "Av X 123 CABA ".
                for (int lc_i = 0; lc_i <= lineas; lc_i++) {
                    String x_linea = lc_direccion.getAddressLine(lc_i); //  nos traemos la linea lc_i
                    lc_msg += " Linea " + lc_i + " = " + x_linea;
                    mDireccion += x_linea  +" ";
                }
                if (la_ubicacion_puede_estar_desactualizada) {
                    mDireccion += " *** DESACTUALIZADO *** ";
                }

            }

            // After a missing fix these read "0.0".
            String string_lat =  String.valueOf(lc_Lat);
            String string_lng =  String.valueOf(lc_Lng);

            //vamos a publicar
            Log.e(Ac_global.mLog, "Enviando broadcast para actualizar destino en Ac_viaje_r");
            Intent x = new Intent();
            x.setAction("ar.com.welvebex.msg");
            x.putExtra("accion", 102);
            x.putExtra("mError", mError);
            x.putExtra("mMsg", mMsg);
            x.putExtra("string_lat", string_lat);
            x.putExtra("string_lng", string_lng);
            x.putExtra("mDireccion", mDireccion);
            // The broadcast is sent whether or not the lookup succeeded, and only receivers
            // registered through LocalBroadcastManager in this process get it.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(x);

        }
    }
}
