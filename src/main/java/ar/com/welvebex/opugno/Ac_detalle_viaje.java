/*
 * Shows the read-only detail of one trip passed in by the launching intent. onCreate hides every
 * optional row and disables the closing fields, parses the trip JSON from the extra
 * string_obj_viaje, reveals rows only where a global "si" flag and non-empty data allow, fills the
 * closing figures, and starts IS_obtener_direcciones_r for the trip's addresses. The address list
 * is filled separately: while the activity is resumed it listens on the local broadcast action
 * ar.com.welvebex.msg, and an accion of 777 makes llenar_array_viajes_r rebuild the RecyclerView
 * from records in the opugno.txt shared preferences. onResume and onPause record the app state and
 * current screen, and register and unregister that receiver as a pair.
 */
package ar.com.welvebex.opugno;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip detail screen; every value it shows is copied once in onCreate from the intent, except the
 * address list, which is refreshed on each 777 broadcast.
 */
public class Ac_detalle_viaje extends Base_activity {

    // objetos de esta page...
    private RadioGroup mObj_rg_datos_cierre_fdp;
    private RadioButton mObj_rb_datos_cierre_fdp_contado;
    private RadioButton mObj_rb_datos_cierre_fdp_cuenta;
    private RadioGroup mObj_rg_datos_cierre_cr;
    private RadioButton mObj_rb_datos_cierre_cr_si;
    private RadioButton mObj_rb_datos_cierre_cr_no;
    private TextView mObj_txt_datos_cierre_kms;
    private TextView mObj_txt_datos_cierre_i_kms;
    private EditText mObj_txt_datos_cierre_hh_espera;
    private EditText mObj_txt_datos_cierre_mm_espera;
    private TextView mObj_txt_datos_cierre_i_espera;
    private TextView mObj_txt_datos_cierre_peajes;
    private TextView mObj_txt_datos_cierre_estacionamiento;
    private TextView mObj_txt_datos_cierre_i_total;
    private Button mObj_b_inicio_civ;
    private TextView mObj_txt_inicio_horario_viaje_propuesto;
    private TextView mObj_lbl_inicio_horario_viaje_propuesto;
    private TextView mObj_lbl_inicio_mos_empresa_viaje_propuesto;
    private TextView mObj_txt_inicio_mos_empresa_viaje_propuesto;
    private TextView mObj_lbl_inicio_mos_ccostos_viaje_propuesto;
    private TextView mObj_txt_inicio_mos_ccostos_viaje_propuesto;
    private TextView mObj_lbl_inicio_mos_cliente_viaje_propuesto;
    private TextView mObj_txt_inicio_mos_cliente_viaje_propuesto;
    private TextView mObj_lbl_inicio_nom_pasajero_viaje_propuesto;
    private TextView mObj_txt_inicio_nom_pasajero_viaje_propuesto;
    private TextView mObj_lbl_inicio_tel_pasajero_viaje_propuesto;
    private TextView mObj_txt_inicio_tel_pasajero_viaje_propuesto;
    private LinearLayout mB_add_viaje_r;
    private LinearLayout mObj_blk_ori_des_provisorio;
    private RecyclerView mRv_viajes_r;
    private Button mClear;
    /**
     * Parsed trip record; it stays null when the extra string is missing or is not valid JSON,
     * because the constructor throws before assignment.
     */
    JSONObject mObj_registro;
    private TextView mObj_lbl_inicio_notas_viaje_propuesto;
    private TextView mObj_txt_inicio_notas_viaje_propuesto;
    private TextView mObj_lbl_inicio_fdp_viaje_propuesto;
    private TextView mObj_txt_inicio_fdp_viaje_propuesto;
    private TextView mObj_lbl_inicio_nro_viaje_propuesto;
    private TextView mObj_txt_inicio_nro_viaje_propuesto;

    /**
     * Trip id taken from the intent extra id_viaje, not from the JSON, and it is the id sent to
     * the address service; it stays 0 with no extras, and Bundle.getInt also yields 0 when that
     * key is absent.
     */
    Integer lc_id_viaje = 0;
    String mString_registro = "";
    private String mVa_horario_viaje = ""; //horario_viaje
    private String mVa_mos_ccostos_viaje = ""; //mos_ccostos_viaje
    private String mVa_mos_cliente_viaje = ""; //mos_cliente_viaje
    private String mVa_mos_pasajero_viaje = ""; //mos_pasajero_viaje
    private String mVa_nom_pasajero_viaje = ""; //nom_pasajero_viaje
    private String mVa_tel_contacto_viaje = ""; //tel_contacto_viaje
    private String mVa_origen_viaje; //origen_viaje
    private String mVa_destino_viaje; //destino_viaje

    private Integer mVa_id_forma_de_pago_viaje = 0; //id_forma_de_pago_viaje
    private Integer mVa_cr_viaje = 0; //cr_viaje
    private Integer mVa_id_tarifa_viaje = 0; //id_tarifa_viaje
    private Integer mVa_id_tarifa_2_viaje = 0; //id_tarifa_2_viaje
    private Double mVa_kms_viaje = 0.0; //kms_viaje
    private Double mVa_importe_kms_viaje = 0.0; //importe_kms_viaje
    private String mVa_tiempo_espera_viaje = ""; //tiempo_espera_viaje
    /**
     * Waiting time split into hours and minutes; both are written into the EditText fields as
     * whole numbers, so 1 hour 5 minutes shows as "1" and "5".
     */
    private Integer mVa_hh_espera_viaje = 0;
    private Integer mVa_mm_espera_viaje = 0;
    private Double mVa_importe_espera_viaje = 0.0; //importe_espera_viaje
    private Double mVa_peajes_viaje = 0.0; //peajes_viaje
    private Double mVa_estacionamiento_viaje = 0.0; //estacionamiento_viaje
    private Double mVa_importe_total_viaje = 0.0; //importe_total_viaje
    /**
     * Null until the JSON is parsed; unlike most fields here it has no default.
     */
    private Integer mVa_id_viaje;
    private Integer mVa_nro_viaje = 0;
    private Integer mVa_tiene_cc;
    private String mVa_mos_empresa_viaje = "";
    private String mVa_notas_viaje = "";
    private String mVa_fdp_viaje = "";

    /**
     * Created on the first fill with a positive address count and reused afterwards, so null means
     * the list has never been filled.
     */
    private Ad_viajes_r mAdapter;
    /**
     * One JSON string per address record, rebuilt in place by llenar_array_viajes_r; the adapter
     * is constructed over this same list object, so later fills only mutate it and notify.
     */
    private ArrayList<String> mDataset = new ArrayList<String>();
    private Integer mTotal_registros = 0; //total_registros


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup would return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_detalle_viaje);

        // Back icon only closes this screen, returning to whatever is beneath it on the stack.
        ImageView b_x_bar_back = (ImageView) findViewById(R.id.b_x_bar_back);
        b_x_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje b_x_bar_back click");
                Ac_detalle_viaje.this.finish();
            }
        });


        // Opens Ac_estado; on API 16 (JELLY_BEAN) and later the new screen scales up from the
        // tapped icon's bounds, older devices start it without animation. Finishing afterward
        // means leaving that screen does not return to this detail.
        ImageView b_x_bar_car = (ImageView) findViewById(R.id.b_x_bar_car);
        b_x_bar_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje b_x_bar_car click");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent intent = new Intent(getApplicationContext(), Ac_estado.class);
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, options.toBundle());
                } else {
                    // El SDK es anterior a 16
                    Intent intent = new Intent(getApplicationContext(), Ac_estado.class);
                    startActivity(intent);
                }
                Ac_detalle_viaje.this.finish();
            }
        });

        // Same pattern as the car icon, opening Ac_mapa and finishing this screen.
        ImageView b_x_bar_map = (ImageView) findViewById(R.id.b_x_bar_map);
        b_x_bar_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje b_x_bar_mapa click");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent intent = new Intent(getApplicationContext(), Ac_mapa.class);
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, options.toBundle());
                } else {
                    // El SDK es anterior a 16
                    Intent intent = new Intent(getApplicationContext(), Ac_mapa.class);
                    startActivity(intent);
                }
                Ac_detalle_viaje.this.finish();
            }
        });

        // Same pattern again for Ac_chat, with the intent built once before the version check
        // instead of in each branch.
        ImageView b_x_bar_chat = (ImageView) findViewById(R.id.b_x_bar_chat);
        b_x_bar_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje b_x_bar_chat click");
                Intent intent = new Intent(getApplicationContext(), Ac_chat.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    startActivity(intent, options.toBundle());
                } else {
                    // El SDK es anterior a 16
                    startActivity(intent);
                }
                Ac_detalle_viaje.this.finish();
            }
        });

        // All views are looked up first because the hiding, disabling and filling steps below all
        // dereference these fields.
        mObj_txt_inicio_horario_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_horario_viaje_propuesto);
        mObj_lbl_inicio_horario_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_horario_viaje_propuesto);
        mObj_lbl_inicio_mos_empresa_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_mos_empresa_viaje_propuesto);
        mObj_txt_inicio_mos_empresa_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_mos_empresa_viaje_propuesto);
        mObj_lbl_inicio_mos_ccostos_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_mos_ccostos_viaje_propuesto);
        mObj_txt_inicio_mos_ccostos_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_mos_ccostos_viaje_propuesto);
        mObj_lbl_inicio_mos_cliente_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_mos_cliente_viaje_propuesto);
        mObj_txt_inicio_mos_cliente_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_mos_cliente_viaje_propuesto);
        mObj_lbl_inicio_nom_pasajero_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_nom_pasajero_viaje_propuesto);
        mObj_txt_inicio_nom_pasajero_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_nom_pasajero_viaje_propuesto);
        mObj_lbl_inicio_tel_pasajero_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_tel_pasajero_viaje_propuesto);
        mObj_txt_inicio_tel_pasajero_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_tel_pasajero_viaje_propuesto);
        mObj_lbl_inicio_notas_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_notas_viaje_propuesto);
        mObj_txt_inicio_notas_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_notas_viaje_propuesto);
        mObj_lbl_inicio_fdp_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_fdp_viaje_propuesto);
        mObj_txt_inicio_fdp_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_fdp_viaje_propuesto);
        mObj_lbl_inicio_nro_viaje_propuesto = (TextView) findViewById(R.id.lbl_inicio_nro_viaje_propuesto);
        mObj_txt_inicio_nro_viaje_propuesto = (TextView) findViewById(R.id.txt_inicio_nro_viaje_propuesto);
        mObj_rg_datos_cierre_fdp = (RadioGroup) findViewById(R.id.rg_datos_cierre_fdp);
        mObj_rb_datos_cierre_fdp_contado = (RadioButton) findViewById(R.id.rb_datos_cierre_fdp_contado);
        mObj_rb_datos_cierre_fdp_cuenta = (RadioButton) findViewById(R.id.rb_datos_cierre_fdp_cuenta);
        mObj_rg_datos_cierre_cr = (RadioGroup) findViewById(R.id.rg_datos_cierre_cr);
        mObj_rb_datos_cierre_cr_si = (RadioButton) findViewById(R.id.rb_datos_cierre_cr_si);
        mObj_rb_datos_cierre_cr_no = (RadioButton) findViewById(R.id.rb_datos_cierre_cr_no);
        mObj_txt_datos_cierre_kms = (TextView) findViewById(R.id.txt_datos_cierre_kms);
        mObj_txt_datos_cierre_i_kms = (TextView) findViewById(R.id.txt_datos_cierre_i_kms);
        mObj_txt_datos_cierre_hh_espera = (EditText) findViewById(R.id.txt_datos_cierre_hh_espera);
        mObj_txt_datos_cierre_mm_espera = (EditText) findViewById(R.id.txt_datos_cierre_mm_espera);
        mObj_txt_datos_cierre_i_espera = (TextView) findViewById(R.id.txt_datos_cierre_i_espera);
        mObj_txt_datos_cierre_peajes = (TextView) findViewById(R.id.txt_datos_cierre_peajes);
        mObj_txt_datos_cierre_estacionamiento = (TextView) findViewById(R.id.txt_datos_cierre_estacionamiento);
        mObj_txt_datos_cierre_i_total = (TextView) findViewById(R.id.txt_datos_cierre_i_total);

        mB_add_viaje_r = (LinearLayout) findViewById(R.id.b_add_viaje_r);
        mObj_blk_ori_des_provisorio = (LinearLayout) findViewById(R.id.blk_ori_des_provisorio);
        mRv_viajes_r = (RecyclerView) findViewById(R.id.rv_viajes_r);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRv_viajes_r.setLayoutManager(mLayoutManager);
        mClear = (Button) findViewById(R.id.clear);
        // The start and clear buttons, the add-trip block and every optional row are hidden before
        // the extras are read, so with no extras or no usable record the screen shows none of
        // them; the three action controls are never made visible again in this class.
        mObj_b_inicio_civ = (Button) findViewById(R.id.b_inicio_civ);
        //...esconden los elementos de iniciar viaje...
        mObj_txt_inicio_horario_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_horario_viaje_propuesto.setVisibility(View.GONE);

        //esconde los textview (cabecera) y textview (contenido) de cliente
        mObj_lbl_inicio_mos_empresa_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_mos_empresa_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_mos_ccostos_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_mos_ccostos_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_mos_cliente_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_mos_cliente_viaje_propuesto.setVisibility(View.GONE);
        //esconde los textview (cabecera) y textview (contenido) del nombre de pasajero
        mObj_lbl_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_tel_pasajero_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_tel_pasajero_viaje_propuesto.setVisibility(View.GONE);
        mB_add_viaje_r.setVisibility(View.GONE);
        mObj_b_inicio_civ.setVisibility(View.GONE);
        mClear.setVisibility(View.GONE);
        mObj_lbl_inicio_notas_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_notas_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_fdp_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_fdp_viaje_propuesto.setVisibility(View.GONE);
        mObj_lbl_inicio_nro_viaje_propuesto.setVisibility(View.GONE);
        mObj_txt_inicio_nro_viaje_propuesto.setVisibility(View.GONE);

        //... radio group...
        mObj_rg_datos_cierre_fdp.setEnabled(false);
        // The closing section is display-only: its radios and fields are disabled here, and
        // setChecked and setText further down still work on disabled views.
        mObj_rb_datos_cierre_fdp_contado.setEnabled(false);
        mObj_rb_datos_cierre_fdp_cuenta.setEnabled(false);
        mObj_rg_datos_cierre_cr.setEnabled(false);
        mObj_rb_datos_cierre_cr_si.setEnabled(false);
        mObj_rb_datos_cierre_cr_no.setEnabled(false);
        mObj_txt_datos_cierre_kms.setEnabled(false);
        mObj_txt_datos_cierre_i_kms.setEnabled(false);
        mObj_txt_datos_cierre_hh_espera.setEnabled(false);
        mObj_txt_datos_cierre_mm_espera.setEnabled(false);
        mObj_txt_datos_cierre_i_espera.setEnabled(false);
        mObj_txt_datos_cierre_peajes.setEnabled(false);
        mObj_txt_datos_cierre_estacionamiento.setEnabled(false);
        mObj_txt_datos_cierre_i_total.setEnabled(false);

        // Without extras nothing is parsed or shown, no service is started, and the final log
        // reports lc_id_viaje as 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lc_id_viaje = extras.getInt("id_viaje");
            mString_registro = extras.getString("string_obj_viaje");
            // A missing record string returns before the globals load, the service start and all
            // display code, leaving only the static layout with everything optional hidden.
            if (mString_registro == null) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje mString_registro == null");
                return;
            }
            // Loads the saved settings into Ac_global before the g_vop_65000 flags are tested
            // below; moving this after those checks would test whatever values the globals held
            // before.
            Ac_global.sharedpreferences_to_ac_global(getApplicationContext());
            try {
                // getInt, getString and getDouble throw JSONException on a missing or wrong-typed
                // key, so on a failure the fields read before it keep their parsed values and the
                // rest keep their defaults; display then continues with that mix. For example, if
                // id_forma_de_pago_viaje is missing, the code stays 0 and the closing section
                // checks the account radio.
                mObj_registro = new JSONObject(mString_registro);
                mVa_id_viaje = mObj_registro.getInt("id_viaje"); //id_viaje
                mVa_nro_viaje = mObj_registro.getInt("nro_viaje"); //nro_viaje
                mVa_horario_viaje = Ac_global.mi_html(mObj_registro.getString("horario_viaje")); //horario_viaje
                mVa_mos_empresa_viaje = Ac_global.mi_html(mObj_registro.getString("mos_empresa_viaje")); //mos_empresa_viaje
                mVa_mos_ccostos_viaje = Ac_global.mi_html(mObj_registro.getString("mos_ccostos_viaje")); //mos_ccostos_viaje
                mVa_mos_cliente_viaje = Ac_global.mi_html(mObj_registro.getString("mos_cliente_viaje")); //mos_cliente_viaje
                mVa_mos_pasajero_viaje = Ac_global.mi_html(mObj_registro.getString("mos_pasajero_viaje")); //mos_pasajero_viaje
                mVa_nom_pasajero_viaje = Ac_global.mi_html(mObj_registro.getString("nom_pasajero_viaje")); //nom_pasajero_viaje
                mVa_tel_contacto_viaje = Ac_global.mi_html(mObj_registro.getString("tel_contacto_viaje")); //tel_contacto_viaje
                mVa_origen_viaje = Ac_global.mi_html(mObj_registro.getString("origen_viaje")); //origen_viaje
                mVa_destino_viaje = Ac_global.mi_html(mObj_registro.getString("destino_viaje")); //destino_viaje
                mVa_notas_viaje = Ac_global.mi_html(mObj_registro.getString("notas_viaje")); //notas_viaje
                // Maps the payment code to a label: 1 gives "Contado", 2 gives "Cuenta corriente",
                // any other value gives "", which later keeps the payment row hidden.
                Integer lc_fdp_viaje = mObj_registro.getInt("id_forma_de_pago_viaje");
                if (lc_fdp_viaje.equals(1)) {
                    mVa_fdp_viaje = "Contado";
                } else {
                    if (lc_fdp_viaje.equals(2)) {
                        mVa_fdp_viaje = "Cuenta corriente";
                    } else {
                        mVa_fdp_viaje = "";
                    }
                }
                mVa_hh_espera_viaje = mObj_registro.getInt("hh_espera_viaje");
                mVa_mm_espera_viaje = mObj_registro.getInt("mm_espera_viaje");
                // The same key is read a second time into its own field, which drives the closing
                // radio; that radio treats every value other than 1 as account, while the label
                // above only knows 1 and 2.
                mVa_id_forma_de_pago_viaje = mObj_registro.getInt("id_forma_de_pago_viaje"); //id_forma_de_pago_viaje
                mVa_cr_viaje = mObj_registro.getInt("cr_viaje"); //cr_viaje
                mVa_id_tarifa_viaje = mObj_registro.getInt("id_tarifa_viaje"); //id_tarifa_viaje
                mVa_id_tarifa_2_viaje = mObj_registro.getInt("id_tarifa_2_viaje"); //id_tarifa_2_viaje
                mVa_kms_viaje = mObj_registro.getDouble("kms_viaje"); //kms_viaje
                mVa_importe_kms_viaje = mObj_registro.getDouble("importe_kms_viaje"); //importe_kms_viaje
                mVa_importe_espera_viaje = mObj_registro.getDouble("importe_espera_viaje"); //importe_espera_viaje
                mVa_peajes_viaje = mObj_registro.getDouble("peajes_viaje"); //peajes_viaje
                mVa_estacionamiento_viaje = mObj_registro.getDouble("estacionamiento_viaje"); //estacionamiento_viaje
                mVa_importe_total_viaje = mObj_registro.getDouble("importe_total_viaje"); //importe_total_viaje
                Log.e(Ac_global.mLog, "Ac_detalle_viaje nro_viaje = " + mVa_nro_viaje);
            } catch (JSONException e) {
                Log.e(Ac_global.mLog, "Ac_detalle_viaje mString_registro no es json = " + mString_registro);
                e.printStackTrace();
            }

            /*-------------- manejo el teclado ----------------------------------------------
            * esto hace que cuando entras la ventana NO se abre el teclado sino cuando hacen click en un editext
            */
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


            /*-------------- INICIO DE VIAJE ---------------------------------------*/

            // muestra o esconde horario segun global g_vop_65000_mostrar_horario
            if (Ac_global.g_vop_65000_mostrar_horario.equals("si")) {
                // Only the exact string "si" shows the row; any other value, including "SI",
                // leaves it hidden.
                mObj_txt_inicio_horario_viaje_propuesto.setText(mVa_horario_viaje);
                mObj_txt_inicio_horario_viaje_propuesto.setVisibility(View.VISIBLE);
                mObj_lbl_inicio_horario_viaje_propuesto.setVisibility(View.VISIBLE);
            }

            // muestra o esconde datos del cliente segun la global g_vop_65000_mostrar_cliente
            if (Ac_global.g_vop_65000_mostrar_cliente.equals("si")) {
                // trae primero los datos de empresa...
                if (!mVa_mos_empresa_viaje.equals("")) {
                    // Company data takes precedence: when both company and client text are
                    // non-empty, only the company row appears, and the client row is shown only
                    // when the company text is "".
                    mObj_txt_inicio_mos_empresa_viaje_propuesto.setText(mVa_mos_empresa_viaje);
                    mObj_txt_inicio_mos_empresa_viaje_propuesto.setVisibility(View.VISIBLE);
                    mObj_lbl_inicio_mos_empresa_viaje_propuesto.setVisibility(View.VISIBLE);
                } else {  // de NO haber datos de empresa vienen los datos de cliente primario
                    if (!mVa_mos_cliente_viaje.equals("")) {
                        mObj_txt_inicio_mos_cliente_viaje_propuesto.setText(mVa_mos_cliente_viaje);
                        mObj_txt_inicio_mos_cliente_viaje_propuesto.setVisibility(View.VISIBLE);
                        mObj_lbl_inicio_mos_cliente_viaje_propuesto.setVisibility(View.VISIBLE);
                    }
                }
                // muestra datos del centro de costos si viene en la consulta de viajes
                if (!mVa_mos_ccostos_viaje.equals("")) {
                    // The cost-centre row does not depend on the company or client choice; it
                    // appears whenever the client flag is "si" and its text is non-empty.
                    mObj_txt_inicio_mos_ccostos_viaje_propuesto.setText(mVa_mos_ccostos_viaje);
                    mObj_txt_inicio_mos_ccostos_viaje_propuesto.setVisibility(View.VISIBLE);
                    mObj_lbl_inicio_mos_ccostos_viaje_propuesto.setVisibility(View.VISIBLE);
                }
            }

            //muestra o esconde el nombre del contacto segun la global g_vop_65000_mostrar_nom_pasajero
            if (Ac_global.g_vop_65000_mostrar_nom_pasajero.equals("si")) {
                // trae primero los datos de la ventana...
                if (!mVa_nom_pasajero_viaje.equals("")) {
                    // The passenger name row prefers nom_pasajero_viaje and falls back to
                    // mos_pasajero_viaje, writing either into the same view, so at most one of the
                    // two is ever displayed.
                    mObj_txt_inicio_nom_pasajero_viaje_propuesto.setText(mVa_nom_pasajero_viaje);
                    mObj_txt_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                    mObj_lbl_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                } else {  // de NO haber datos en la ventana vienen los datos de la consulta de viajes
                    if (!mVa_mos_pasajero_viaje.equals("")) {
                        mObj_txt_inicio_nom_pasajero_viaje_propuesto.setText(mVa_mos_pasajero_viaje);
                        mObj_txt_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                        mObj_lbl_inicio_nom_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                    }
                }
            }

            //muestra o esconde el telefono del contacto segun la global g_vop_65000_mostrar_tel_contacto
            if (Ac_global.g_vop_65000_mostrar_tel_contacto.equals("si")) {
                // The phone row needs both the flag and a non-empty number; an empty number keeps
                // it hidden even when the flag is "si".
                if (!mVa_tel_contacto_viaje.equals("")) {
                    mObj_txt_inicio_tel_pasajero_viaje_propuesto.setText(mVa_tel_contacto_viaje);
                    mObj_txt_inicio_tel_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                    mObj_lbl_inicio_tel_pasajero_viaje_propuesto.setVisibility(View.VISIBLE);
                }
            }

            //muestra o esconde notas segun la variable mVa_notas_viaje...
            if (!mVa_notas_viaje.equals("")) {
                // Notes are not governed by any global flag; any non-empty notes text is shown.
                mObj_txt_inicio_notas_viaje_propuesto.setText(Ac_global.mi_html(mVa_notas_viaje));
                mObj_txt_inicio_notas_viaje_propuesto.setVisibility(View.VISIBLE);
                mObj_lbl_inicio_notas_viaje_propuesto.setVisibility(View.VISIBLE);
            }

            //muestra o esconde forma de pago segun la global g_vop_65000_mostrar_fdp...
            if (Ac_global.g_vop_65000_mostrar_fdp.equals("si")) {
                if (!mVa_fdp_viaje.equals("")) {
                    // The payment row needs the flag and a label from the mapping above, so codes
                    // other than 1 and 2 never show it.
                    mObj_txt_inicio_fdp_viaje_propuesto.setText(Ac_global.mi_html(mVa_fdp_viaje));
                    mObj_txt_inicio_fdp_viaje_propuesto.setVisibility(View.VISIBLE);
                    mObj_lbl_inicio_fdp_viaje_propuesto.setVisibility(View.VISIBLE);
                }
            }

            //muestra el nro de viaje segun la global g_vop_65000_mostrar_nro_viaje...
            if (Ac_global.g_vop_65000_mostrar_nro_viaje.equals("si")) {
                // The trip number is shown whenever the flag is "si", including the default 0 when
                // the record had no usable nro_viaje.
                mObj_txt_inicio_nro_viaje_propuesto.setText(mVa_nro_viaje.toString());
                mObj_txt_inicio_nro_viaje_propuesto.setVisibility(View.VISIBLE);
                mObj_lbl_inicio_nro_viaje_propuesto.setVisibility(View.VISIBLE);
            }
            // obtener los direcciones de este viaje
            Intent obtener_direcciones = new Intent(getApplicationContext(), IS_obtener_direcciones_r.class);
            Bundle mBundle_is = new Bundle();
            mBundle_is.putInt("id_viaje", lc_id_viaje);
            mBundle_is.putInt("guardar_en",2);
            obtener_direcciones.putExtras(mBundle_is);
            getApplicationContext().startService(obtener_direcciones);
            // opciones de cierre..
            if (mVa_id_forma_de_pago_viaje.equals(1)) {
                // Payment radio: 1 checks cash, every other value, including the default 0, checks
                // account.
                mObj_rb_datos_cierre_fdp_contado.setChecked(true);
            } else {
                mObj_rb_datos_cierre_fdp_cuenta.setChecked(true);
            }
            // Return-trip radio: 1 checks yes, every other value checks no.
            if (mVa_cr_viaje.equals(1)) {
                mObj_rb_datos_cierre_cr_si.setChecked(true);
            } else {
                mObj_rb_datos_cierre_cr_no.setChecked(true);
            }
            // Double.toString keeps the decimal part, so 12.5 shows as "12.5" and a whole 1500
            // shows as "1500.0"; no currency or rounding is applied.
            mObj_txt_datos_cierre_kms.setText(mVa_kms_viaje.toString());
            mObj_txt_datos_cierre_i_kms.setText(mVa_importe_kms_viaje.toString());
            mObj_txt_datos_cierre_hh_espera.setText(mVa_hh_espera_viaje.toString());
            mObj_txt_datos_cierre_mm_espera.setText(mVa_mm_espera_viaje.toString());

            mObj_txt_datos_cierre_i_espera.setText(mVa_importe_espera_viaje.toString());
            mObj_txt_datos_cierre_peajes.setText(mVa_peajes_viaje.toString());
            mObj_txt_datos_cierre_estacionamiento.setText(mVa_estacionamiento_viaje.toString());
            mObj_txt_datos_cierre_i_total.setText(mVa_importe_total_viaje.toString());

        }
        // Logged on every path except the early return for a null record string.
        Log.e(Ac_global.mLog, "lc_id_viaje = " + lc_id_viaje);
    }

    @Override
    public void onResume() {
        // Each time the screen comes to the front it records itself as the current, foreground
        // screen both in Ac_global and in opugno.txt; commit writes synchronously, so the stored
        // state is up to date before the receiver is registered.
        super.onResume();
        Log.e(Ac_global.mLog, "Ac_detalle_viaje onResume");
        Ac_global.estado_de_la_app = "foreground";
        Ac_global.ventana_actual = "Ac_detalle_viaje";
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("estado_de_la_app", Ac_global.estado_de_la_app);
        editor.putString("ventana_actual", Ac_global.ventana_actual);
        editor.commit();
        // Refreshes the bar on each resume, so changes made while another screen was in front show
        // on return.
        refresh_x_bar();
        // Registration here pairs with the unregister in onPause, so the receiver exists only
        // while the screen is resumed and is never registered twice; a broadcast sent while paused
        // is not delivered, so a 777 sent then leaves the list unfilled until another one arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_ac_detalle_viaje,
                new IntentFilter("ar.com.welvebex.msg")
        );
    }

    @Override
    public void onPause() {
        // Mirrors onResume: marks the app as background with no current screen, so a later
        // screen's onResume must set these again.
        super.onPause();
        Log.e(Ac_global.mLog, "Ac_detalle_viaje onPause");
        Ac_global.estado_de_la_app = "background";
        Ac_global.ventana_actual = "ninguna";
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("estado_de_la_app", Ac_global.estado_de_la_app);
        editor.putString("ventana_actual", Ac_global.ventana_actual);
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_ac_detalle_viaje);
    }

    /**
     * Dispatches app messages by the extra accion; LocalBroadcastManager delivers on the main
     * thread, so the view updates below run there.
     */
    private BroadcastReceiver br_ac_detalle_viaje = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Ac_global.mLog, "br_ac_detalle_viaje onReceive");
            Bundle extras = intent.getExtras();
            // An intent whose extras bundle is empty is logged and ignored.
            if (extras.isEmpty()) {
                Log.e(Ac_global.mLog, "br_ac_detalle_viaje extras esta vacio");
                return;
            }


            // A missing accion reads as 0 and falls through to the default branch, which only logs
            // it.
            Integer lc_accion = extras.getInt("accion", 0);
            switch (lc_accion) {
                // 777 rebuilds the address list from the stored records.
                case 777:
                    Log.e(Ac_global.mLog, "br_ac_detalle_viaje 777");
                    llenar_array_viajes_r();
                    break;
                // Codes 1001 to 1003 only show a toast and refresh the bar; none of them touches
                // the trip data or the address list.
                case 1001:
                    Toast.makeText(Ac_detalle_viaje.this, "Propuesta de viaje", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_ac_detalle_viaje propuesta de viaje");
                    refresh_x_bar();
                    break;
                case 1002:
                    Toast.makeText(Ac_detalle_viaje.this, "Actualización de estado", Toast.LENGTH_SHORT).show();
                    Log.e(Ac_global.mLog, "br_ac_detalle_viaje - Actualización de estado");
                    refresh_x_bar();
                    break;
                case 1003:
                    Toast.makeText(Ac_detalle_viaje.this, "Chat recibido!", Toast.LENGTH_SHORT).show();
                    // The chat record is only logged; "nada" is logged when the extra is absent.
                    String reg_chat = extras.getString("reg_chat", "nada");
                    Log.e(Ac_global.mLog, "br_ac_detalle_viaje chat recibido = " + reg_chat);
                    refresh_x_bar();
                    break;
                default:
                    Log.e(Ac_global.mLog, "br_ac_detalle_viaje lc_accion no contemplada = " + lc_accion);
            }


        }
    };

    /**
     * Rebuilds the address list from shared preferences: reads the stored count, parses each
     * indexed record, and then creates or notifies the adapter. It is called on each 777
     * broadcast, so it must leave the list correct however many times it runs.
     */
    public void llenar_array_viajes_r() {
        // Clearing first keeps repeated 777 broadcasts from appending the same addresses again.
        mDataset.clear();
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("opugno.txt", Context.MODE_PRIVATE);
        // The count decides how many indexed keys are read; 0 or a missing key skips straight to
        // the else branch.
        Integer lc_total_direcciones = sharedpreferences.getInt("total_direcciones_consulta", 0);
        if (lc_total_direcciones > 0) {
            for (int x = 0; x < lc_total_direcciones; x++) {
                // Keys run from 0 to count minus one, so a count of 3 reads reg_dir_r_c_0,
                // reg_dir_r_c_1 and reg_dir_r_c_2; a missing key returns "nada", which fails to
                // parse and is logged and skipped.
                String lc_reg_direcciones_r = sharedpreferences.getString("reg_dir_r_c_" + x, "nada");
                Log.e(Ac_global.mLog, "llenar_array_viajes_r. agregando a dataset " + x + " " + lc_reg_direcciones_r);
                try {
                    JSONObject reg_dir = new JSONObject(lc_reg_direcciones_r);
                    // Each entry is parsed and then serialised again, so only records that are
                    // valid JSON reach the list.
                    mDataset.add(reg_dir.toString()); // acá debe ir el objeto directamente
                    // The provisional origin and destination block is hidden once any record
                    // parses.
                    mObj_blk_ori_des_provisorio.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e(Ac_global.mLog, "llenar_array_viajes_r. lc_reg_direcciones_r[" + x + "] en sharedpreferences no es json = " + lc_reg_direcciones_r);
                }
            }
            // The first fill builds the adapter over mDataset; later fills only notify, because
            // the adapter was constructed with this same list.
            if (mAdapter == null) {
                mAdapter = new Ad_viajes_r(mDataset);
                mRv_viajes_r.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // Hidden whenever the count is positive, even if every record failed to parse and the
            // list is empty.
            mObj_blk_ori_des_provisorio.setVisibility(View.GONE);
        } else {
            // With a count of zero the list was already cleared above; a list already shown is
            // told so.
            Log.e(Ac_global.mLog, "llenar_array_viajes_r en consulta de viajes. La cantidad de destinos es cero.");
            // Only notified when an adapter exists; before the first fill there is nothing
            // attached to refresh, and the provisional block keeps its current visibility.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
