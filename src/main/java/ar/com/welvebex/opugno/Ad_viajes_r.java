/*
 * Lists the addresses of a trip (origin and destinations) as cards, where each dataset entry is
 * the JSON text of one address. onBindViewHolder parses the entry, picks a title from its order
 * number, and writes the ids, the address and the coordinates into the row's widgets. Whether a
 * row gets a working edit button depends on the global g_permitir_editar_direcciones_r, which is
 * passed to the ViewHolder as the view type. Pressing the button reads the values back from those
 * widgets and opens Ac_viaje_r, so a click only carries real values once the row has been bound.
 */
package ar.com.welvebex.opugno;

import static ar.com.welvebex.opugno.Ac_global.g_permitir_editar_direcciones_r;
import static ar.com.welvebex.opugno.Ac_global.mLog;
import static ar.com.welvebex.opugno.Ac_global.mi_html;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad_viajes_r extends RecyclerView.Adapter<Ad_viajes_r.ViewHolder> {

    private ArrayList<String> mDataSet;

    // Adapters Constructor
    public Ad_viajes_r(ArrayList<String> dataSet) {
        mDataSet = dataSet;
        Log.e(mLog,"Ad_viajes_r constructor");
    }

    @Override
    public int getItemViewType (int position)
    {
        // The same global value is returned for every position. The view type decides, when a
        // holder is created, whether it gets a working or a hidden edit button, and RecyclerView
        // reuses a holder only for rows of the same type.
        return g_permitir_editar_direcciones_r;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Log.e(mLog,"ViewHolder onCreateViewHolder, viewType = " + viewType);
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.ly_row_viaje_r, parent, false);

        return new ViewHolder(v, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Log.d(mLog,"onBindViewHolder viajes_r - position = " + position);

        // These defaults are used when parsing fails: ids 0, order 0 (titled Dirección), and an
        // empty address and coordinates, so a click would then send ids 0.
        Integer lc_id_viaje   = 0;
        Integer lc_id_viaje_r = 0;
        Integer lc_orden      = 0;
        String  lc_direccion_viaje_r = "";
        String  lc_lat_viaje_r = "";
        String  lc_lng_viaje_r = "";

        try {
            JSONObject json = new JSONObject(mDataSet.get(position));

            lc_id_viaje   = json.getInt("id_viaje");
            lc_id_viaje_r = json.getInt("id_viaje_r");
            lc_orden      = json.getInt("orden_viaje_r");
            // The address text goes through mi_html before it is shown, and that same text is what
            // the edit button later sends.
            lc_direccion_viaje_r = mi_html(json.getString("direccion_viaje_r"));
            lc_lat_viaje_r = json.getString("lat_viaje_r");
            lc_lng_viaje_r = json.getString("lng_viaje_r");

            Log.d(mLog,"onBindViewHolder viajes_r - lc_id_viaje = "   + lc_id_viaje);
            Log.d(mLog,"onBindViewHolder viajes_r - lc_id_viaje_r = " + lc_id_viaje_r);

        } catch (JSONException e) {
            Log.e(mLog,"onBindViewHolder Ad_viajes_r - no se puede convertir a JSONObject");
        }

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (lc_orden.equals(0))
        {
            holder.mLbl_titulo_viaje_r.setText("Dirección");
        } else if (lc_orden.equals(1)) {
            holder.mLbl_titulo_viaje_r.setText("Origen");
        } else if (lc_orden.equals(2)) {
            holder.mLbl_titulo_viaje_r.setText("Destino");
        } else {
            holder.mLbl_titulo_viaje_r.setText("Destino (" + (lc_orden-1) + ")");
        }

        // The ids and coordinates are written into the row's labels because the edit listener
        // reads them back from this text, not from the dataset. The ids must stay plain integers
        // for Integer.parseInt to accept them.
        holder.mLbl_id_viaje.setText(lc_id_viaje.toString());
        holder.mLbl_id_viaje_r.setText(lc_id_viaje_r.toString());
        // Rebinding a row overwrites anything typed into the EditText with the stored address.
        holder.mEt_direccion_viaje_r.setText(lc_direccion_viaje_r);
        holder.mLbl_lat_viaje_r.setText(lc_lat_viaje_r);
        holder.mLbl_lng_viaje_r.setText(lc_lng_viaje_r);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        EditText  mEt_direccion_viaje_r;
        TextView  mLbl_id_viaje;
        TextView  mLbl_id_viaje_r;
        TextView  mLbl_titulo_viaje_r;
        TextView  mLbl_lat_viaje_r;
        TextView  mLbl_lng_viaje_r;

        TextView  mTv_fh_creado_chat;
        TextView  mTv_autor_chat;
        TextView  mTv_chat_text;
        CardView  mCard_viaje_r;
        ImageButton mImg_edit_destino;

        public ViewHolder(View v, int viewType) {
            super(v);

            Log.d(mLog,"ViewHolder getAdapterPosition() = " + getAdapterPosition());

            mCard_viaje_r          = (CardView) v.findViewById(R.id.card_viaje_r);
            mEt_direccion_viaje_r  = (EditText)  v.findViewById(R.id.et_direccion_viaje_r);
            mLbl_id_viaje          = (TextView)  v.findViewById(R.id.lbl_id_viaje);
            mLbl_id_viaje_r        = (TextView)  v.findViewById(R.id.lbl_id_viaje_r);
            mLbl_titulo_viaje_r    = (TextView)  v.findViewById(R.id.lbl_titulo_viaje_r);
            mLbl_lat_viaje_r       = (TextView)  v.findViewById(R.id.lbl_lat_viaje_r);
            mLbl_lng_viaje_r       = (TextView)  v.findViewById(R.id.lbl_lng_viaje_r);
            mImg_edit_destino      = (ImageButton)  v.findViewById(R.id.img_edit_direccion_r);

            // viewType 1 means the addresses may be edited
            if (viewType == 1) {
                Log.d(mLog,"El viaje se puede modificar");
                mImg_edit_destino.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.d(mLog,"Click en mImg_edit_destino ");

                        // The ids come from the labels set in onBindViewHolder. The address is
                        // whatever the EditText holds now, including text typed but not yet saved.
                        Integer  lc_id_viaje   = Integer.parseInt(mLbl_id_viaje.getText().toString());
                        Integer  lc_id_viaje_r = Integer.parseInt(mLbl_id_viaje_r.getText().toString());
                        String   lc_direccion_viaje_r = mEt_direccion_viaje_r.getText().toString();

                        Log.d(mLog,"mImg_edit_destino - lc_id_viaje_r = " + lc_id_viaje_r);

                        Context context = v.getContext();

                        Intent i = new Intent(context, Ac_viaje_r.class);

                        // Ac_viaje_r receives accion 2, both ids, the address, and the coordinate
                        // texts exactly as they are stored in the row's labels.
                        i.putExtra("accion", 2);
                        i.putExtra("id_viaje", lc_id_viaje);
                        i.putExtra("id_viaje_r", lc_id_viaje_r);
                        i.putExtra("direccion_viaje_r", lc_direccion_viaje_r);
                        i.putExtra("lat_viaje_r", mLbl_lat_viaje_r.getText().toString());
                        i.putExtra("lng_viaje_r", mLbl_lng_viaje_r.getText().toString());

                        context.startActivity(i);
                    }
                });
            } else {
                Log.d(mLog,"El viaje no se puede modificar");
                mImg_edit_destino.setVisibility(View.GONE);
            }
        }
    }
}
