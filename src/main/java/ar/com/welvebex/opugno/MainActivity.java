/*
 * Runs the main screen of the app: it shows either a login form or the option panel, depending on
 * the is_logged flag kept in the opugno.txt shared preferences, and keeps that panel in step with
 * values other components write to the same preferences. Signing in goes through at_set_login,
 * which stores the server reply and then calls save_app_data and actualizar_estado_main. Fused
 * location updates are started or stopped from the stored chofer state and delivered to
 * MyLocationHandler through a PendingIntent, and local broadcasts can also toggle them. Every
 * network task posts with a blocking client inside doInBackground and handles the JSON reply on
 * the UI thread.
 */
package ar.com.welvebex.opugno;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Progress dialog shared by the tasks. at_set_login and at_fcm_register_hermes create it, and
     * every task's onPostExecute dismisses whatever instance is stored here, if there is one.
     */
    private ProgressDialog pDialog;
    private String mUser;
    private String mPwd;
    /**
     * Holds the Firebase messaging token. The string "nada" means no token has been stored yet.
     * After a Firebase lookup the field can also be null, and the login request then sends that
     * value.
     */
    private String lc_fcm_token;
    /**
     * Id returned by the server as id_operador on login. A value of 0 means no id is known, and
     * both FCM registration paths skip the server call in that case. Because the field is boxed,
     * the code compares it with equals(0) rather than ==.
     */
    private Integer lc_id_chofer_app;
    private String lc_mos_chofer_app;
    /**
     * Gates the navigation menu and the hourly GPS, config and app_id checks in onResume. It is
     * loaded from preferences in onCreate and set to true on a successful login.
     */
    private Boolean mIs_logged = false;
    /**
     * Mirrors the two login checkboxes. When either one is set, onCreate pre-fills the form, and
     * at_set_login then keeps the password in preferences instead of removing it.
     */
    private Boolean mRemember_login_data;
    private Boolean mAuto_login;
    private LinearLayout mLy_main_login;
    private RelativeLayout mLy_main_options;
    private NavigationView m_nav_view;
    private DrawerLayout m_left_pane;
    private Button mB_login_ok;
    private LinearLayout mLy_main_estado_actual;
    private LinearLayout mLy_main_chat;
    private LinearLayout mLy_main_mapa;
    private LinearLayout mLy_main_mis_viajes;
    /**
     * Broadcast PendingIntents for the repeating reminder alarms, built in onCreate. Both use
     * request code 0, but they target different receiver classes, so they are separate
     * PendingIntents. Start and cancel must use the same instance so AlarmManager matches them.
     */
    private PendingIntent pi_recordatorio_viaje;
    private PendingIntent pi_recordatorio_chat;
    /**
     * True only when the activity starts without saved state. The first onResume then starts
     * IS_actualizar_estado once and clears the flag, so a recreation after rotation does not start
     * the service again.
     */
    private boolean mRecienIngresa = false;

    //  Location
    PendingIntent pi_loc;
    GoogleApiClient  mGoogleApiClient;
    Location mCurrentLocation;
    String mLastUpdateTime;
    LocationRequest mLocationRequest;
    FusedLocationProviderApi mFusedLocationProviderClient;
    Boolean mLocationPermissionGranted = false;
    /**
     * Request code for the location permission prompt. onRequestPermissionsResult switches on it
     * to recognise the answer.
     */
    private static final int REQUEST_CODE_LOCATION = 2;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Later steps run in a fixed order. First the stored session and login options are read.
        // Then the login or options layout is chosen, an auto-login may fire, and the FCM token is
        // fetched if none is stored. Next the click handlers are wired, and last the location
        // client is built and the GPS broadcast receiver is registered.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e(Ac_global.mLog, "*** MainActivity onCreate, savedinstance = " + savedInstanceState);

        // A null bundle means a fresh start rather than a recreation; see mRecienIngresa.
        if (savedInstanceState == null) {
            mRecienIngresa = true;
        }

        // Flags 0 here means getBroadcast returns the existing PendingIntent when a matching one
        // is already live, so repeated onCreate calls still cancel the same alarm.
        pi_recordatorio_viaje = PendingIntent.getBroadcast(this, 0, new Intent(this, Br_recordatorio_viaje.class), 0);
        pi_recordatorio_chat = PendingIntent.getBroadcast(this, 0, new Intent(this, Br_recordatorio_chat.class), 0);

        // Defaults decide the first-run path. With is_logged false the login form is shown, "nada"
        // marks user, password and token as missing, and id 0 blocks FCM registration.
        SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        mIs_logged = mis_preferencias.getBoolean("is_logged",false);
        lc_fcm_token = mis_preferencias.getString("fcm_token", "nada");
        lc_id_chofer_app = mis_preferencias.getInt("id_chofer_app",0);
        lc_mos_chofer_app = mis_preferencias.getString("mos_chofer_app","");
        mUser = mis_preferencias.getString("user","nada");
        mPwd = mis_preferencias.getString("pwd","nada");
        mRemember_login_data = mis_preferencias.getBoolean("remember_login_data",false);
        mAuto_login = mis_preferencias.getBoolean("auto_login",false);

        // Info de esta app
        try {
            // The version code read here is sent with every login request as app_version_code.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Ac_global.g_app_version_name = pInfo.versionName;
            Ac_global.g_app_version_code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mLy_main_options = (RelativeLayout) findViewById(R.id.ly_main_options);
        mLy_main_login = (LinearLayout) findViewById(R.id.ly_main_login);
        m_nav_view = (NavigationView) findViewById(R.id.navview);

        mB_login_ok = (Button) findViewById(R.id.b_login_ok);
        // A tap, or performClick during auto-login, reads both fields and starts at_set_login with
        // the token as it stands at that moment.
        mB_login_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "lc_b_login_ok click");

                EditText lc_txt_user = (EditText) findViewById(R.id.txt_user);
                String lc_rec_user = lc_txt_user.getText().toString();
                EditText lc_txt_pwd = (EditText) findViewById(R.id.txt_pwd);
                String lc_rec_pwd = lc_txt_pwd.getText().toString();
                new at_set_login().execute(lc_rec_user,lc_rec_pwd, lc_fcm_token);
            }
        });

        RelativeLayout lc_ly_header_right = (RelativeLayout) findViewById(R.id.ly_main_header_right);
        // With a stored session the login form is hidden without contacting the server, and the
        // display name saved at the last login fills the header.
        if (mIs_logged) {
            mLy_main_login.setVisibility(View.GONE);
            mLy_main_options.setVisibility(View.VISIBLE);
            TextView lc_mos_chofer = (TextView) findViewById(R.id.txt_main_mos_chofer);
            if (lc_mos_chofer != null) {
                lc_mos_chofer.setText(lc_mos_chofer_app);
            }
            if (lc_ly_header_right != null) {
                lc_ly_header_right.setVisibility(View.VISIBLE);
            }

            // The name view is looked up in the activity tree first. Then it is looked up again in
            // the NavigationView's first header view, which is where a header layout's views live.
            TextView lc_nav_user = (TextView) findViewById(R.id.nav_header_user_name);
            if (lc_nav_user != null) {
                lc_nav_user.setText(lc_mos_chofer_app);
            } else {
                Log.e(Ac_global.mLog,"nav_header_user_name = null");
            }
            TextView lc_nav_user_2 = (TextView) m_nav_view.getHeaderView(0).findViewById(R.id.nav_header_user_name);
            if (lc_nav_user_2 != null) {
                lc_nav_user_2.setText(lc_mos_chofer_app);
            } else {
                Log.e(Ac_global.mLog,"lc_nav_user_2 = null");
            }
        } else {
            mLy_main_login.setVisibility(View.VISIBLE);
            mLy_main_options.setVisibility(View.GONE);
            // Pre-fills the form whenever either option was saved. The checkboxes are restored as
            // well, so the next login stores the same choices.
            if (mRemember_login_data || mAuto_login) {
                ((EditText) findViewById(R.id.txt_user)).setText(mUser);
                ((EditText) findViewById(R.id.txt_pwd)).setText(mPwd);
                ((CheckBox) findViewById(R.id.chk_remember_login_data)).setChecked(mRemember_login_data);
                ((CheckBox) findViewById(R.id.chk_auto_login)).setChecked(mAuto_login);
            }
            // Auto-login runs the login click handler right away during onCreate. It sends the
            // token loaded from preferences, before the FCM block below may replace "nada" with a
            // fresh token.
            if (mAuto_login) {
                mB_login_ok.performClick();
            }
        }

        // Chequear si está instalado el Google Play Service
        if (!isGooglePlayInstalled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Google Play")
                    .setTitle("Google Play no está instalado. Deberías actualizar la versión de Android.")
                    .setCancelable(false)
                    .setNeutralButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Log.d(Ac_global.mLog, "google play instalado");
        }

        // Obtener el token FCM
        if (lc_fcm_token.equals("nada")) {
            Log.d(Ac_global.mLog, "fcm_token almacenado en sharedprefs esta vacio");
            lc_fcm_token = FirebaseInstanceId.getInstance().getToken();
            if (lc_fcm_token == null) {
                Log.d(Ac_global.mLog, "fcm_token obtenido de FireBase es null");
            } else {
                Log.d(Ac_global.mLog, "fcm_token obtenido de FireBase es " + lc_fcm_token);
                // Guardo el fcm en las preferencias
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                spe.putString("fcm_token", lc_fcm_token);
                spe.commit();
                // Registro el token de FCM obtenido en el servidor.
                if (!lc_id_chofer_app.equals(0)) {
                    new at_fcm_register_hermes().execute();
                } else {
                    Log.d(Ac_global.mLog, "fcm_token obtenido ok pero lc_id_chofer_app es cero.");
                }
            }
        }

        // Menú izquierdo
        m_left_pane = (DrawerLayout) findViewById(R.id.drawer);
        m_nav_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer closes before the choice is checked, so it also closes when a blocked
                // item is tapped.
                m_left_pane.closeDrawers();
                Integer mId = item.getItemId();
                // Si no está logueado, solo se permite la opción salir
                if (!mIs_logged && (mId != R.id.i_salir)) {
                    return false;
                }

                // Each known item either opens its activity or asks for confirmation. The default
                // branch returns true after a toast, so unknown items still count as handled.
                switch (item.getItemId()) {
                    case R.id.i_inicio:
                        Intent lc_ac_estado = new Intent(getApplicationContext(),Ac_estado.class);
                        startActivity(lc_ac_estado);
                        return true;
                    case R.id.i_chat:
                        Intent lc_ac_chat = new Intent(getApplicationContext(),Ac_chat.class);
                        startActivity(lc_ac_chat);
                        return true;
                    case R.id.i_settings:
                        Intent lc_ac_settings = new Intent(getApplicationContext(),Ac_settings.class);
                        startActivity(lc_ac_settings);
                        return true;
                    case R.id.i_mis_viajes:
                        Intent lc_ac_mis_viajes = new Intent(getApplicationContext(),Ac_mis_viajes.class);
                        startActivity(lc_ac_mis_viajes);
                        return true;
                    case R.id.i_cerrar_sesion:
                        confirmar_cerrar_sesion();
                        return true;
                    case R.id.i_salir:
                        confirmar_salir();
                        return true;
                    case R.id.i_mapa:
                        Intent lc_ac_mapa = new Intent(getApplicationContext(),Ac_mapa.class);
                        startActivity(lc_ac_mapa);
                        return true;
                    default:
                        Toast.makeText(getApplicationContext(), "No se entiende la opcion seleccionada", Toast.LENGTH_SHORT).show();
                        return true;
                }
            }
        });

        ImageView lc_b_exit = (ImageView) findViewById(R.id.b_main_exit);
        if (lc_b_exit != null) {
            lc_b_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmar_salir();
                }
            });
        }

        ImageView lc_buser = (ImageView) findViewById(R.id.img_main_logo);
        if (lc_buser != null) {
            lc_buser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_left_pane.openDrawer(GravityCompat.START);
                }
            });
        }

        // MainActivity Estado
        mLy_main_estado_actual = (LinearLayout) findViewById(R.id.ly_main_estado_actual);
        // The status card opens Ac_estado. On API 16 and above the new screen scales up from the
        // tapped view's bounds: offset 0,0 and the view's own width and height.
        mLy_main_estado_actual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "mLy_main_estado_actual click");
                Intent lc_ac_estado = new Intent(getApplicationContext(),Ac_estado.class);

                // Animación desde la vista que da origen
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    int left = 0;
                    int top = 0;
                    int width = v.getWidth();
                    int height = v.getHeight();
                    ActivityOptions opciones = ActivityOptions.makeScaleUpAnimation(v,left,top,width,height);
                    startActivity(lc_ac_estado,opciones.toBundle());
                } else {
                    startActivity(lc_ac_estado);
                }
            }
        });

        // MainActivity Chat
        mLy_main_chat = (LinearLayout) findViewById(R.id.ly_main_chat);
        // The chat card uses a clip-reveal animation on API 23 and above, falls back to scale-up
        // on API 16 to 22, and uses a plain start below that.
        mLy_main_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "mLy_main_chat click");
                Intent lc_ac_chat = new Intent(getApplicationContext(),Ac_chat.class);

                // Animación desde la vista que da origen
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int left = 0;
                    int top = 0;
                    int width = v.getWidth();
                    int height = v.getHeight();
                    ActivityOptions opciones = ActivityOptions.makeClipRevealAnimation(v,left,top,width,height);
                    startActivity(lc_ac_chat,opciones.toBundle());
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    int left = 0;
                    int top = 0;
                    int width = v.getWidth();
                    int height = v.getHeight();
                    ActivityOptions opciones = ActivityOptions.makeScaleUpAnimation(v,left,top,width,height);
                    startActivity(lc_ac_chat,opciones.toBundle());
                }
                else {
                    startActivity(lc_ac_chat);
                }
            }
        });

        // MainActivity Mapa
        mLy_main_mapa = (LinearLayout) findViewById(R.id.ly_main_mapa);
        // The map and trips cards start their activities without a transition animation.
        mLy_main_mapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "mLy_main_mapa click");
                Intent lc_ac_mapa = new Intent(getApplicationContext(),Ac_mapa.class);
                startActivity(lc_ac_mapa);
            }
        });

        // MainActivity Mis viajes
        mLy_main_mis_viajes = (LinearLayout) findViewById(R.id.ly_main_mis_viajes);
        mLy_main_mis_viajes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "mLy_main_mis_viajes click");
                Intent lc_ac_mis_viajes = new Intent(getApplicationContext(),Ac_mis_viajes.class);
                startActivity(lc_ac_mis_viajes);
            }
        });

        /*
        * Location init
        * */
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        // Receptor de acciones de GPS, recordatorios y datos de la app.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_location, new IntentFilter("ar.com.welvebex.gps"));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(Ac_global.mLog, "MainActivity onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(Ac_global.mLog, "*** MainActivity onResume");
        // The foreground state is set both in memory and, further down, in preferences, so other
        // components can read it from either place.
        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual = "MainActivity";
        Ac_global.sharedpreferences_to_ac_global(getApplicationContext());

        // These checks run only with a session. A logged-out resume skips the GPS prompt, the
        // config fetch and the app_id generation.
        if (mIs_logged) {
            SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
            // Chequear cada una hora si el gps está encendido
            Long ms_ultima_pregunta_gps = mis_preferencias.getLong("ms_pregunta_gps", 0);
            Long ms_ahora = System.currentTimeMillis();
            if (ms_ahora > ms_ultima_pregunta_gps + 3600000) {
                // Guarda el valor en preferencias de que ya preguntó por el GPS
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                spe.putLong("ms_pregunta_gps", ms_ahora);
                spe.commit();
                check_gps_enabled();
            }
            // Si corresponde, actualizar info de la app desde el server.
            String mApp_cfg_pendiente = mis_preferencias.getString("app_cfg_pendiente", "si");
            if (mApp_cfg_pendiente.equals("si")) {
                new at_get_app_data().execute();
            }
            // Si app_id es -1, se genera app_id ahora.
            Long lc_app_id = mis_preferencias.getLong("app_id", -1);
            if (lc_app_id.equals(-1L)) {
                Long ms_app = System.currentTimeMillis();
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                spe.putLong("app_id", ms_app);
                spe.commit();
            }
        }
        SharedPreferences.Editor edit_sharedpreferences = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
        edit_sharedpreferences.putString("estado_de_la_app", "foreground");
        edit_sharedpreferences.putString("ventana_actual", "MainActivity");
        edit_sharedpreferences.commit();

        // This redraws the status panel and also starts or stops location updates for the stored
        // state.
        actualizar_estado_main();
        // Registered on resume and removed in onPause, so status broadcasts refresh the panel only
        // while this screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_MainActivity, new IntentFilter("ar.com.welvebex.msg"));

        // The update service is started only on the first resume after a fresh onCreate, and the
        // flag is then cleared.
        if (mRecienIngresa) {
            Intent lc_service = new Intent(getApplicationContext(), IS_actualizar_estado.class);
            getApplicationContext().startService(lc_service);
            mRecienIngresa = false;
        }
        Log.d(Ac_global.mLog, "g_id_estado_del_chofer = " + Ac_global.g_id_estado_del_chofer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(Ac_global.mLog, "MainActivity onPause");
        // The pause state is written the same way as the resume state, in memory and in
        // preferences, and the message receiver is dropped.
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";
        SharedPreferences.Editor edit_sharedpreferences = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
        edit_sharedpreferences.putString("estado_de_la_app", "background");
        edit_sharedpreferences.putString("ventana_actual", "ninguna");
        edit_sharedpreferences.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_MainActivity);
    }

    @Override
    protected void onDestroy() {
        // Removes the GPS receiver registered in onCreate and disconnects the location client. The
        // alarms and the PendingIntent location registration are not touched here.
        super.onDestroy();
        Ac_global.estado_de_la_app = "background";
        Log.d(Ac_global.mLog, "MainActivity: onDestroy()");
        //  Anulo el broadcast receiver para que no quede declarado.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_location);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. It opens the same exit confirmation as the exit
        // icon and the i_salir menu item.
        Log.d(Ac_global.mLog, "MainActivity onBackPressed");
        confirmar_salir();
    }

    // Metodo para chequear si puede conectarse a los servicios de Google Play
    private boolean isGooglePlayInstalled() {
        // Returns true only on SUCCESS. For a recoverable error it shows the library's error
        // dialog with request code 100. Otherwise it shows a toast and calls finish(). Both
        // failure paths return false, so onCreate carries on and also shows its own alert.
        int resultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resultado != ConnectionResult.SUCCESS){
            if(GooglePlayServicesUtil.isUserRecoverableError(resultado)){
                GooglePlayServicesUtil.getErrorDialog(resultado,this,100).show();
            }else {
                Toast.makeText(getApplicationContext(),
                        "Google Play Service no se encuentra instalado",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /*
    * Location methods
    * */

    private BroadcastReceiver br_location = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty extras bundle is only logged. Otherwise the int extra "accion" picks the
            // action, and an unlisted value or the -1 default does nothing.
            Bundle bundle = intent.getExtras();
            if (bundle.isEmpty()) {
                Log.d(Ac_global.mLog, "br_location extras esta vacio");
            } else {
                Integer lc_accion = bundle.getInt("accion", -1);
                Log.d(Ac_global.mLog, "br_location onReceive accion = " + lc_accion);
                switch (lc_accion) {
                    // Codes 0 and 10002 share the stop path, and 1 and 10001 share the start path.
                    // Starting goes through the permission check in start_location_updates_2.
                    case ( 0 ):
                    case ( 10002 ): { // 10002 Ac_settings detener GPS
                        Log.e(Ac_global.mLog, "br_location deteniendo GPS");
                        stop_location_updates_2();
                        break;
                    }
                    case ( 1 ):
                    case ( 10001 ): { // 10001 Ac_settings iniciar GPS
                        Log.e(Ac_global.mLog, "br_location iniciando GPS");
                        start_location_updates_2();
                        break;
                    }
                    // Codes 3 to 6 start or cancel the one-minute reminder alarms built in
                    // onCreate.
                    case ( 3 ): {
                        Log.e(Ac_global.mLog, "br_location iniciar recordatorio de viaje");
                        iniciar_recordatorio_viaje();
                        break;
                    }
                    case ( 4 ): {
                        Log.e(Ac_global.mLog, "br_location detener recordatorio de viaje");
                        detener_recordatorio_viaje();
                        break;
                    }
                    case ( 5 ): {
                        Log.e(Ac_global.mLog, "br_location iniciar recordatorio de chat");
                        iniciar_recordatorio_chat();
                        break;
                    }
                    case ( 6 ): {
                        Log.e(Ac_global.mLog, "br_location detener recordatorio de chat");
                        detener_recordatorio_chat();
                        break;
                    }
                    // Code 1005 fetches the app config again, whatever app_cfg_pendiente says.
                    // Code 1008 gathers device and app info and sends it to the server.
                    case ( 1005 ): {
                        Log.e(Ac_global.mLog, "br_location 1005");
                        new at_get_app_data().execute();
                        break;
                    }
                    case ( 1008 ): {
                        Log.e(Ac_global.mLog, "br_location 1008");
                        get_info_oppugno();
                        break;
                    }
                } //switch (lc_accion)
            }
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(Ac_global.mLog, "onConnected - isConnected: " + mGoogleApiClient.isConnected());
        // The client connects asynchronously: the last location and the location updates asked
        // for before this point wait for it.
        Location lc_loc;
        // The last known fix is copied into Ac_global.last_location only when it is not null, so
        // an earlier value stays in place when the provider has none.
        lc_loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lc_loc != null) {
            Ac_global.last_location = lc_loc;
            Log.d(Ac_global.mLog, "MainActivity getLastLocation ok.");
        } else {
            Log.d(Ac_global.mLog, "MainActivity getLastLocation es null.");
        }
        // The panel is redrawn here so that start_location_updates, which logs and gives up while
        // the client is not connected, runs again now that isConnected is true.
        actualizar_estado_main();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged. There is no reconnect here, and later location
        // calls simply find the client unconnected.
        Log.d(Ac_global.mLog, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(Ac_global.mLog, "Connection failed: " + connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(Ac_global.mLog, "Firing onLocationChanged");
        // Keeps the newest fix and its time of day, formatted with the default locale's time
        // format.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
    }

    /*
    * Verifica el permiso de ubicación; si está concedido inicia las actualizaciones, si no lo solicita.
    * */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void start_location_updates_2() {
        Log.d(Ac_global.mLog, "Verificando permisos para ACCESS_FINE_LOCATION");
        // With permission granted, updates start at once. Otherwise the system prompt is shown,
        // but only when no rationale is due. When a rationale is due, nothing happens and updates
        // stay off until another start call finds the permission granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(Ac_global.mLog, "Permiso para ACCESS_FINE_LOCATION ok");
            start_location_updates();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // No se muestra explicación ni se vuelve a solicitar
            } else {
                Log.d(Ac_global.mLog, "Solicitando permiso para ACCESS_FINE_LOCATION");
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_LOCATION);
            }
        }
    }

    /*
    * Resultado de la solicitud del permiso de ubicación
    * */
    @SuppressWarnings("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty or cancelled request gives an empty grantResults, so the length check sends it
        // to the denied branch. Only a grant starts the updates.
        switch (requestCode){
            case REQUEST_CODE_LOCATION:
                if (grantResults.length ==1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mLocationPermissionGranted =true;
                    start_location_updates();
                } else {
                    mLocationPermissionGranted =false;
                    Log.d(Ac_global.mLog,"Permission was denied or request was cancelled");
                }
        }
    }

    /*
    * Accion 1
    * */
    @SuppressWarnings("MissingPermission")
    public void start_location_updates() {
        // The connect() call only begins the connection. In the normal case a client that was not
        // connected is still not connected at the next check, so this request is skipped and the
        // retry comes from onConnected.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        if (mGoogleApiClient.isConnected()) {
            Log.d(Ac_global.mLog,"start_location_updates mGoogleApiClient conectedo ok.");
            // Uses high accuracy, the same configured interval as both the normal and fastest
            // rate, and a displacement of 0, so fixes are delivered even when the device does not
            // move.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(Ac_global.g_vop_65000_gps_interval)
                    .setInterval(Ac_global.g_vop_65000_gps_interval)
                    .setSmallestDisplacement(0);

            Intent lc_intent = new Intent(this, MyLocationHandler.class);
            // Registering with the same PendingIntent replaces the earlier request on it rather
            // than adding a second one. This lets save_app_data restart updates with a new
            // interval.
            pi_loc = PendingIntent.getService(this, 0, lc_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pi_loc);
        } else {
            Log.d(Ac_global.mLog,"start_location_updates mGoogleApiClient no está conectedo.");
        }
    }
    /*
    * Accion 0
    * */
    public void stop_location_updates_2() {
        // Entry point used by the broadcast receiver, by actualizar_estado_main and by
        // save_app_data.
        stopLocationUpdates();
    }

    /*
    * Accion 0
    * */
    @SuppressWarnings("MissingPermission")
    protected void stopLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        if (mGoogleApiClient.isConnected()) {
            // The PendingIntent is rebuilt with the same service class and request code so it
            // matches the registered one. It is cancelled after removal, so the next start creates
            // a fresh one.
            Intent lc_intent = new Intent(this, MyLocationHandler.class);
            pi_loc = PendingIntent.getService(this, 0, lc_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pi_loc);
            pi_loc.cancel();

            Log.d(Ac_global.mLog,"Location update stopped.");
        } else {
            Log.d(Ac_global.mLog,"stopLocationUpdates mGoogleApiClient no está conectedo.");
        }
    }

    /*
    * Chequear si aparece el fcm_token en sharedpreferences, si no, se lo solicita nuevamente a firebase
    * */
    public void check_fcm_token() {
        // Rereads the stored token instead of trusting the field. It asks Firebase only when the
        // stored value is "nada", and registers only when lc_id_chofer_app is non-zero. After
        // login that id has just been set, so a token fetched here can be registered at once.
        SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        lc_fcm_token = mis_preferencias.getString("fcm_token", "nada");
        if (lc_fcm_token.equals("nada")) {
            Log.d(Ac_global.mLog, "check_fcm_token fcm_token almacenado = nada");
            lc_fcm_token = FirebaseInstanceId.getInstance().getToken();
            if (lc_fcm_token == null) {
                Log.d(Ac_global.mLog, "check_fcm_token fcm_token obtenido de FireBase es null");
            } else {
                Log.d(Ac_global.mLog, "check_fcm_token fcm_token obtenido de FireBase es " + lc_fcm_token);
                // Guardo el fcm en las preferencias
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                spe.putString("fcm_token", lc_fcm_token);
                spe.commit();
                // Registro el token de FCM obtenido en el servidor.
                if (!lc_id_chofer_app.equals(0)) {
                    new at_fcm_register_hermes().execute();
                } else {
                    Log.d(Ac_global.mLog, "check_fcm_token fcm_token obtenido ok pero lc_id_chofer_app es cero.");
                }
            }
        }
    }

    /*
    * Si el gps no está disponible, se avisará mediante un alerta.
    * */
    public void check_gps_enabled() {
        // Only the GPS provider is checked, so network location being on does not prevent the
        // prompt. The dialog cannot be dismissed without a choice, and Si opens the system
        // location settings.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
            final String message = "Tu GPS está desactivado, querés activarlo?";

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    MainActivity.this.startActivity(new Intent(action));
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    d.cancel();
                                }
                            });
            builder.create().show();
        }
    }

    /*
    * Muestra el estado actual del chofer y define si el botón de chat estará avisando que hay nuevo chat.
    * */
    public void actualizar_estado_main() {
        // Every value defaults to 0, "" or "no", so a missing preference shows no status panel, a
        // black chat icon and no queue position.
        SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        Integer lc_chats_pendientes = mis_preferencias.getInt("chats_pendientes",0);
        Integer lc_propuestas_de_viaje = mis_preferencias.getInt("propuestas_de_viaje",0);
        Integer lc_id_estado_del_chofer = mis_preferencias.getInt("id_estado_del_chofer",0);
        Integer lc_orden_en_cola = mis_preferencias.getInt("orden_en_cola",0);
        String lc_nom_zona = mis_preferencias.getString("nom_zona","");
        String lc_vop_65000_ver_posicion_en_cola = mis_preferencias.getString("vop_65000_ver_posicion_en_cola", "no");

        LinearLayout lc_ly_main_estado_2 = (LinearLayout) findViewById(R.id.ly_main_estado_2);
        TextView lc_txt_main_estado_2 = (TextView) findViewById(R.id.txt_main_estado_2);
        LinearLayout lc_ly_main_libre = (LinearLayout) findViewById(R.id.ly_main_libre);
        LinearLayout lc_ly_main_estado_propuesta = (LinearLayout) findViewById(R.id.ly_main_estado_propuesta);
        // All three status panels are hidden first, so that at most the one for the current state
        // is shown afterwards.
        lc_ly_main_estado_2.setVisibility(View.GONE);
        lc_ly_main_libre.setVisibility(View.GONE);
        lc_ly_main_estado_propuesta.setVisibility(View.GONE);

        Log.d(Ac_global.mLog,"actualizar_estado_main lc_id_estado_del_chofer = " + lc_id_estado_del_chofer);
        // Start or stop gps
        if (lc_id_estado_del_chofer.equals(5)) {
            stop_location_updates_2();
        } else {
            start_location_updates_2();
        }

        // States 5, 15, 20 and 25 show a colored label. State 30 shows the free panel, and 35
        // shows the spinning proposal panel. Any other value leaves every panel hidden.
        switch(lc_id_estado_del_chofer) {
            case 5:
                lc_txt_main_estado_2.setText("Fuera de turno");
                lc_txt_main_estado_2.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.color_txt_fuera_de_turno));
                lc_ly_main_estado_2.setVisibility(View.VISIBLE);
                break;
            case 15:
                lc_txt_main_estado_2.setText("Fuera de frecuencia");
                lc_txt_main_estado_2.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.color_txt_fuera_de_frecuencia));
                lc_ly_main_estado_2.setVisibility(View.VISIBLE);
                break;
            case 20:
                lc_txt_main_estado_2.setText("En viaje");
                lc_txt_main_estado_2.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.color_txt_en_viaje));
                lc_ly_main_estado_2.setVisibility(View.VISIBLE);
                break;
            case 25:
                lc_txt_main_estado_2.setText("En camino");
                lc_txt_main_estado_2.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.color_txt_en_camino));
                lc_ly_main_estado_2.setVisibility(View.VISIBLE);
                break;
            case 30:
                TextView lc_txt_main_orden_actual = (TextView) findViewById(R.id.txt_main_orden_actual);
                TextView lc_lbl_main_orden_actual = (TextView) findViewById(R.id.lbl_main_orden_actual);
                // The queue position is shown only when the server option is "si". For example,
                // orden_en_cola 3 with nom_zona "Norte" shows "3° Norte". Any other value hides
                // both the label and its caption.
                if (lc_vop_65000_ver_posicion_en_cola.equals("si")) {
                    if (lc_txt_main_orden_actual != null) {
                        lc_txt_main_orden_actual.setText(lc_orden_en_cola.toString() + "° " + lc_nom_zona);
                    }
                } else {
                    if (lc_txt_main_orden_actual != null) {
                        lc_txt_main_orden_actual.setVisibility(View.GONE);
                    }
                    if (lc_lbl_main_orden_actual != null) {
                        lc_lbl_main_orden_actual.setVisibility(View.GONE);
                    }
                }
                lc_ly_main_libre.setVisibility(View.VISIBLE);
                break;
            case 35:
                ImageView lc_img_propuesta = (ImageView) findViewById(R.id.img_main_propuesta);
                // Spins the proposal icon around its own center, from 0 to 359 degrees, one turn
                // per second, and restarts forever until the view's animation is replaced or
                // cleared.
                RotateAnimation anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.RESTART);
                anim.setDuration(1000);
                lc_img_propuesta.startAnimation(anim);
                lc_ly_main_estado_propuesta.setVisibility(View.VISIBLE);
                break;
        }

        ImageView lc_img_main_chat;
        //        Boton de CHAT
        lc_img_main_chat = (ImageView) findViewById(R.id.img_main_chat);
        // With no pending chats the icon goes back to black and its spin is cleared. Any non-zero
        // count switches it to the green icon spinning like the proposal icon.
        if (lc_chats_pendientes.equals(0)) {
            lc_img_main_chat.setImageResource(R.drawable.ic_chat_black_48dp);
            lc_img_main_chat.clearAnimation();
        } else {
            RotateAnimation anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            anim.setDuration(1000);
            lc_img_main_chat.setImageResource(R.drawable.ic_chat_verde_48dp);
            lc_img_main_chat.startAnimation(anim);
        }
    }

    /*
    * Cuadro de Alerta - Simple
    * */
    public void mostrar_dialogo_simple(String par_titulo, String par_mensaje) {
        // Single-button alert that cannot be dismissed by back or an outside tap. Only the Ok
        // button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(par_mensaje)
                .setTitle(par_titulo)
                .setCancelable(false)
                .setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
        Funciones de salida de la app
     */

    /*
    * Confirmar salida de la aplicación
    * */
    public void confirmar_salir() {
        Log.e(Ac_global.mLog, "confirmar_salir");
        // Only the positive button finishes the activity. The negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Salir")
                .setMessage("Confirma que desea salir de la aplicación?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d("app_clientes", "saliendo");
                        MainActivity.this.finish();
                    }
                }).create().show();
    }

    /*
    * Confirmar cerrar la sesión
    * */
    public void confirmar_cerrar_sesion() {
        Log.e(Ac_global.mLog, "confirmar_cerrar_sesion");
        // Only is_logged is cleared. User, password, ids and login options stay stored, so the
        // next onCreate shows the login form, which may be pre-filled or auto-submitted.
        new AlertDialog.Builder(this )
                .setTitle("Cerrar sesión")
                .setMessage("Confirma que desea cerrar la sesión?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d(Ac_global.mLog, "cerrando sesión");
                        SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                        spe.putBoolean("is_logged", false);
                        spe.commit();
                        MainActivity.this.finish();
                    }
                }).create().show();
    }

    /*
    * Alarmas que se repiten cada minuto para los recordatorios de viaje y de chat.
    * */
    public void iniciar_recordatorio_viaje() {
        Log.e(Ac_global.mLog, "iniciar_recordatorio_viaje");
        AlarmManager lc_alar_mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires now and then about every 60000 ms. The inexact form lets the
        // system shift delivery, and RTC_WAKEUP wakes the device. Calling it again with the same
        // PendingIntent replaces the existing alarm.
        lc_alar_mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pi_recordatorio_viaje);
    }

    public void detener_recordatorio_viaje() {
        Log.e(Ac_global.mLog, "detener_recordatorio_viaje");
        AlarmManager lc_alar_mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Cancelling with the same PendingIntent built in onCreate removes the repeating alarm set
        // above.
        lc_alar_mgr.cancel(pi_recordatorio_viaje);
    }

    public void iniciar_recordatorio_chat() {
        Log.e(Ac_global.mLog, "iniciar_recordatorio_chat");
        AlarmManager lc_alar_mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        lc_alar_mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pi_recordatorio_chat);
    }

    public void detener_recordatorio_chat() {
        Log.e(Ac_global.mLog, "detener_recordatorio_chat");
        AlarmManager lc_alar_mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        lc_alar_mgr.cancel(pi_recordatorio_chat);
    }

    private BroadcastReceiver br_MainActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action defaults to 0, which matches no case. Every listed action redraws the
            // status panel, and 1001 and 1003 also show a toast.
            Bundle bundle = intent.getExtras();
            if (bundle.isEmpty()) {
                Log.d(Ac_global.mLog, "br_MainActivity extras esta vacio");
            } else {
                Integer lc_accion = bundle.getInt("accion", 0);
                Log.d(Ac_global.mLog, "br_MainActivity onReceive accion = " + lc_accion);
                switch(lc_accion) {
                    case ( 1001 ): { // 1001 Se recibe propuesta de viaje
                        Toast.makeText(MainActivity.this, "Propuesta de viaje", Toast.LENGTH_SHORT).show();
                        Log.e(Ac_global.mLog, "br_MainActivity propuesta de viaje");
                        actualizar_estado_main();
                        break;
                    }
                    case ( 1002 ): { // 1002 Se recibe actualización de estado
                        Log.e(Ac_global.mLog, "br_MainActivity Actualización de estado");
                        actualizar_estado_main();
                        break;
                    }
                    case ( 1003 ): { // 1003 Se recibe actualización de CHAT
                        Toast.makeText(MainActivity.this, "Chat recibido", Toast.LENGTH_SHORT).show();
                        Log.e(Ac_global.mLog, "br_MainActivity Chat recibido");
                        actualizar_estado_main();
                        break;
                    }
                    case ( 10014 ): { // 10014 Se recibe actualización de estado
                        Log.e(Ac_global.mLog, "br_MainActivity Actualización de estado");
                        actualizar_estado_main();
                        break;
                    }
                }
            }
        }
    };

    /*
    * Reunir la info de la app y del celular y enviarla al servidor.
    * */
    public void get_info_oppugno() {
        // Collects the device and app state into the g_info fields of Ac_global, logs them, then
        // sends them. lat, lng, estado_reg and mas_info are not assigned here, so they are sent
        // with whatever values Ac_global holds.
        Ac_global.clear_g_info();
        SharedPreferences mis_preferencias = getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);

        // Get info
        Ac_global.g_info_so_ver = android.os.Build.VERSION.RELEASE;
        Ac_global.g_info_so_api = Build.VERSION.SDK_INT;
        // App info
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Ac_global.g_info_app_nom = pInfo.versionName;
            Ac_global.g_info_app_ver = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The fallbacks mark a config that was never loaded. n_error -1 and "s/d" are sent when
        // save_app_data has not yet recorded a load.
        Ac_global.g_info_app_cfg_fh = mis_preferencias.getString("app_cfg_fh","1023-01-01 00:00:00");
        Ac_global.g_info_app_cfg_n_error = mis_preferencias.getInt("app_cfg_n_error",-1);
        Ac_global.g_info_app_cfg_msg_error = mis_preferencias.getString("app_cfg_msg_error","s/d");
        // Estado del inicio de sesión del chofer
        Boolean lc_is_logged = mis_preferencias.getBoolean("is_logged",false);
        // Booleans and permission states are sent as 0 or 1 integers rather than true or false.
        Ac_global.g_info_app_logged = 0;
        if (lc_is_logged) {
            Ac_global.g_info_app_logged = 1;
        }

        Ac_global.g_info_app_id_estado = mis_preferencias.getInt("id_estado_del_chofer",0);
        Ac_global.g_info_app_id_viaje = mis_preferencias.getInt("id_viaje_actual",0);
        Ac_global.g_info_fcm_token = mis_preferencias.getString("fcm_token","");

        // GPS info
        LocationManager lc_location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Ac_global.g_info_gps_activado = 0;
        if (lc_location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Ac_global.g_info_gps_activado = 1; // gps activado
        }
        // Bateria info
        int lc_mi_battery_level = -1;
        IntentFilter lc_mi_battery_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky action does not register anything. It
        // returns the last battery broadcast, which is then read for level, scale, plug type and
        // temperature.
        Intent lc_mi_battery_status = getApplicationContext().registerReceiver(null, lc_mi_battery_filter);
        lc_mi_battery_level = lc_mi_battery_status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int lc_mi_battery_scale = lc_mi_battery_status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (lc_mi_battery_level != -1 && lc_mi_battery_scale != -1) {
            // The percentage uses float division, so level 90 on scale 200 gives 45 instead of the
            // integer result 0. If either extra is missing, g_info_bateria keeps its previous
            // value.
            Ac_global.g_info_bateria = (int) (((float) lc_mi_battery_level / (float)lc_mi_battery_scale) * 100.0f);
        }
        int lc_battery_status = lc_mi_battery_status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        Ac_global.g_info_cargando = 0;
        // Codes sent are 1 for USB, 2 for AC and 3 for wireless. Any other plug value stays 0.
        switch (lc_battery_status) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                Ac_global.g_info_cargando = 2;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                Ac_global.g_info_cargando = 1;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                Ac_global.g_info_cargando = 3;
                break;
        }
        // The extra is in tenths of a degree Celsius, so 287 gives 28.7. A value of 0 or below
        // leaves g_info_temperatura unchanged.
        int lc_temp = lc_mi_battery_status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        if (lc_temp > 0) {
            Ac_global.g_info_temperatura = (float) lc_temp / 10f;
        }

        Ac_global.g_info_permiso_ubicacion = 0;
        int lc_permisoFinePrecision = ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (lc_permisoFinePrecision == PackageManager.PERMISSION_GRANTED) {
            Ac_global.g_info_permiso_ubicacion = 1;
        }
        Ac_global.g_info_permiso_almacenamiento = 0;
        int lc_permisoWriteStorage = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (lc_permisoWriteStorage == PackageManager.PERMISSION_GRANTED) {
            Ac_global.g_info_permiso_almacenamiento = 1;
        }

        // Ver si tenemos permiso para grabar audio
        Ac_global.g_info_permiso_microfono = 0;
        int lc_permisoMicrofono = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (lc_permisoMicrofono == PackageManager.PERMISSION_GRANTED) {
            Ac_global.g_info_permiso_microfono = 1;
        }

        // Info del telefono
        Ac_global.g_info_tel_marca = android.os.Build.MANUFACTURER;
        Ac_global.g_info_tel_modelo = android.os.Build.MODEL;
        TelephonyManager lc_TelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // A failure reading the operator name is logged, and tel_compania keeps its earlier value.
        try {
            Ac_global.g_info_tel_compania = lc_TelephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // get_screen_size fills the screen globals that are copied on the next two lines, so it
        // must run first.
        Ac_global.get_screen_size(getApplicationContext());
        Ac_global.g_info_tel_screen_h = Ac_global.g_screen_height;
        Ac_global.g_info_tel_screen_w = Ac_global.g_screen_width;

        Log.e(Ac_global.mLog, "Ac_global.g_info_so_ver = " + Ac_global.g_info_so_ver);
        Log.e(Ac_global.mLog, "Ac_global.g_info_so_api = " + Ac_global.g_info_so_api);
        Log.e(Ac_global.mLog, "Ac_global.g_info_app_ver = " + Ac_global.g_info_app_ver);
        Log.e(Ac_global.mLog, "Ac_global.g_info_app_nom = " + Ac_global.g_info_app_nom);
        Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_fh = " + Ac_global.g_info_app_cfg_fh);
        Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_n_error = " + Ac_global.g_info_app_cfg_n_error);
        Log.e(Ac_global.mLog, "Ac_global.g_info_app_cfg_msg_error = " + Ac_global.g_info_app_cfg_msg_error);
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

        // The send starts after every field is filled and logged. Its result is only logged.
        new at_send_info_oppugno().execute();
    }

    /*
    * GET DATOS DE LA APP
    * */
    public class at_get_app_data extends AsyncTask <String, Void, JSONObject> {
        /**
         * Filled by the success callback. Because SyncHttpClient blocks until the handler has run,
         * lc_resp is final when post returns. If no JSON object arrives, it stays null.
         */
        JSONObject lc_resp;
        Integer mError = 0;

        @Override
        protected JSONObject doInBackground(String... params) {

            Log.e(Ac_global.mLog, "ejecutando at_get_app_data");

            SyncHttpClient client = new SyncHttpClient();
            RequestParams rp = new RequestParams();
            // Sends the id from Ac_global rather than lc_id_chofer_app. The server's reply goes to
            // save_app_data when its n_error is 0.
            rp.put("accion","8"); // Accion 8 = get_app_data
            rp.put("id_chofer_app",Ac_global.g_id_chofer_app);

            client.post(BuildConfig.url_sct_app,rp,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.d(Ac_global.mLog, "at_get_app_data onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_get_app_data onFailure");

                }
            });

            return lc_resp;
        }

        @Override
            protected void onPostExecute(JSONObject result) {
            if (pDialog != null) {
                pDialog.dismiss();
            }
            Log.d(Ac_global.mLog, "at_get_app_data onPostExecute " + result);

            // A transport failure shows a toast. A reply with n_error 0 is saved. Any other
            // n_error goes through the login error table in show_log_error. A reply without
            // n_error shows the format toast, and a null result with no failure flag shows the
            // connection toast.
            if (mError > 0) {
                Toast.makeText(getApplicationContext(), "Se produjo un error al obtener la información para la app.", Toast.LENGTH_LONG).show();
            } else if (result != null) {
                try {
                    Integer lc_n_error = result.getInt("n_error");
                    if (lc_n_error.equals(0)) {
                        Log.d(Ac_global.mLog, "at_get_app_data result = " + result);
                        // Se guardan los datos recibidos.
                        save_app_data(result);
                    } else {
                        Log.e(Ac_global.mLog, "at_get_app_data error result = " + result);
                        show_log_error(lc_n_error);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error al obtener la información para la app, la respuesta del servidor no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error de conexión, por favor intente más tarde.", Toast.LENGTH_LONG).show();
            }
        }
    }


    public void save_app_data(JSONObject par_app_data) {
        /*
        * Escribir la info obtenida del servidor en las preferencias.
        * */
        Log.d(Ac_global.mLog,"save_app_data par_app_data = " + par_app_data);
        // Each of the three sections below is parsed on its own and adds its own weight to the
        // error count: 1 for options, 10 for zones and 100 for the agency data. For example, if
        // options and agency data fail, n_error is 101. The stack traces are joined into the error
        // message.
        Integer lc_n_error = 0;
        String lc_msg_error = "";

        // The load time is stored as local "yyyy-MM-dd HH:mm:ss" text in app_cfg_fh and later sent
        // by get_info_oppugno.
        Long ms_ahora = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lc_fecha_hora_string;
        lc_fecha_hora_string = sdf.format(ms_ahora);

        SharedPreferences mis_preferencias = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
        SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
        try {
            spe.putString("regs_opciones_app", par_app_data.getString("regs_opciones_app"));

            String lc_sopciones = par_app_data.getString("regs_opciones_app");
            JSONArray lc_array_opciones = new JSONArray(lc_sopciones);
            // Each option becomes its own string preference, named by nom_vop_master and holding
            // valor_vop_op. This is how option keys such as vop_65000_ver_posicion_en_cola, read
            // in actualizar_estado_main, can be set. If an element fails, the options already put
            // into the editor before it are still committed.
            for (int i = 0; i < lc_array_opciones.length(); i++) {
                JSONObject lc_etiqueta_opcion = lc_array_opciones.getJSONObject(i);
                Log.d(Ac_global.mLog," lc_reg_opciones_app[" + i + "]" + lc_etiqueta_opcion.toString());
                String lc_opcion_a_sacar = lc_etiqueta_opcion.getString("nom_vop_master");
                String lc_valor_actual_opcion = lc_etiqueta_opcion.getString("valor_vop_op");
                Log.d(Ac_global.mLog,lc_opcion_a_sacar + " = " + lc_valor_actual_opcion);
                spe.putString(lc_opcion_a_sacar,lc_valor_actual_opcion);
            }
        } catch (JSONException e) {
            Log.d(Ac_global.mLog,"save_app_data opciones_app exception");
            e.printStackTrace();
            lc_n_error += 1;
            lc_msg_error += Log.getStackTraceString(e);
        }

        // zonas
        try {
            spe.putString("regs_zonas", par_app_data.getString("regs_zonas"));
            String lc_szonas = par_app_data.getString("regs_zonas");
            spe.putString("regs_zonas", lc_szonas);
            JSONArray lc_array_zonas = new JSONArray(lc_szonas);
            for (int i = 0; i < lc_array_zonas.length(); i++) {
                JSONObject lc_etiqueta_zona = lc_array_zonas.getJSONObject(i);
                Log.d(Ac_global.mLog," lc_reg_zonas[" + i + "]" + lc_etiqueta_zona.toString());
                Integer lc_cod_zona = lc_etiqueta_zona.getInt("cod_zona");
                String lc_nom_zona = lc_etiqueta_zona.getString("nom_zona");
                Integer lc_kms_desde_agencia = lc_etiqueta_zona.getInt("kms_desde_agencia");
                Log.d(Ac_global.mLog,lc_cod_zona + " = " + lc_cod_zona);
                Log.d(Ac_global.mLog,lc_kms_desde_agencia + " = " + lc_kms_desde_agencia);
                // Guardado
                spe.putInt("zona_" + lc_cod_zona, lc_kms_desde_agencia);
                if (lc_cod_zona.equals(1)) {
                    Ac_global.g_distancia_zona_1 = lc_kms_desde_agencia;
                    spe.putString("nom_zona_1", lc_nom_zona);
                }
                if (lc_cod_zona.equals(2)) {
                    Ac_global.g_distancia_zona_2 = lc_kms_desde_agencia;
                    spe.putString("nom_zona_2", lc_nom_zona);
                }
                if (lc_cod_zona.equals(3)) {
                    Ac_global.g_distancia_zona_3 = lc_kms_desde_agencia;
                    spe.putString("nom_zona_3", lc_nom_zona);
                }
            }
        } catch (JSONException e) {
            Log.d(Ac_global.mLog,"save_app_data zonas exception");
            e.printStackTrace();
            lc_n_error += 10;
            lc_msg_error += Log.getStackTraceString(e);
        }

        try {
            spe.putString("cfg_29000_u_zonas", par_app_data.getString("cfg_29000_u_zonas"));
            // SharedPreferences has no double type, so the agency coordinates are stored as their
            // IEEE bit pattern. They are read back with Double.longBitsToDouble.
            spe.putLong("lat_agencia", Double.doubleToLongBits(par_app_data.getDouble("lat_agencia")));
            spe.putLong("lng_agencia", Double.doubleToLongBits(par_app_data.getDouble("lng_agencia")));
        } catch (JSONException e) {
            Log.d(Ac_global.mLog,"save_app_data otros datos exception");
            e.printStackTrace();
            lc_n_error += 100;
            lc_msg_error += Log.getStackTraceString(e);
        }
        // Registrar la carga de la configuración
        spe.putString("app_cfg_fh",lc_fecha_hora_string);
        spe.putInt("app_cfg_n_error",lc_n_error);
        spe.putString("app_cfg_msg_error",lc_msg_error);
        spe.putString("app_cfg_pendiente", "no");
        spe.commit();

        // Refrescar los datos en global
        Ac_global.sharedpreferences_to_ac_global(getApplicationContext());

        //  Reiniciando el servicio del gps
        Integer lc_id_estado_del_chofer = mis_preferencias.getInt("id_estado_del_chofer",0);
        // Stopping and restarting applies the new config to location updates. In state 5 this is
        // skipped, because updates are meant to stay off there.
        if (!lc_id_estado_del_chofer.equals(5)) {
            stop_location_updates_2();
            start_location_updates_2();
        }
    } // save_app_data


    /* Autenticación asincrónica */
    public class at_set_login extends AsyncTask <String, Void, JSONObject> {
        JSONObject lc_resp;
        Integer mError = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The login dialog cannot be cancelled, so the screen waits until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Conectando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Expects exactly three string parameters in the order user, password, token, as
            // passed by the login button handler.
            String lc_rec_user = params[0];
            String lc_rec_pwd  = params[1];
            String lc_fcm_token  = params[2];

            SyncHttpClient client = new SyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("accion", "1"); // Id para inicio de sesión del chofer
            rp.put("desde_donde", "4"); // 4 es para app opugno
            rp.put("user_cuenta", lc_rec_user);
            rp.put("pwd_cuenta", lc_rec_pwd);
            rp.put("fcm_token", lc_fcm_token);
            rp.put("app_version_code",Ac_global.g_app_version_code);

            client.post(BuildConfig.url_sct_app, rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.d(Ac_global.mLog, "at_set_login onSuccess");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_set_login onFailure");
                }
            });

            return lc_resp;
        }

        @Override
        protected void onPostExecute(JSONObject respuesta) {

            if (pDialog != null) {
                pDialog.dismiss();
            }

            Log.d(Ac_global.mLog, "at_set_login onPostExecute " + respuesta);

            // The branches follow at_get_app_data: a transport failure, a non-zero n_error sent to
            // show_log_error, a malformed reply, or a null reply. A JSONException raised after
            // commit still leaves the stored session and the switched layout in place.
            if (mError > 0) {
                Toast.makeText(getApplicationContext(), "Se produjo un error al conectarse.", Toast.LENGTH_LONG).show();
            } else if (respuesta != null) {
                try {
                    Integer lc_n_error = respuesta.getInt("n_error");
                    if (lc_n_error.equals(0)) {
                        Log.d(Ac_global.mLog, "at_set_login result = 0 (ok) " + respuesta);
                        // Obtengo datos y los proceso
                        mIs_logged = true;
                        Integer lc_id_estado_del_chofer = respuesta.getInt("id_estado_del_chofer");
                        Integer lc_id_operador = respuesta.getInt("id_operador");
                        // Guardo los datos recién obtenidos
                        SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                        spe.putInt("n_error_login", respuesta.getInt("n_error")); // Accion 1 inicio sesión
                        spe.putBoolean("is_logged", true);
                        spe.putInt("id_estado_del_chofer", lc_id_estado_del_chofer);
                        spe.putInt("id_chofer_app", lc_id_operador);
                        spe.putInt("orden_en_cola", respuesta.getInt("orden"));
                        spe.putInt("id_zona", respuesta.getInt("id_zona"));
                        spe.putInt("cod_zona", respuesta.getInt("cod_zona"));
                        spe.putString("nom_zona", respuesta.getString("nom_zona"));
                        String lc_mos_chofer = Ac_global.mi_html(respuesta.getString("mos_user"));
                        spe.putString("mos_chofer_app", lc_mos_chofer);
                        spe.putString("actualizacion_fcm_token", respuesta.getString("actualizacion_fcm_token"));
                        // Trip data is expected whenever the state is above 10. That covers 15,
                        // 20, 25, 30 and 35 from actualizar_estado_main, but not 5.
                        if (lc_id_estado_del_chofer > 10) { // Viene un viaje actual.
                            spe.putInt("id_viaje_actual",respuesta.getInt("id_viaje_actual"));
                            spe.putString("reg_viaje_actual", respuesta.getString("reg_viaje_actual"));
                        }

                        EditText lc_txt_user = (EditText) findViewById(R.id.txt_user);
                        String lc_user = lc_txt_user.getText().toString();
                        EditText lc_txt_pwd = (EditText) findViewById(R.id.txt_pwd);
                        String lc_pwd = lc_txt_pwd.getText().toString();
                        CheckBox lc_chk_r_login_data = (CheckBox) findViewById(R.id.chk_remember_login_data);
                        Boolean lc_remember_login_data = lc_chk_r_login_data.isChecked();
                        CheckBox lc_chk_a_login = (CheckBox) findViewById(R.id.chk_auto_login);
                        Boolean lc_auto_login = lc_chk_a_login.isChecked();

                        // The user name is always stored. The password is stored only when one of
                        // the boxes is checked, and is otherwise removed, so an earlier saved
                        // password does not remain.
                        spe.putString("user", lc_user);
                        if (lc_remember_login_data || lc_auto_login) {
                            spe.putString("pwd", lc_pwd);
                        } else {
                            spe.remove("pwd");
                        }
                        spe.putBoolean("remember_login_data", lc_remember_login_data);
                        spe.putBoolean("auto_login", lc_auto_login);

                        spe.commit();

                        TextView lc_mos_chofer_main = (TextView) findViewById(R.id.txt_main_mos_chofer);
                        if (lc_mos_chofer_main != null) {
                            lc_mos_chofer_main.setText(lc_mos_chofer);
                        }
                        RelativeLayout lc_ly_header_right = (RelativeLayout) findViewById(R.id.ly_main_header_right);
                        if (lc_ly_header_right != null) {
                            lc_ly_header_right.setVisibility(View.VISIBLE);
                        }

                        TextView lc_nav_user = (TextView) findViewById(R.id.nav_header_user_name);
                        if (lc_nav_user != null) {
                            lc_nav_user.setText(lc_mos_chofer);
                        } else {
                            Log.e(Ac_global.mLog,"nav_header_user_name = null");
                        }
                        TextView lc_nav_user_2 = (TextView) m_nav_view.getHeaderView(0).findViewById(R.id.nav_header_user_name);
                        if (lc_nav_user_2 != null) {
                            lc_nav_user_2.setText(lc_mos_chofer);
                        } else {
                            Log.e(Ac_global.mLog,"lc_nav_user_2 = null");
                        }

                        mLy_main_login.setVisibility(View.GONE);
                        mLy_main_options.setVisibility(View.VISIBLE);

                        // Cerrar el teclado
                        View view = MainActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        // The new id must be in the field before check_fcm_token runs, or its
                        // registration check would still see 0.
                        lc_id_chofer_app = lc_id_operador;
                            check_fcm_token();

                        // The config comes nested in the login reply under app_data and is saved
                        // like a separate fetch. Then the panel is redrawn, which starts GPS
                        // unless the state is 5.
                        JSONObject lc_app_data = respuesta.getJSONObject("app_data");
                        save_app_data(lc_app_data);

                        actualizar_estado_main();
                    } else { // Switch error
                        Log.e(Ac_global.mLog, "at_set_login error result = " + respuesta);
                        show_log_error(lc_n_error);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error al conectarse, la respuesta del servidor no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else { // respuesta nula
                Toast.makeText(getApplicationContext(), "Error de conexión, por favor intente más tarde.", Toast.LENGTH_LONG).show();
            }
        }
    } // at_set_login

    public void show_log_error(int par_n_error) {
        /*
            Muestra los errores recibidos como código de error al loguearse.
        */
        String lc_msg_error;
        // Maps server error codes to messages: 1 to 7 for login field and account problems, and
        // 200, 210 and 220 for transmission problems. Any other code shows "Error desconocido".
        switch (par_n_error) {
            case 1:
                lc_msg_error = "El nombre de usuario es incorrecto";
                break;
            case 2:
                lc_msg_error = "La contraseña es incorrecta";
                break;
            case 3:
                lc_msg_error = "No se encuentra la cuenta a la que pertenece el cliente";
                break;
            case 4:
                lc_msg_error = "La cuenta todavía no está activada";
                break;
            case 5:
                lc_msg_error = "La cuenta no está activada";
                break;
            case 6:
                lc_msg_error = "El nombre de usuario está vacío";
                break;
            case 7:
                lc_msg_error = "La contraseña está vacía";
                break;
            case 200:
                lc_msg_error = "Error de transmisión";
                break;
            case 210:
                lc_msg_error = "Fallo al enviar los datos";
                break;
            case 220:
                lc_msg_error = "Los datos recibidos no son correctos";
                break;
            default:
                lc_msg_error = "Error desconocido";
                break;
        }
        // The message is shown twice, as a long toast and in tv_login_error, which is made
        // visible.
        Toast.makeText(getApplicationContext(), lc_msg_error, Toast.LENGTH_LONG).show();
        TextView lc_msg_view = (TextView) findViewById(R.id.tv_login_error);
        lc_msg_view.setText(lc_msg_error);
        lc_msg_view.setVisibility(View.VISIBLE);
    }

    /*
    * at_send_info_oppugno
    * Enviar información de la app y el celular al servidor.
    * */
    public class at_send_info_oppugno extends AsyncTask<String, Void, JSONObject> {
        /**
         * Sends no progress dialog of its own, but onPostExecute dismisses the shared pDialog if
         * one is set. Every outcome is only logged, and nothing is stored.
         */
        JSONObject lc_resp;
        Integer mError = 0;

        @Override
        protected JSONObject doInBackground(String... params) {

            Log.e(Ac_global.mLog, "ejecutando at_send_info_oppugno");

            SyncHttpClient client = new SyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("accion", "10"); // Accion 10 para at_send_info_oppugno
            rp.put("id_app",4); // guardar el dato como de la app Opugno
            rp.put("id_seccion", 31000); // sección global de información del teléfono móvil.
            rp.put("id_contacto", Ac_global.g_id_chofer_app); // id del chofer propio
            // Each value below is read from the Ac_global fields that get_info_oppugno filled just
            // before this task ran.
            rp.put("so",1); // Siempre Android 1
            rp.put("so_ver", Ac_global.g_info_so_ver);
            rp.put("so_api", Ac_global.g_info_so_api);
            rp.put("app_ver", Ac_global.g_info_app_ver);
            rp.put("app_nom", Ac_global.g_info_app_nom);
            rp.put("app_cfg_fh", Ac_global.g_info_app_cfg_fh);
            rp.put("app_cfg_n_error", Ac_global.g_info_app_cfg_n_error);
            rp.put("app_cfg_msg_error", Ac_global.g_info_app_cfg_msg_error);
            rp.put("app_estado_reg", Ac_global.g_info_app_estado_reg);
            rp.put("app_logged", Ac_global.g_info_app_logged);
            rp.put("app_id_estado", Ac_global.g_info_app_id_estado);
            rp.put("app_id_viaje", Ac_global.g_info_app_id_viaje);
            rp.put("fcm_token", Ac_global.g_info_fcm_token);
            rp.put("gps_activado", Ac_global.g_info_gps_activado);
            rp.put("lat", Ac_global.g_info_lat);
            rp.put("lng", Ac_global.g_info_lng);
            rp.put("bateria", Ac_global.g_info_bateria);
            rp.put("temperatura", Ac_global.g_info_temperatura);
            rp.put("cargando", Ac_global.g_info_cargando);
            rp.put("permiso_ubicacion", Ac_global.g_info_permiso_ubicacion);
            rp.put("permiso_almacenamiento", Ac_global.g_info_permiso_almacenamiento);
            rp.put("permiso_microfono", Ac_global.g_info_permiso_microfono);
            rp.put("tel_marca", Ac_global.g_info_tel_marca);
            rp.put("tel_modelo", Ac_global.g_info_tel_modelo);
            rp.put("tel_compania", Ac_global.g_info_tel_compania);
            rp.put("tel_screen_w", Ac_global.g_info_tel_screen_w);
            rp.put("tel_screen_h", Ac_global.g_info_tel_screen_h);
            rp.put("mas_info", Ac_global.g_info_mas_info);

            client.post(BuildConfig.url_sct_app,rp,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    lc_resp = response;
                    Log.d(Ac_global.mLog, "at_send_info_oppugno onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mError = 1;
                    Log.e(Ac_global.mLog, "at_send_info_oppugno onFailure");
                }
            });

            return lc_resp;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (pDialog != null) {
                pDialog.dismiss();
            }

            Log.d(Ac_global.mLog, "at_send_info_oppugno onPostExecute " + result);

            if (mError > 0) {
                Log.d(Ac_global.mLog, "Se produjo un error al enviar la información del celular y la app al servidor. result = " + result);
            } else if (result != null) {
                try {
                    Integer lc_n_error = result.getInt("n_error");
                    if (lc_n_error.equals(0)) {
                        Log.d(Ac_global.mLog, "at_send_info_oppugno result = " + result);
                    } else {
                        Log.e(Ac_global.mLog, "at_send_info_oppugno error result = " + result);
                    }
                } catch (JSONException e) {
                    Log.d(Ac_global.mLog, "Error en at_send_info_oppugno, la respuesta del servidor no tiene un formato válido. result = " + result);
                    e.printStackTrace();
                }
            } else {
                Log.e(Ac_global.mLog, "Error de conexión en at_send_info_oppugno");
            }
        }
    }
    /*
    * at_fcm_register_hermes
    * Registrar lc_fcm_token en el servidor.
    * */
    public class at_fcm_register_hermes extends AsyncTask <String, Void, JSONObject> {
        JSONObject lc_resp;
        Integer mError = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the login dialog, this one can be cancelled by the user. Cancelling it does
            // not stop the request.
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Registrando tu app...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // Reads lc_id_chofer_app and lc_fcm_token from the activity when the background work
            // runs. It posts to url_sct_gcm rather than to the app endpoint the other tasks use.
            SyncHttpClient client = new SyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("accion","1");
            rp.put("desde_donde","4"); // 4 es para app opugno
            rp.put("id_contacto_app",lc_id_chofer_app);
            rp.put("id_gcm",lc_fcm_token);

            client.post(BuildConfig.url_sct_gcm, rp, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                    Log.e(Ac_global.mLog, "at_fcm_register_hermes onSuccess = " + response);
                    lc_resp = response;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    mError = 1;
                    Log.e(Ac_global.mLog,"at_fcm_register_hermes onFailure");
                }
            });

            return lc_resp;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (pDialog != null) {
                pDialog.dismiss();
            }
            Log.d(Ac_global.mLog,"at_fcm_register_hermes onPostExecute mError = " + mError);
            // A transport failure shows a toast. A reply sets fcm_reg_id_h to "ok" and saves the
            // token again, or stores "error " plus the code, for example "error 3". A null reply
            // with no failure flag changes nothing.
            if (mError>0) {
                Toast.makeText(getApplicationContext(), "Se produjo un error registrar el id_fcm en Hermes.", Toast.LENGTH_LONG).show();
            } else if (result != null) {
                try {
                    Integer lc_n_error = result.getInt("n_error");
                    // Modifico en las preferencias el estado del id_fcm_registrado.
                    SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE).edit();
                    if (lc_n_error.equals(0)) {
                        spe.putString("fcm_reg_id_h", "ok");
                        spe.putString("fcm_token",lc_fcm_token);
                        spe.commit();
                    } else {
                        spe.putString("fcm_reg_id_h", "error " + lc_n_error);
                        spe.commit();
                        Toast.makeText(getApplicationContext(), "Se produjo un error registrar el FCM. ", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Se produjo un error registrar el FCM, la respuesta del servidor no tiene un formato válido.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    } //  at_fcm_register_hermes

} // MainActivity
