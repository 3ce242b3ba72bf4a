/*
 * Runs a driver's chat screen: it loads the conversation, sends typed text and recorded voice
 * notes, and appends rows that arrive by local broadcast. onCreate reads id_chofer_app from the
 * "opugno.txt" preferences and starts at_obtener_chat. The send button starts at_subir_texto, and
 * the mic button toggles between grabar_audio and detener_grabacion, which ends in at_subir_audio.
 * Each task posts to BuildConfig.url_sct_chats with a blocking SyncHttpClient, so its handler has
 * stored lc_resp or set mError before onPostExecute reads them. Rows live as JSON strings in
 * mDataset, the list mAdapter is built on, and onResume and onPause register and unregister
 * br_fr_chat as a pair.
 */
package ar.com.welvebex.opugno;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_chat extends Base_activity {

    private ImageView mB_chat_1;
    private Integer mEstado                 = 1;
    /**
     * Holds each chat row as the string form of its JSON object. The same list instance is handed
     * to Ad_chat, so it is cleared and refilled in place rather than replaced, and each change is
     * then announced to mAdapter.
     */
    private ArrayList<String> mDataset = new ArrayList<>();
    private Ad_chat mAdapter;
    /**
     * Shared by every task and by grabar_audio. Each new dialog overwrites the reference, so
     * dismissProgressDialog and the onPostExecute calls reach only the most recently created
     * dialog.
     */
    private ProgressDialog pDialog;
    private ImageView mImg_send_chat,mImg_mic_chat;
    private RecyclerView mRecyclerView;
    /**
     * Last total_registros the server reported. It starts at 0, so no reload creates the adapter
     * until a response with a positive total has been stored.
     */
    private Integer mTotal_registros       = 0;
    /**
     * Driver id read from preferences in onCreate. It is 0 when the key is absent, and that 0 is
     * still sent to the server as id_chofer_app.
     */
    private Integer lc_id_chofer_app       = 0;
    /**
     * 0 means idle and 1 means recording. The mic click flips it together with the icon, so it
     * decides whether grabar_audio or detener_grabacion runs on the next tap.
     */
    private Integer mEstado_mic = 0;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Absolute path of the last recording, built in grabar_audio. at_subir_audio reads it when the
     * task object is constructed, and escuchar_grabacion plays from it.
     */
    public String mFileName = "";
    /**
     * Request code for the microphone permission. Its value matches case 123 in
     * onRequestPermissionsResult, while the storage request uses the literal 456.
     */
    private Integer    permiso_record_audio = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_chat);


        // The four toolbar buttons come from ly_chat. Refresh reloads the conversation, while car
        // and map open another screen and then finish this one.
        final ImageView b_x_bar_back    = (ImageView) findViewById(R.id.b_x_bar_back);
        final ImageView b_x_bar_refresh = (ImageView) findViewById(R.id.b_x_bar_refresh);
        final ImageView b_x_bar_map     = (ImageView) findViewById(R.id.b_x_bar_map);
        final ImageView b_x_bar_car     = (ImageView) findViewById(R.id.b_x_bar_car);

        b_x_bar_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("Ac_chat", "b_x_bar_back click");
                finish();
            }
        });

        b_x_bar_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("Ac_chat", "b_x_bar_refresh click");
                new at_obtener_chat().execute();
            }
        });

        b_x_bar_car.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("Ac_chat", "b_x_bar_car click");

                // Scale-up transition options exist from API 16, so older devices get a plain
                // startActivity. The new screen grows from the tapped button's own bounds, from
                // (0,0) to its width and height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    Intent mIntent = new Intent(getApplicationContext(), Ac_estado.class);

                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
                            0, 0, v.getWidth(), v.getHeight());
                    startActivity(mIntent, options.toBundle());

                } else {
                    Intent mIntent = new Intent(getApplicationContext(), Ac_estado.class);
                    startActivity(mIntent);
                }

                // Finishing after starting Ac_estado keeps this chat screen from staying under it
                // on the back stack.
                finish();

            }
        });

        b_x_bar_map.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("Ac_chat", "b_x_bar_mapa click");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    Intent mIntent = new Intent(getApplicationContext(), Ac_mapa.class);

                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
                            0, 0, v.getWidth(), v.getHeight());
                    startActivity(mIntent, options.toBundle());

                } else {
                    Intent mIntent = new Intent(getApplicationContext(), Ac_mapa.class);
                    startActivity(mIntent);
                }

                // As with the car button, this screen finishes, so Back from Ac_mapa does not
                // return to the chat.
                finish();
            }
        });


        //Traigo el id del chofer del SharedPreferences
        SharedPreferences prefs = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        lc_id_chofer_app = prefs.getInt("id_chofer_app", 0);

        mImg_send_chat = (ImageView) findViewById(R.id.img_send_chat);
        mImg_mic_chat  = (ImageView) findViewById(R.id.img_mic_chat);

        mRecyclerView  = (RecyclerView) findViewById(R.id.rv_chat);

        //Obtengo los últimos chat
        new at_obtener_chat().execute();

        // On a fresh create the RecyclerView has no layout manager yet, so pos stays 0 and the
        // list scrolls to the top. The null check guards the cast.
        int pos = 0;
        if (mRecyclerView.getLayoutManager() != null) {
            pos = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // The layout manager is set after execute() but before at_obtener_chat's onPostExecute can
        // run, because that callback is posted to the main thread, which stays busy until onCreate
        // returns.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(pos);


        mImg_mic_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(Ac_global.mLog,"img_mic_chat click");

                int lc_permiso = 0;
                // v is the mic ImageView itself, and View.findViewById returns the view when its
                // own id matches, so iv is the clicked button.
                ImageView iv =   (ImageView) v.findViewById(R.id.img_mic_chat);


                // Runtime permissions apply above API 22. A missing permission is requested and
                // the click ends, so the user must tap again once it is granted. Audio is checked
                // before storage, so a first tap with neither granted asks only for audio, and a
                // second tap asks for storage.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    lc_permiso = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

                    if ( lc_permiso != PackageManager.PERMISSION_GRANTED ) {
                        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, permiso_record_audio);
                        return;
                    }

                    lc_permiso = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if ( lc_permiso != PackageManager.PERMISSION_GRANTED ) {
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 456);
                        return;
                    }


                }


                //Alterna entre iniciar y detener la grabación
                if(mEstado_mic.equals(0)) {
                    // The state flips before grabar_audio runs. If start() then fails and the
                    // error toast shows, the next tap still goes to detener_grabacion, whose
                    // stop() failure path releases the recorder.
                    mEstado_mic = 1;
                    iv.setImageResource(R.drawable.ic_mic_red_24dp);
                    grabar_audio("audio_file");
                    Toast.makeText(Ac_chat.this, "Grabando!", Toast.LENGTH_LONG).show();
                }
                else {
                    mEstado_mic = 0;
                    iv.setImageResource(R.drawable.ic_mic_black_24dp);
                    detener_grabacion();
                    Toast.makeText(Ac_chat.this, "Grabación finalizada!", Toast.LENGTH_LONG).show();
                }
            }
        });

        mImg_send_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is looked up again on every click rather than kept, so this always
                // reads the text currently on screen.
                EditText et_input_chat = (EditText) findViewById(R.id.et_input_chat);
                String   mTexto        = et_input_chat.getText().toString().trim();

                // Text is trimmed first, so input of only spaces counts as empty and nothing is
                // sent.
                if(!mTexto.equals("")) {

                    //Lo subo
                    new at_subir_texto().execute(lc_id_chofer_app.toString(), mTexto);
                    // The field is cleared right after the task starts and before the server
                    // answers, so a failed send does not put the text back.
                    et_input_chat.setText("");

                    //Escondo el send y muestro el mic
                    mImg_mic_chat.setVisibility(View.VISIBLE);
                    mImg_send_chat.setVisibility(View.GONE);
                }
                else {
                    Log.d(Ac_global.mLog,"mImg_send_chat click el texto está vacío");
                }
            }
        });

        //Verifico si se cambia el texto del input
        EditText et_input_chat = (EditText) findViewById(R.id.et_input_chat);
        // Swaps the two buttons by content: trimmed-empty text shows the mic, and anything else
        // shows send. For example, typing "  " keeps the mic, while "ok" brings up send.
        et_input_chat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {

                Log.d(Ac_global.mLog,"afterTextChanged "+s);


               if( s.toString().trim().equals("") ) {
                   mImg_mic_chat.setVisibility(View.VISIBLE);
                   mImg_send_chat.setVisibility(View.GONE);
               }
               else {
                   mImg_mic_chat.setVisibility(View.GONE);
                   mImg_send_chat.setVisibility(View.VISIBLE);
               }
            }
        });
    }

    @Override
    public void onResume() {
        // Publishes the foreground state both in the static Ac_global fields and in preferences,
        // and zeroes chats_pendientes because the chat is now on screen. commit() writes
        // synchronously, so the new values are stored once it returns.
        super.onResume();
        Log.e(Ac_global.mLog, "Ac_chat onResume");
        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual   = "Ac_chat";

        //Pongo en el SharedPreferences que la app está en primer plano
        SharedPreferences.Editor x_e = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
        x_e.putString("estado_de_la_app", "foreground");
        x_e.putString("ventana_actual", "Ac_chat");
        x_e.putInt("chats_pendientes", 0);
        x_e.commit();

        // After the bar refresh the receiver is registered. It stays registered only until
        // onPause, so a 1003 chat broadcast sent while paused is not appended by this screen.
        refresh_x_bar();

        //Listener
        LocalBroadcastManager.getInstance(this).registerReceiver(br_fr_chat,
                new IntentFilter("ar.com.welvebex.msg"));
    }

    @Override
    public void onPause() {
        // Mirrors onResume by setting "background" and "ninguna" in both places, but leaves
        // chats_pendientes as it is. Unregistering here balances the registration made in each
        // onResume.
        super.onPause();
        Log.e(Ac_global.mLog, "Ac_chat onPause");
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual   = "ninguna";

        //Pongo en el SharedPreferences que la app pasó a segundo plano
        SharedPreferences.Editor x_e = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
        x_e.putString("estado_de_la_app", "background");
        x_e.putString("ventana_actual", "ninguna");
        x_e.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_fr_chat);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so it does not stay attached to a window that is going
        // away.
        dismissProgressDialog();
        // A recording still going when the screen closes gives the microphone back.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        Log.e(Ac_global.mLog, "Fr_chat onDestroy");
    }


    /**
     * Cierra el progress dialog si se está mostrando
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        Log.e(Ac_global.mLog, "onRequestPermissionsResult requestCode = "+requestCode);

        // Both request codes only log the outcome. A grant does not start recording, so the user
        // taps the mic again, and the click handler then checks the next permission.
        switch (requestCode){

            case 123:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(Ac_global.mLog, "onRequestPermissionsResult permitido");
                }
                else {
                    Log.e(Ac_global.mLog, "onRequestPermissionsResult denegado");
                }
            break;

            case 456:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(Ac_global.mLog, "onRequestPermissionsResult permitido");
                }
                else {
                    Log.e(Ac_global.mLog, "onRequestPermissionsResult denegado");
                }
                break;

        }
    }


    /**
     * Builds a new MediaRecorder in the order its state machine requires: source, format, encoder,
     * output file, then prepare() and start(). A prepare() failure is only logged, and the code
     * still goes on to start(), whose IllegalStateException is what sets mError and shows the
     * toast.
     */
    public void grabar_audio(String mNombre){

        boolean    mError     = false;

        mRecorder = new MediaRecorder();

        ContentValues valores = new ContentValues(3);
        valores.put(MediaStore.MediaColumns.TITLE,mNombre);

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // The file is written under the external storage root, which is why the click handler asks
        // for WRITE_EXTERNAL_STORAGE before recording.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name is mNombre plus ".mp3". For example, "audio_file" gives <root>/audio_file.mp3,
        // and each recording overwrites the same path.
        mFileName += "/"+mNombre+".mp3";
        mRecorder.setOutputFile(mFileName);

        try {
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e(Ac_global.mLog, "mRecorder.prepare() - Exception " + e);
            e.printStackTrace();
        }

        pDialog = new ProgressDialog(Ac_chat.this);
        pDialog.setMessage("Grabando audio");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);


        try {
            mRecorder.start();
        }
        catch (IllegalStateException e) {
            mError = true;
            Log.e(Ac_global.mLog, "mRecorder.start() - IllegalStateException " + e);
            Log.e(Ac_global.mLog, "mRecorder.start() - mFileName " + mFileName);
        }

        if(mError){
            Toast.makeText(Ac_chat.this, "Se produjo un error al intentar grabar el audio.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends a recording and starts the upload only when stop() succeeded. at_subir_audio is
     * constructed after the recorder has been released, so the File and size it reads come from a
     * finished file.
     */
    public void detener_grabacion(){

        boolean    mError     = false;

        //Cierro el cuadro de dialogo si se puede
        if (pDialog != null)
            pDialog.dismiss();

        // A null recorder means there is nothing to stop, so only a log line results and no upload
        // starts.
        if(mRecorder !=  null) {

            // stop() finalizes the MPEG-4 file. mRecorder is released and nulled whether or not
            // stop() succeeds.
            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            catch (Exception e) {
                Log.e(Ac_global.mLog, "mRecorder.stop() - Exception " + e);
                mError = true;
                mRecorder.release();
                mRecorder = null;
            }

            // A failed stop leaves a file that may be incomplete, so it is not uploaded and the
            // user sees the stop error toast instead.
            if(!mError)
            {
                //OK, subo
                new at_subir_audio().execute(lc_id_chofer_app.toString());
            }
            else
                Toast.makeText(Ac_chat.this, "Se produjo un error al detener el audio.", Toast.LENGTH_LONG).show();

        }
        else
            Log.e(Ac_global.mLog, "detener_grabacion mRecorder es null ");
    }

    /**
     * Plays the last recording from mFileName with a new MediaPlayer on each call. setDataSource,
     * prepare and start must run in that order, and any failure is only printed.
     */
    public void escuchar_grabacion(){


        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Uploads the recorded file as a voice chat. Its field initializers run when the task object
     * is constructed on the main thread, so lc_audio_file and lc_size reflect mFileName at that
     * moment. mError and lc_resp are written by the response handler inside doInBackground and
     * read in onPostExecute.
     */
    public class at_subir_audio extends AsyncTask<String, Void, JSONObject> {

        Integer     mError     = 0;
        JSONObject  lc_resp;
        File        lc_audio_file = new File(mFileName);
        /**
         * Taken once at construction and used only in the log line.
         */
        Long        lc_size = lc_audio_file.length();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.e(Ac_global.mLog, "at_subir_audio onPreExecute, size = "+lc_size);

            pDialog = new ProgressDialog(Ac_chat.this);
            pDialog.setMessage("Enviando chat de voz...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it while the upload runs. Only
            // onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            String   lc_id_chofer_app     = args[0];

            // SyncHttpClient runs the request on the calling worker thread and calls the handler
            // before post() returns, which is why lc_resp can be returned right after the call.
            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();

            // These fields match at_subir_texto's, except that id_tipo_chat is 2 here and 1 there,
            // and a file is attached in place of texto_chat.
            params.put("accion", 3);
            params.put("desde_donde","4");
            params.put("id_tipo_chat",2);
            params.put("id_chofer_app",lc_id_chofer_app);
            params.put("id_contacto_destino_chat",-1);
            params.put("id_chat_c",0);

            try{
                // If the file is missing, the request is still posted without voice_file, and the
                // server's reply decides the outcome.
                params.put("voice_file", lc_audio_file);
            }
            catch (FileNotFoundException e){
                Log.e(Ac_global.mLog, "at_subir_audio No se encuentra el archivo");
            }

            client.post(BuildConfig.url_sct_chats, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.e(Ac_global.mLog, "at_subir_audio onSuccess = "+response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_subir_audio onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_subir_audio onFailure");
                }
            });

            // lc_resp stays null when only a failure callback ran, and mError then carries the
            // failure.
            return lc_resp;
    }

    @Override
    protected void onPostExecute(JSONObject resp) {

        if (pDialog != null)
            pDialog.dismiss();

        Log.d(Ac_global.mLog, "at_subir_audio onPostExecute mError = "+mError);

        // A transport failure only shows a toast. Otherwise n_error, read as a string and parsed,
        // must be 0 or less for reg_chat to be appended. A missing n_error, msg or reg_chat key
        // raises JSONException and shows the format toast.
        if(mError> 0){
            Toast.makeText(Ac_chat.this, "Se produjo un error al subir el audio.", Toast.LENGTH_LONG).show();
        }
        else {
            Log.d(Ac_global.mLog, "at_subir_audio onPostExecute = " + resp);

            if (resp != null) {

                try {
                    Integer n_error = Integer.parseInt(resp.getString("n_error"));
                    String msg      = resp.getString("msg");

                    if(n_error > 0)
                    {
                        Toast.makeText(Ac_chat.this,"at_subir_audio Error: "+n_error+" "+msg,Toast.LENGTH_LONG).show();
                    }
                    else {

                        String          reg_chat    = resp.getString("reg_chat");

                        // false: a row returned for the user's own upload is appended without the
                        // notification sound.
                        actualizar_reg_chat(reg_chat,false);

                    }
                }
                catch (JSONException e) {
                    Toast.makeText(Ac_chat.this, "Error al subir el audio, la respuesta del servidor no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        }


    }

    }

    /**
     * Posts one text message. args are the driver id as a string and the trimmed text, and on
     * success the server's reg_chat row is shown.
     */
    public class at_subir_texto extends AsyncTask<String, Void, JSONObject> {

        Integer     mError     = 0;
        JSONObject  lc_resp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.e(Ac_global.mLog, "at_subir_texto onPreExecute");

            pDialog = new ProgressDialog(Ac_chat.this);
            pDialog.setMessage("Enviando mensaje...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            String   lc_id_chofer_app     = args[0];
            String   lc_texto             = args[1];

            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();

            // Same fields as the audio upload, with id_tipo_chat 1 and the message in texto_chat.
            params.put("accion", 3);
            params.put("desde_donde","4");
            params.put("id_tipo_chat",1);
            params.put("id_chofer_app",lc_id_chofer_app);
            params.put("id_contacto_destino_chat",-1);
            params.put("id_chat_c",0);
            params.put("texto_chat",lc_texto);

            // As with the audio upload, the blocking client has run one of these callbacks before
            // post() returns.
            client.post(BuildConfig.url_sct_chats, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.e(Ac_global.mLog, "at_subir_texto onSuccess = "+response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_subir_texto onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_subir_texto onFailure");
                }
            });

            return lc_resp;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {

            if (pDialog != null)
                pDialog.dismiss();

            Log.d(Ac_global.mLog, "at_subir_texto onPostExecute mError = "+mError);

            if(mError> 0){
                Toast.makeText(Ac_chat.this, "Se produjo un error al enviar el mensaje.", Toast.LENGTH_LONG).show();
            }
            else {
                Log.d(Ac_global.mLog, "at_subir_texto onPostExecute = " + resp);
                if (resp != null) {

                    try {
                        Integer n_error = Integer.parseInt(resp.getString("n_error"));
                        String msg = resp.getString("msg");

                        if (n_error > 0) {
                            Toast.makeText(Ac_chat.this, "at_subir_texto Error: " + n_error + " " + msg, Toast.LENGTH_LONG).show();
                        } else {

                            String reg_chat = resp.getString("reg_chat");

                            // With no adapter yet, for example after a first load that returned no
                            // rows, the whole conversation is fetched again instead of appending
                            // the row. Once mAdapter exists, the returned reg_chat is appended
                            // directly.
                            if (mAdapter == null){

                                //Obtengo los últimos chat
                                new at_obtener_chat().execute();
                            }
                             else{
                                 actualizar_reg_chat(reg_chat,false);
                             }

                        }
                    }
                    catch (JSONException e) {
                        Toast.makeText(Ac_chat.this, "Error al enviar el mensaje, la respuesta del servidor no tiene un formato válido.", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            }

        }
    }

    /**
     * Appends one chat row (a JSON string) to the list and scrolls to it. It also zeroes the
     * pending count and sends accion 6 on "ar.com.welvebex.gps" to notify the main screen. The
     * sound plays only when activar_sonido is true.
     */
    private void actualizar_reg_chat(String reg_chat,Boolean activar_sonido){

        //Reinicio la cantidad de chats pendientes
        SharedPreferences.Editor x_e_1 = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
        x_e_1.putInt("chats_pendientes", 0);
        x_e_1.commit();

        //Broadcast a la ventana principal
        Intent intent = new Intent();
        intent.setAction("ar.com.welvebex.gps");
        intent.putExtra("accion", 6);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


        // The row is added before the notice, so notifyItemInserted(size - 1) names the new row.
        // For example, a list of 5 becomes 6 and position 5 is announced.
        mDataset.add(reg_chat);

        // When there is no adapter yet, it is built on mDataset, which already holds the row, so
        // no insert notice is needed.
        if (mAdapter == null) {
            mAdapter = new Ad_chat(mDataset);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyItemInserted(mDataset.size() - 1);
        }

        //Muevo el recyclerView para que muestre el último subido
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount()-1);

        if(activar_sonido) {
            //Activo el sonido del chat
            try {
                // Any exception from creating or starting the player is logged, and the chat row
                // stays appended either way.
                MediaPlayer lc_sonido = MediaPlayer.create(Ac_chat.this, R.raw.sonido_chat);
                lc_sonido.setOnCompletionListener(Ac_global.liberar_sonido);
                lc_sonido.start();
            } catch (Exception e) {
                Log.e(Ac_global.mLog, "error al reproducir el sonido del chat.");
            }
        }
    }


    /**
     * Reloads the full conversation for lc_id_chofer_app, read from the activity field at request
     * time rather than from args, and replaces mDataset's contents with the returned registros.
     */
    public class at_obtener_chat extends AsyncTask<String, Void, JSONObject> {

        Integer     mError     = 0;
        JSONObject  lc_resp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Ac_chat.this);
            pDialog.setMessage("Obteniendo conversaciones...");
            pDialog.setIndeterminate(false);
            // Cancelable, unlike the send dialogs. Cancelling only closes the dialog: the request
            // still runs, and onPostExecute still fills the list.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();

            // accion is passed as the string "100" here while the send tasks pass integers.
            // RequestParams sends both as form text.
            params.put("accion", "100");
            params.put("desde_donde", "4");
            params.put("id_chofer_app", lc_id_chofer_app);

            client.post(BuildConfig.url_sct_chats, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.e(Ac_global.mLog, "at_obtener_chat onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_obtener_chat onFailure");
                }

                // No response at all, or an HTTP error with a JSON body, comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_obtener_chat onFailure");
                }
            });

            return lc_resp;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // The dialog is closed before any branch, so it goes away on success, on server error
            // and on a malformed reply alike.
            if (pDialog != null)
                pDialog.dismiss();

            Log.d(Ac_global.mLog, "at_obtener_chat onPostExecute " + response);

            if(mError> 0)
                Toast.makeText(Ac_chat.this, "Se produjo un error al obtener los chats.", Toast.LENGTH_LONG).show();
            else {

                // chats_pendientes is zeroed as soon as a body arrives, before n_error is checked,
                // so even a server-reported error clears the pending count.
                if (response != null) {

                    //Reinicio la cantidad de chats pendientes
                    SharedPreferences.Editor x_e_1 = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit();
                    x_e_1.putInt("chats_pendientes", 0);
                    x_e_1.commit();

                    try {
                        Integer n_error = Integer.parseInt(response.getString("n_error"));
                        String msg = response.getString("msg");

                        // Any n_error other than 0, including negative values, counts as an error
                        // here, whereas the send tasks treat only values above 0 as errors.
                        if (!n_error.equals(0)) {
                            Toast.makeText(Ac_chat.this, "Se produjo un error al obtener los chats: " + n_error + " " + msg, Toast.LENGTH_LONG).show();
                        } else {


                            //Broadcast a la ventana principal
                            Intent intent = new Intent();
                            intent.setAction("ar.com.welvebex.gps");
                            intent.putExtra("accion", 6);
                            LocalBroadcastManager.getInstance(Ac_chat.this).sendBroadcast(intent);


                            //Limpio el dataset
                            mDataset.clear();

                            //Almaceno el total de registros
                            mTotal_registros = response.getInt("total_registros");

                            // The old rows are already cleared at this point, so a total of 0
                            // leaves an empty list. A positive total copies each registros object
                            // as its JSON string; for example, 3 objects give 3 strings at
                            // positions 0 to 2. The loop follows the array length, not
                            // total_registros.
                            if (mTotal_registros > 0) {

                                //extraemos el detalle del JSON
                                JSONArray array = response.getJSONArray("registros");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject listaObj = array.getJSONObject(i);
                                    mDataset.add(listaObj.toString());
                                }

                            }


                        }
                    }
                    catch (JSONException e) {
                        // If total_registros is missing, the exception comes after
                        // mDataset.clear(), so an existing adapter is then refreshed with an empty
                        // list.
                        Log.d(Ac_global.mLog, "at_obtener_chat - La respuesta no es json. " + response);
                        Toast.makeText(Ac_chat.this, "Se produjo un error al obtener los chats, la respuesta no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    }

                    // This runs even after a JSONException or a server error. The adapter is
                    // created only while the last stored total is positive, and refreshed once it
                    // exists.
                    if (mTotal_registros > 0 || mAdapter != null) {

                        // Only the first creation scrolls to the last row. Later reloads call
                        // notifyDataSetChanged and do not scroll here.
                        if (mAdapter == null) {
                            mAdapter = new Ad_chat(mDataset);
                            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                            mRecyclerView.setAdapter(mAdapter);
                            mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles "ar.com.welvebex.msg" broadcasts: 1001 (trip offer) and 1002 (status update)
     * refresh the bar, and 1003 appends an incoming chat with sound. Other accion values are
     * ignored.
     */
    private BroadcastReceiver br_fr_chat = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle.isEmpty()) {
                Log.e(Ac_global.mLog, "br_fr_chat extras esta vacio");
                return;
            }

            // A missing accion reads as 0, which matches no case, so the broadcast is ignored.
            Integer accion = bundle.getInt("accion", 0);

            Log.d(Ac_global.mLog, "br_fr_chat onReceive accion = " + accion);

            switch (accion) {

                case 1001:


                    Toast.makeText(Ac_chat.this, "Propuesta de viaje", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_fr_chat - Propuesta de viaje");
                    refresh_x_bar();

                    break;

                case 1002:

                    Toast.makeText(Ac_chat.this, "Actualización de estado", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_fr_chat - Actualización de estado");
                    refresh_x_bar();

                    break;

                case 1003:
                    Toast.makeText(Ac_chat.this,"Chat recibido!",Toast.LENGTH_SHORT).show();

                    // A broadcast that lacks reg_chat still appends a row, holding the default
                    // string "nada".
                    String reg_chat      = bundle.getString("reg_chat","nada");

                    Log.e(Ac_global.mLog, "br_fr_chat - Chat recibido = "+reg_chat);

                    // true: incoming chats play the chat sound, unlike rows returned for the
                    // user's own sends.
                    actualizar_reg_chat(reg_chat,true);
                    break;

            }

        }
    };


}
