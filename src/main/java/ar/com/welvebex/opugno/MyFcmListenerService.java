/*
 * Handles incoming Firebase data messages that carry a data_json payload. It parses an accion code
 * and a text from the payload, stores the raw payload in the opugno.txt preferences, and
 * dispatches on the code. Depending on the code, it saves trip, driver-state, chat or
 * client-location values, starts helper services, plays a sound, and posts in-process local
 * broadcasts on the gps and msg actions. It then either shows a notification or broadcasts to the
 * foreground screen, choosing between them from an app state string. That string comes from
 * Ac_global for code 1000 and from preferences for every other code. notificar_fcm_recibido builds
 * the notification and takes its id from mIdNotification, which the switch sets before calling it.
 */
package ar.com.welvebex.opugno;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed payload values are kept in fields and are not reset between messages, so on the same
 * service instance a field a case does not assign keeps its value from an earlier call.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * lc_reg_chat is only filled in case 1003 when the app is in the foreground.
     */
    JSONObject lc_data_json, lc_reg_chat;
    String string_data_json;
    JSONObject lc_respuesta_viaje_propuesto;
    /**
     * Written from inside the anonymous HTTP handler in case 1002. Such a class cannot assign a
     * local variable of the enclosing method, so the reply is passed out through this field.
     */
    JSONObject mRespuesta_actualizacion_de_estado;
    NotificationManager mNotificationManager;
    /**
     * At 0, notificar_fcm_recibido picks a random id. Cases 1001, 1002, 1003 and 1006 set it to
     * accion plus 23091971 before notifying, so 1001 gives 23092972. Case 1000 does not set it and
     * so uses whatever the field last held.
     */
    Integer mIdNotification = 0;

    Integer lc_id_chofer_app = 0;
    Integer lc_accion = 0;
    Integer lc_id_viaje = 0;
    String lc_texto_fcm = "";
    String lc_estado_de_la_app= "nada";
    /**
     * Set by the case 1002 handler for the same reason as the reply field. 0 means success so far,
     * and any positive value ends that case early.
     */
    Integer mError = 0;

    String lc_string_viaje_actual = "";
    String lc_horario_viaje = "";
    Integer lc_tiene_cc = 0;
    Integer lc_hh_espera_viaje = 0, lc_mm_espera_viaje = 0;
    Integer lc_cantidad_destinos = 0, lc_u_firma = 0;
    /**
     * Read from preferences on every message, and every case except 1000 uses it to choose
     * notification or foreground broadcast. A value other than background, nada or foreground
     * leads to neither.
     */
    String mEstado_de_la_app = "";
    /**
     * Read from preferences but used only in the log line below.
     */
    String mVentana_actual = "";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            Map data = remoteMessage.getData();
            // Taken from the static Ac_global state, not from preferences; only case 1000 consults
            // this copy.
            lc_estado_de_la_app = Ac_global.estado_de_la_app;

            Log.d(Ac_global.mLog, "MyFcmListenerService onMessageReceived" +
                    " estado de la app = "+ lc_estado_de_la_app + " ventana actual = " + Ac_global.ventana_actual);
            Log.d(Ac_global.mLog, "MyFcmListenerService data = " + data);


            // Messages whose data map has no data_json entry are dropped here, before anything is
            // written to preferences.
            string_data_json = remoteMessage.getData().get("data_json");

            Log.d(Ac_global.mLog, "MyFcmListenerService data_json = " + string_data_json);

            if (string_data_json == null){
                return;
            }

        // A message whose data_json does not parse keeps accion 0, which matches no case, and no
        // text.
        lc_accion = 0;
        lc_texto_fcm = "";
        try {
            lc_data_json = new JSONObject(string_data_json);
            // accion is assigned before texto_fcm is read. A payload with a valid accion but no
            // texto_fcm therefore still dispatches, with empty notification text.
            lc_accion = lc_data_json.getInt("accion");
            lc_texto_fcm = lc_data_json.getString("texto_fcm");

        } catch (JSONException e) {
            Log.e(Ac_global.mLog, "onMessageReceived data_json no es json = " + string_data_json);
        }

        SharedPreferences preferencias;
        preferencias = getSharedPreferences("opugno.txt", MODE_PRIVATE);
        // Defaults to 0 when no driver id was ever saved; case 1002 sends this value to the
        // server.
        lc_id_chofer_app = preferencias.getInt("id_chofer_app", 0);

        mEstado_de_la_app = preferencias.getString("estado_de_la_app", "nada");
        mVentana_actual = preferencias.getString("ventana_actual", "nada");

        Log.d(Ac_global.mLog, "MyFcmListenerService mEstado_de_la_app = "+ mEstado_de_la_app +
        " mVentana_actual = " + mVentana_actual);

        // One editor serves every case. The raw payload is committed for each message, known code
        // or not, so an unrecognised accion leaves only this value behind. commit writes
        // synchronously before returning.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
        editor.putString("data_json", string_data_json);
        editor.commit();


        // Codes not listed below match no case, and nothing more is done for them.
        switch (lc_accion) {

            case 1000:

                editor.putInt("accion", lc_accion );
                editor.commit();

                // The responder service is started for every 1000 message, whatever the app state.
                Intent iIS_responder_test = new Intent(this.getApplicationContext(), IS_responder_test.class);
                this.getApplicationContext().startService(iIS_responder_test);

                // Unlike the other cases, this test uses the Ac_global state read earlier, not the
                // state from preferences.
                if (lc_estado_de_la_app.equals("background") ||  lc_estado_de_la_app.equals("nada")) {
                    final MediaPlayer mp_sonido_1 = MediaPlayer.create(this.getApplicationContext(), R.raw.sonido_1);
                    mp_sonido_1.setOnCompletionListener(Ac_global.liberar_sonido);
                    mp_sonido_1.start();
                    notificar_fcm_recibido(lc_texto_fcm);
                }

                else if (lc_estado_de_la_app.equals("foreground") ) {

                    Log.d(Ac_global.mLog, "onMessageReceived (foreground) enviando msg_for_br_MainActivity.");
                    Intent intent = new Intent();
                    // The foreground path uses its own action, msg_for_br_MainActivity, rather
                    // than the ar.com.welvebex.msg action the other cases use.
                    intent.setAction("msg_for_br_MainActivity");
                    intent.putExtra("msg", string_data_json);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                }

                break;


            case 1001:
                // Nueva propuesta de viaje.

                try {
                    // Fields are not cleared first. If a key is missing, the exception skips the
                    // reads after it, and those fields keep an earlier message's values or their
                    // initial 0 or empty string.
                    lc_data_json = new JSONObject(string_data_json);
                    lc_id_viaje = lc_data_json.getInt("id_viaje_actual");
                    lc_string_viaje_actual = lc_data_json.getString("reg_viaje_propuesto");
                    lc_horario_viaje= lc_data_json.getString("horario_viaje");
                    lc_tiene_cc = lc_data_json.getInt("tiene_cc");
                    lc_hh_espera_viaje= lc_data_json.getInt("hh_espera_viaje");

                    lc_mm_espera_viaje= lc_data_json.getInt("mm_espera_viaje");

                    lc_cantidad_destinos = lc_data_json.getInt("c_destinos");
                    lc_u_firma = lc_data_json.getInt("u_firma");

                } catch (JSONException e) {
                    Log.e(Ac_global.mLog, "MyFcmListenerService accion 1001 data_json no es json = " + string_data_json);
                }

                // Only logged. Processing continues with this id, including the address fetch
                // below.
                if (lc_id_viaje < 1) {
                    Log.e(Ac_global.mLog, "MyFcmListenerService accion 1001 id_viaje < 1");
                }

                Log.e(Ac_global.mLog, "MyFcmListenerService propuesta_de_viaje u_firma = "+ lc_u_firma);

                editor.putInt("accion", lc_accion );

                editor.putString("reg_viaje_actual", lc_string_viaje_actual );
                editor.putInt("id_viaje_actual", lc_id_viaje );
                editor.putString("horario_viaje", lc_horario_viaje );

                editor.putInt("tiene_cc", lc_tiene_cc );
                editor.putInt("hh_espera_viaje", lc_hh_espera_viaje );
                editor.putInt("mm_espera_viaje", lc_mm_espera_viaje );

                editor.putInt("cantidad_destinos", lc_cantidad_destinos );
                editor.putInt("u_firma", lc_u_firma );

                // Sets driver state 35 together with a pending proposal, the same pair case 1002
                // stores when the server reports state 35.
                editor.putInt("pasar_importes", 1 );
                editor.putInt("id_estado_del_chofer", 35 );
                editor.putInt("propuestas_de_viaje", 1 );

                editor.putBoolean("obteniendo_direcciones_r", true);

                // Committed before old direcciones_r are cleared and the fetch service is started,
                // so the new trip id and the obteniendo flag are already stored when startService
                // is called.
                editor.commit();

                // borro las direcciones_r anteriores
                Ac_global.borrar_direcciones_r(getApplicationContext());

                // pido las direcciones_r de la propuesta de viaje
                Intent iIS_obtener_direcciones_r = new Intent(this.getApplicationContext(), IS_obtener_direcciones_r.class);
                Bundle b = new Bundle();
                b.putInt("id_viaje", lc_id_viaje);
                // guardar_en 1 is the same value case 1006 passes for its fetch.
                b.putInt("guardar_en", 1);
                iIS_obtener_direcciones_r.putExtras(b);
                this.getApplicationContext().startService(iIS_obtener_direcciones_r);


                Log.d(Ac_global.mLog, "propuesta reg_viaje_actual = "+ lc_string_viaje_actual);
                Log.d(Ac_global.mLog, "propuesta id_viaje_actual = "+ lc_id_viaje);
                Log.d(Ac_global.mLog, "propuesta horario_viaje = "+ lc_horario_viaje);

                final MediaPlayer mp_sonido_1 = MediaPlayer.create(this.getApplicationContext(), R.raw.propuesta_de_viaje_1);
                mp_sonido_1.setOnCompletionListener(Ac_global.liberar_sonido);
                mp_sonido_1.start();

                // Se dispara el broadcast para el GPSTracker
                Intent intent2 = new Intent();
                // GPS accion 3, also sent by case 1002 when the reported driver state is 35.
                intent2.setAction("ar.com.welvebex.gps");
                intent2.putExtra("accion", 3);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

                // From here on the choice uses the state read from preferences.
                if (mEstado_de_la_app.equals("background") ||  mEstado_de_la_app.equals("nada")) {

                    // notificacion
                    mIdNotification = lc_accion + 23091971;
                    notificar_fcm_recibido(lc_texto_fcm);
                }
                else if (mEstado_de_la_app.equals("foreground") ) {

                    // Enviar broadcast para que se ejecute en el foreground msg de activity
                    Log.d(Ac_global.mLog, "MyFcmListenerService Enviando broadcast hermes");
                    Intent intentmsg = new Intent();
                    intentmsg.setAction("ar.com.welvebex.msg");
                    intentmsg.putExtra("accion", 1001);
                    intentmsg.putExtra("msg", string_data_json);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentmsg);
                }

                break;

            case 1002:
                // Llega un mensaje FCM con accion 1002 si se actualiza el estado del chofer.
                // Leo el estado y el viaje_actual mediante accion 52.

                editor.putInt("accion", lc_accion);
                // Only accion is committed up front; every other value waits for the server reply.
                editor.commit();

                // Cleared before the request, so if the request fails the old entries are gone and
                // no new ones are written.
                Ac_global.borrar_direcciones_r(getApplicationContext());

                RequestParams params = new RequestParams();
                // Request 52 with origin 4 and the stored driver id.
                params.put("accion", 52);
                params.put("desde_donde", "4");
                params.put("id_chofer_app", lc_id_chofer_app);

                // Both are reset before each request so that an earlier message's outcome cannot
                // be read as this reply's.
                mError = 0;
                mRespuesta_actualizacion_de_estado = null;
                // SyncHttpClient performs the request on the calling thread and runs the handler
                // before post returns. The checks below therefore see the outcome, and the message
                // callback is held for the length of the request.
                SyncHttpClient client_as52 = new SyncHttpClient();
                    client_as52.post(BuildConfig.url_sct_viajes, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Only a JSON object reply lands here. Any other reply leaves the
                            // field null, and the processing block below is then skipped entirely.
                            mRespuesta_actualizacion_de_estado = response;
                            Log.e(Ac_global.mLog, "at_actualizar_estado onSuccess");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            mError = 1;
                            Log.e(Ac_global.mLog, "at_actualizar_estado onFailure " + throwable);
                        }
                    });


                // A transport failure ends the case with no preference update, broadcast or
                // notification.
                if (mError > 0) {
                } else {


                if  (mRespuesta_actualizacion_de_estado != null) {

                    try {

                        // A missing or non-numeric n_error counts as error 1.
                        mError = mRespuesta_actualizacion_de_estado.getInt("n_error");

                    } catch (JSONException e) {
                        mError = 1;
                        Log.d(Ac_global.mLog, "mRespuesta_actualizacion_de_estado ERROR!");
                        e.printStackTrace();
                    }

                    if (mError > 0) {
                        // This break leaves the whole switch, so a server-reported error also
                        // skips the notification and the foreground broadcast further down.
                        break;
                    } else {


                        try {

                            // n_error is read again as text and parsed; for a reply that passed
                            // the check above this yields 0. The msg value is read but not used:
                            // if that key is missing the read throws, and the catch below skips
                            // every write.
                            String lc_n_error_RA =  mRespuesta_actualizacion_de_estado.getString("n_error");
                            Integer lc_n_error_RA_int = Integer.parseInt(lc_n_error_RA);
                            mRespuesta_actualizacion_de_estado.getString("msg");

                            if (lc_n_error_RA_int.equals(0)) {

                                Integer lc_id_estado_del_chofer = mRespuesta_actualizacion_de_estado.getInt("id_estado_del_chofer");

                                editor.putInt("id_estado_del_chofer", lc_id_estado_del_chofer);
                                editor.putInt("id_viaje_actual", mRespuesta_actualizacion_de_estado.getInt("id_viaje_actual"));
                                editor.putString("reg_viaje_actual", mRespuesta_actualizacion_de_estado.getString("reg_viaje_actual"));
                                editor.putString("horario_viaje", mRespuesta_actualizacion_de_estado.getString("horario_viaje"));
                                // The server's orden field is stored under a different key,
                                // orden_en_cola.
                                editor.putInt("orden_en_cola", mRespuesta_actualizacion_de_estado.getInt("orden"));

                                editor.putInt("id_zona", mRespuesta_actualizacion_de_estado.getInt("id_zona"));
                                editor.putInt("cod_zona", mRespuesta_actualizacion_de_estado.getInt("cod_zona"));
                                editor.putString("nom_zona", mRespuesta_actualizacion_de_estado.getString("nom_zona"));

                                editor.putInt("tiene_cc", mRespuesta_actualizacion_de_estado.getInt("tiene_cc"));
                                editor.putInt("hh_espera_viaje", mRespuesta_actualizacion_de_estado.getInt("hh_espera_viaje"));
                                editor.putInt("mm_espera_viaje", mRespuesta_actualizacion_de_estado.getInt("mm_espera_viaje"));

                                editor.putInt("u_firma", mRespuesta_actualizacion_de_estado.getInt("u_firma"));


                                //Pasarle los nuevos importes a MainActivity
                                editor.putInt("pasar_importes", 1);

                                // Se dispara el broadcast para el GPSTracker
                                Intent intentEstado = new Intent();
                                // GPS accion 4 goes out for every successful reply, before the
                                // state-specific broadcasts. State 35 therefore produces 4, 3 and
                                // then 1, with propuestas_de_viaje 1. State 5 produces 4 and then
                                // 0, with propuestas_de_viaje 0.
                                intentEstado.setAction("ar.com.welvebex.gps");
                                intentEstado.putExtra("accion", 4);   // 4 actualizar_estado_chofer
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intentEstado);

                                if (lc_id_estado_del_chofer.equals(35)) {

                                    Intent intent4 = new Intent();
                                    intent4.setAction("ar.com.welvebex.gps");
                                    intent4.putExtra("accion", 3);
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent4);
                                    editor.putInt("propuestas_de_viaje", 1);
                                } else {
                                    editor.putInt("propuestas_de_viaje", 0);
                                }

                                // State 5 sends GPS accion 0, and any other state sends accion 1.
                                if (lc_id_estado_del_chofer.equals(5)) {
                                    Log.d(Ac_global.mLog, "MyFcmListener 1002 lc_id_estado_del_chofer = 5, deteniendo gps.");
                                    Intent intentGPSTracker = new Intent();
                                    intentGPSTracker.setAction("ar.com.welvebex.gps");
                                    intentGPSTracker.putExtra("accion", 0);
                                    LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentGPSTracker);
                                } else {
                                    Log.d(Ac_global.mLog, "MyFcmListener 1002 lc_id_estado_del_chofer != 5, iniciando gps.");
                                    Intent intentGPSTracker = new Intent();
                                    intentGPSTracker.setAction("ar.com.welvebex.gps");
                                    intentGPSTracker.putExtra("accion", 1);
                                    LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentGPSTracker);

                                }

                                // si total_direcciones_r es > 0 guardo cada registro de
                                // direcciones_r en el sp, desde 0 a total-1.

                                Integer lc_total_direcciones_r = mRespuesta_actualizacion_de_estado.getInt("total_direcciones_r");
                                if (lc_total_direcciones_r > 0) {

                                    // regs_direcciones_r arrives as a string holding a JSON array,
                                    // so it is parsed a second time. The stored total is the
                                    // array's length, not the count field, which only gates the
                                    // loop. A two-entry array writes reg_dir_r_0, reg_dir_r_1 and
                                    // total 2. When the count is 0 or less, neither entries nor
                                    // total are written here.
                                    String lc_reg_direcciones_r = mRespuesta_actualizacion_de_estado.getString("regs_direcciones_r");

                                    JSONArray lc_jsa_direcciones_r = new JSONArray(lc_reg_direcciones_r);
                                    JSONObject lc_reg_direccion_r = null;
                                    Integer lc_r = 0;
                                    editor.putInt("total_direcciones_r", lc_jsa_direcciones_r.length());
                                    for (lc_r = 0; lc_r < lc_jsa_direcciones_r.length(); lc_r++) {
                                        lc_reg_direccion_r = lc_jsa_direcciones_r.getJSONObject(lc_r);

                                        Log.d(Ac_global.mLog, " lc_reg_direcciones_r[" + lc_r + "]" + lc_reg_direccion_r.toString());

                                        editor.putString("reg_dir_r_" + lc_r, lc_reg_direccion_r.toString());
                                    }

                                }

                                // A single commit covers all reply values. A JSONException
                                // anywhere above skips it, and broadcasts already sent by then
                                // stay sent.
                                editor.commit();

                            } else {

                                Log.d(Ac_global.mLog, "*** Error 1");

                            }
                        } catch (JSONException e) {
                            Log.d(Ac_global.mLog, "*** Error 2");
                            e.printStackTrace();

                        }
                    }

                    // procesando en foreground o background
                    if (mEstado_de_la_app.equals("background") ||  mEstado_de_la_app.equals("nada")) {

                        // notificacion
                        mIdNotification = lc_accion + 23091971;
                        // Reached for every reply whose n_error read as 0, even if later parsing
                        // logged Error 1 or Error 2. The id is 1002 plus 23091971, that is
                        // 23092973.
                        notificar_fcm_recibido(lc_texto_fcm);
                    }

                    else if (mEstado_de_la_app.equals("foreground") ) {

                        // Enviar broadcast para que se ejecute en el foreground msg de activity
                        Intent i_msg = new Intent();
                        i_msg.setAction("ar.com.welvebex.msg");
                        i_msg.putExtra("accion", 1002);
                        // The foreground screen receives the original FCM payload, not the server
                        // reply.
                        i_msg.putExtra("msg", string_data_json);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i_msg);
                        Log.e(Ac_global.mLog, "Enviando broadcast hermes");
                    }

                }


                }

                break;

            case 1003:
                // Nuevo chat para leer

                editor.putInt("accion", lc_accion );
                // Flags unread chats; no chat content is stored in preferences.
                editor.putInt("chats_pendientes", 1 );
                editor.commit();

                MediaPlayer mp_sonido_chat = MediaPlayer.create(this.getApplicationContext(), R.raw.sonido_chat);
                mp_sonido_chat.setOnCompletionListener(Ac_global.liberar_sonido);
                mp_sonido_chat.start();

                // Le aviso al GPS
                Intent intent3 = new Intent();
                intent3.setAction("ar.com.welvebex.gps");
                // GPS accion 5 announces the chat whatever the app state.
                intent3.putExtra("accion", 5);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);

            if  (mEstado_de_la_app.equals("background") ||  mEstado_de_la_app.equals("nada"))  {

                // The fixed id 23092974 means a newer chat notification replaces an earlier one
                // still showing.
                mIdNotification = lc_accion + 23091971;

                notificar_fcm_recibido(lc_texto_fcm);

            }  else if  (mEstado_de_la_app.equals("foreground")) {

                    lc_reg_chat = null;
                    try {

                        lc_data_json = new JSONObject(string_data_json);
                        String lc_reg_chat_string = lc_data_json.getString("reg_chat");
                        // reg_chat is itself a JSON string inside the payload. It is parsed into
                        // an object here and serialised again for the extra, so only a well-formed
                        // chat record is forwarded.
                        lc_reg_chat = new JSONObject(lc_reg_chat_string);

                    } catch (JSONException e) {
                        Log.e(Ac_global.mLog, "onMessageReceived accion 1003 data_json no es json = " + string_data_json);
                    }

                    // Enviar broadcast para que se ejecute el msg de chat de un form...
                    Intent i_msg = new Intent();
                    i_msg.setAction("ar.com.welvebex.msg");
                    i_msg.putExtra("accion", 1003);
                    // Without a readable reg_chat the extra is left out.
                    if (lc_reg_chat != null) {
                        i_msg.putExtra("reg_chat", lc_reg_chat.toString());
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i_msg);
                    Log.e(Ac_global.mLog, "Enviando broadcast hermes");
                }

            break;

            case 1005:

                // Configuracion de la app pendiente, se marca y se le avisa al GPS.

                editor.putString("app_cfg_pendiente", "si" );
                editor.commit();


                // -- le aviso al GPS --
                Intent intent = new Intent();
                intent.setAction("ar.com.welvebex.gps");
                intent.putExtra("accion", 1005);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                Log.e(Ac_global.mLog, "Enviando broadcast ar.com.welvebex.gps 1005");

                break;

            case 1006:
                // Llega actualizacion al viaje en curso toda la info por FCM

                Ac_global.borrar_direcciones_r(getApplicationContext());

                // Unlike 1001, old direcciones_r are cleared before parsing, and
                // obteniendo_direcciones_r, id_estado_del_chofer and propuestas_de_viaje are left
                // untouched. The same field carry-over applies if a key is missing.
                try {
                    lc_data_json = new JSONObject(string_data_json);
                    lc_id_viaje = lc_data_json.getInt("id_viaje_actual");
                    lc_string_viaje_actual = lc_data_json.getString("reg_viaje_propuesto");
                    lc_horario_viaje= lc_data_json.getString("horario_viaje");
                    lc_tiene_cc = lc_data_json.getInt("tiene_cc");
                    lc_hh_espera_viaje= lc_data_json.getInt("hh_espera_viaje");

                    lc_mm_espera_viaje= lc_data_json.getInt("mm_espera_viaje");

                    lc_cantidad_destinos = lc_data_json.getInt("c_destinos");
                    lc_u_firma = lc_data_json.getInt("u_firma");

                } catch (JSONException e) {
                    Log.e(Ac_global.mLog, "MyFcmListenerService accion 1006 data_json no es json = " + string_data_json);
                }

                if (lc_id_viaje < 1) {
                    Log.e(Ac_global.mLog, "MyFcmListenerService accion 1006 id_viaje < 1" );
                }

                Log.e(Ac_global.mLog, "MyFcmListenerService actualizacion de viaje en curso u_firma = "+ lc_u_firma);


                // pido las direcciones_r de la actualizacion del viaje
                Intent iIS_obtener_direcciones_r_act = new Intent(getApplicationContext(), IS_obtener_direcciones_r.class);
                Bundle b_act = new Bundle();
                b_act.putInt("id_viaje", lc_id_viaje);
                b_act.putInt("guardar_en", 1);
                iIS_obtener_direcciones_r_act.putExtras(b_act);

                // The fetch service is started before the values below are committed, the reverse
                // of the order in 1001.
                getApplicationContext().startService(iIS_obtener_direcciones_r_act);

                editor.putInt("accion", lc_accion );
                editor.putString("reg_viaje_actual", lc_string_viaje_actual );
                editor.putInt("id_viaje_actual", lc_id_viaje );
                editor.putString("horario_viaje", lc_horario_viaje );
                editor.putInt("tiene_cc", lc_tiene_cc );
                editor.putInt("hh_espera_viaje", lc_hh_espera_viaje );
                editor.putInt("mm_espera_viaje", lc_mm_espera_viaje );
                editor.putInt("cantidad_destinos", lc_cantidad_destinos );
                editor.putInt("u_firma", lc_u_firma );
                editor.putInt("pasar_importes", 1 );
                editor.commit();

                Log.d(Ac_global.mLog, "actualizacion reg_viaje_actual = "+ lc_string_viaje_actual);
                Log.d(Ac_global.mLog, "actualizacion id_viaje_actual = "+ lc_id_viaje);

                final MediaPlayer mp_sonidox = MediaPlayer.create(this.getApplicationContext(), R.raw.sonido_1);
                mp_sonidox.setOnCompletionListener(Ac_global.liberar_sonido);
                mp_sonidox.start();

                if (mEstado_de_la_app.equals("background") ||  mEstado_de_la_app.equals("nada")) {
                    // Id 1006 plus 23091971, that is 23092977.
                    mIdNotification = lc_accion + 23091971;
                    notificar_fcm_recibido(lc_texto_fcm);
                }
                else if (mEstado_de_la_app.equals("foreground") ) {

                    // Enviar broadcast para que se ejecute en el foreground msg de activity
                    Log.d(Ac_global.mLog, "MyFcmListenerService Enviando broadcast hermes");
                    Intent intentmsg = new Intent();
                    intentmsg.setAction("ar.com.welvebex.msg");
                    intentmsg.putExtra("accion", 1006);
                    intentmsg.putExtra("msg", string_data_json);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentmsg);
                }


                break;


            case 1007:
                // Cambio de ubicacion del cliente.
                Double lc_lat_cliente = 0.0, lc_lng_cliente = 0.0;
                // Both coordinates default to 0.0. If lat_cliente reads but lng_cliente does not,
                // lng stays 0.0 and both values are still stored.
                try {
                    lc_data_json = new JSONObject(string_data_json);
                    lc_lat_cliente = lc_data_json.getDouble("lat_cliente");
                    lc_lng_cliente = lc_data_json.getDouble("lng_cliente");

                } catch (JSONException e) {
                    Log.e(Ac_global.mLog, "MyFcmListenerService accion 1007 data_json no es json = " + string_data_json);
                }

                // SharedPreferences has no double setter, so the exact IEEE bits are kept in a
                // long. Double.longBitsToDouble recovers the same value.
                editor.putLong("lat_cliente", Double.doubleToLongBits(lc_lat_cliente));
                editor.putLong("lng_cliente", Double.doubleToLongBits(lc_lng_cliente));
                editor.commit();

                // Also copied to static fields, so in-process readers see the new location without
                // reading preferences.
                Ac_global.g_lat_cliente = lc_lat_cliente;
                Ac_global.g_lng_cliente = lc_lng_cliente;

                Log.d(Ac_global.mLog, "nueva ubicaci\u00f3n del cliente = "+ lc_lat_cliente + " - " + lc_lng_cliente);

                // procesando solo en foreground

                if (mEstado_de_la_app.equals("foreground") ) {

                    // Enviar broadcast para que se ejecute en el foreground msg de activity
                    Log.d(Ac_global.mLog, "MyFcmListenerService Enviando broadcast hermes");
                    // Only the foreground is informed; in the background or unknown state this
                    // code plays no sound and shows no notification.
                    Intent intentmsg = new Intent();
                    intentmsg.setAction("ar.com.welvebex.msg");
                    intentmsg.putExtra("accion", 1007);
                    intentmsg.putExtra("msg", string_data_json);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentmsg);
                }

                break;


            case 1008:
                // Envio de la info de la app.

                Intent iIS_send_info_app = new Intent(this.getApplicationContext(), IS_send_info_app.class);
                // Nothing but the service start happens for this code, apart from the data_json
                // value stored earlier.
                this.getApplicationContext().startService(iIS_send_info_app);

                break;


        }

    }


    /**
     * Shows a tap-to-open notification with the given text. Its id comes from mIdNotification, set
     * by the caller, or is random when that field is 0.
     */
    private void notificar_fcm_recibido(String mMsg) {

        // Waits 500 ms, then vibrates for 1000 ms, once.
        long[] pattern = {500,1000};

        mNotificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Integer mIdForNotification = 0;

        if (mIdNotification.equals(0)) {
            Random r = new Random();
            // nextInt(8999) returns 0 to 8998, so random ids fall in 1000 to 9998, below the fixed
            // ids the switch uses.
            mIdForNotification = r.nextInt(9999 - 1000) + 1000;
        } else {
            mIdForNotification = mIdNotification;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // A unique action per call makes this intent differ under Intent.filterEquals. getActivity
        // with request code 0 and FLAG_UPDATE_CURRENT then creates a new PendingIntent instead of
        // updating the one held by an earlier notification.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // If MainActivity is already in the task, activities above it are removed when the
        // notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = PendingIntent.getActivity(this,0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_directions_car_white_48dp)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setVibrate(pattern)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mMsg))
                .setContentText(mMsg);

        mBuilder.setContentIntent(intent);
        // Posting with an id already on screen replaces that notification, which is how the fixed
        // per-accion ids keep one notification per code.
        mNotificationManager.notify(mIdForNotification, mBuilder.build());
    }

}
