/*
 * Shows a list of trips in a RecyclerView, where each dataset entry is the JSON text of one trip
 * and is parsed again every time a row is bound or clicked. onCreateViewHolder inflates
 * ly_row_viaje, and the ViewHolder looks up its five text views and installs a click listener.
 * onBindViewHolder fills those views from the JSON at that position. A click parses the entry at
 * the holder's current adapter position and opens Ac_detalle_viaje with it. The adapter keeps the
 * list it was given rather than a copy, so the owner must call the notify methods after changing
 * that list.
 */
package ar.com.welvebex.opugno;

import static ar.com.welvebex.opugno.Ac_global.mLog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad_viajes extends RecyclerView.Adapter<Ad_viajes.ViewHolder> {

    /**
     * Each element is the JSON text of one trip; both bind and click read keys from it, and
     * getItemCount returns its size.
     */
    private ArrayList<String> mDataSet;

    // Adapters Constructor
    public Ad_viajes(ArrayList<String> dataSet) {
        mDataSet = dataSet;
        Log.e(mLog,"Ad_viajes constructor");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Log.e(mLog,"ViewHolder onCreateViewHolder, viewType = " + viewType);
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.ly_row_viaje, parent, false);

        return new ViewHolder(v, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Log.d(mLog,"onBindViewHolder - position = " + position);

        // These defaults are used when the JSON can't be parsed or a key is missing: empty texts,
        // an amount of 0.0 and payment form 0, which colours the amount red. Keys read before the
        // failing key keep their parsed values.
        Integer lc_forma_de_pago_viaje = 0;

        String  lc_fecha_viaje   = "";
        String  lc_hora_viaje    = "";
        String  lc_origen_viaje  = "";
        String  lc_destino_viaje = "";
        Double  lc_importe_total_viaje = 0.0;

        try {
            JSONObject json = new JSONObject(mDataSet.get(position));

            lc_forma_de_pago_viaje = json.getInt("id_forma_de_pago_viaje");
            lc_fecha_viaje         = json.getString("fecha_viaje");
            lc_hora_viaje          = json.getString("hora_viaje");
            // Html.fromHtml turns HTML entities and tags in the addresses into plain text, so
            // &amp; becomes &.
            lc_origen_viaje        = Html.fromHtml(json.getString("origen_viaje")).toString();
            lc_destino_viaje       = Html.fromHtml(json.getString("destino_viaje")).toString();
            lc_importe_total_viaje = json.getDouble("importe_total_viaje");

        } catch (JSONException e) {
            Log.e(mLog,"onBindViewHolder - no se puede convertir a JSONObject");
        }

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.mTv_row_viaje_fecha.setText(lc_fecha_viaje);
        holder.mTv_row_viaje_hora.setText(lc_hora_viaje);
        holder.mTv_row_viaje_origen.setText(lc_origen_viaje);
        holder.mTv_row_viaje_destino.setText(lc_destino_viaje);
        // Double.toString gives the raw numeric form, so an amount of 1500 shows as 1500.0.
        holder.mTv_row_viaje_importe.setText(lc_importe_total_viaje.toString());

        // Both branches set the colour because holders are recycled; without the else a row could
        // keep the black of an earlier trip. Only payment form 1 is shown in black, and any other
        // value is shown in red.
        if (lc_forma_de_pago_viaje.equals(1)) {
            holder.mTv_row_viaje_importe.setTextColor(Color.BLACK);
        } else {
            holder.mTv_row_viaje_importe.setTextColor(Color.RED);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same constant view type, so all rows share one holder pool; the
        // ViewHolder receives this viewType but does not use it.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTv_row_viaje_fecha;
        TextView mTv_row_viaje_hora;
        TextView mTv_row_viaje_origen;
        TextView mTv_row_viaje_destino;
        TextView mTv_row_viaje_importe;

        public ViewHolder(View v, int viewType) {
            super(v);

            Log.d(mLog,"ViewHolder getAdapterPosition() = " + getAdapterPosition());
            Log.d(mLog,"creando listener para viaje");
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Log.d(mLog,"Click en el viaje. pos = " + getAdapterPosition());
                    Integer   lc_id_viaje = 0;
                    try {
                        // The position is read when the click happens, not captured at bind, so
                        // the click opens whichever trip the row shows now.
                        JSONObject json = new JSONObject(mDataSet.get(getAdapterPosition())); 
                        lc_id_viaje = json.getInt("id_viaje");
                                                                           
                        Context context = v.getContext();

                        Intent i = new Intent(context, Ac_detalle_viaje.class);

                        i.putExtra("accion"         , 1);
                        i.putExtra("id_viaje"       , lc_id_viaje);

                        // The whole trip is passed as JSON text alongside its id, so the detail
                        // screen gets every field of the row. If parsing or the id lookup fails,
                        // no activity starts and the log below shows id 0.
                        i.putExtra("string_obj_viaje", json.toString());

                        context.startActivity(i);
                    } catch (JSONException e) {
                        Log.e(mLog,"Click en el viaje - no se puede convertir a JSONObject el id del viaje");
                    }


                    Log.d(mLog,"mostrar id_viaje = " + lc_id_viaje);
                }
            });
            mTv_row_viaje_fecha   = (TextView)  v.findViewById(R.id.tv_row_viaje_fecha);
            mTv_row_viaje_hora    = (TextView)  v.findViewById(R.id.tv_row_viaje_hora);
            mTv_row_viaje_origen  = (TextView)  v.findViewById(R.id.tv_row_viaje_origen);
            mTv_row_viaje_destino = (TextView)  v.findViewById(R.id.tv_row_viaje_destino);
            mTv_row_viaje_importe = (TextView)  v.findViewById(R.id.tv_row_viaje_importe);
        }
    }
}
