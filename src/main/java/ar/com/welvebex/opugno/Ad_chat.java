/*
 * Shows chat messages in a RecyclerView, each item a JSON string from the list given to the
 * constructor. getItemViewType reads id_tipo_chat: 1 gives the text layout, and any other value
 * gives the voice layout with a play button and a seek bar. onBindViewHolder fills in the author
 * and time, aligns and colours the card by chat_del_chofer, and sets either the text or a play
 * listener. Each voice holder owns its MediaPlayer, which streams BuildConfig.url_audio plus
 * archivo_chat. An mIsPlaying flag toggles play and stop, and updateSeekBarTime moves the seek bar
 * every 100 ms while playing.
 */
package ar.com.welvebex.opugno;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad_chat extends RecyclerView.Adapter<Ad_chat.ViewHolder> {

    /**
     * The constructor keeps the caller's list itself, so items the caller adds later show up only
     * after the adapter is notified, as RecyclerView requires.
     */
    private ArrayList<String> mDataSet;

    public Ad_chat(ArrayList<String> mDataSet) {

        this.mDataSet = mDataSet;

        Log.e(Ac_global.mLog, "Ad_chat constructor");

    }

    @Override
    public int getItemViewType(int position) {

        // Defaults to 1, so an item that does not parse, or has no id_tipo_chat, is drawn with the
        // text layout.
        Integer lc_tipo_chat = 1;

        try {

            JSONObject obj = new JSONObject(mDataSet.get(position));

            lc_tipo_chat = obj.getInt("id_tipo_chat");
            Log.d(Ac_global.mLog, "getItemViewType lc_tipo_chat " + lc_tipo_chat);

        } catch (JSONException e) {
            Log.e(Ac_global.mLog, "getItemViewType - no se puede convertir a JSONObject");
        }

         return lc_tipo_chat;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Create a new view.

        Log.e(Ac_global.mLog, "ViewHolder onCreateViewHolder, viewType = " + viewType);

        // Example: id_tipo_chat 2 reaches here as viewType 2 and inflates the voice row.
        if (viewType == 1) { //chat de texto

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.ly_row_chat_text, viewGroup, false);

            return new ViewHolder(v, viewType);

        } else {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.ly_row_chat_voice, viewGroup, false);

            return new ViewHolder(v, viewType);
        }



    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element

        Log.d(Ac_global.mLog, "onBindViewHolder - position = " + position);

        JSONObject obj;
        // These defaults mean a failed parse still binds empty strings and takes the text branch
        // below.
        Integer lc_id_tipo_chat = 1;
        String lc_texto_chat = "";
        Integer lc_chat_del_chofer;
        String lc_fh_creado_chat = "";
        String lc_mos_operador_chat = "";

        try {

            obj = new JSONObject(mDataSet.get(position));

            lc_id_tipo_chat = obj.getInt("id_tipo_chat");
            lc_chat_del_chofer = obj.getInt("chat_del_chofer");
            // Html.fromHtml turns markup and entities into styled text, and toString() keeps only
            // the plain characters.
            lc_texto_chat = Html.fromHtml(obj.getString("texto_chat")).toString();
            lc_fh_creado_chat = Html.fromHtml(obj.getString("fh_creado_chat")).toString();
            lc_mos_operador_chat = Html.fromHtml(obj.getString("mos_operador_chat")).toString();

            // 1 puts the card on the right with an orange author, and 0 on the left with a blue
            // author. Any other value appends "****" and leaves the layout params and colour from
            // the holder's last bind.
            if (lc_chat_del_chofer.equals(1)) {
                viewHolder.mTv_autor_chat.setTextColor(Color.parseColor("#f49701"));
                LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parametros.gravity = Gravity.RIGHT;
                // New params are set on every bind because holders are recycled. Without this, a
                // card would keep the alignment of the item it showed before.
                viewHolder.mMy_card_chat.setLayoutParams(parametros);

            } else if (!lc_chat_del_chofer.equals(0)) { //chat_del_chofer es <> 0 y <> 1, algo raro se recibió
                lc_texto_chat = lc_texto_chat + "****";

            } else {
                viewHolder.mTv_autor_chat.setTextColor(Color.parseColor("#1d01f4"));
                LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parametros.gravity = Gravity.LEFT;
                viewHolder.mMy_card_chat.setLayoutParams(parametros);
            }

        } catch (JSONException e) {
            Log.e(Ac_global.mLog, "onBindViewHolder - no se puede convertir a JSONObject");
        }

        // Set outside the try, so even a failed parse overwrites what the recycled holder showed
        // before.
        viewHolder.mTv_autor_chat.setText(lc_mos_operador_chat);
        viewHolder.mTv_fh_creado_chat.setText(lc_fh_creado_chat);

        if (lc_id_tipo_chat.equals(1)) {
            viewHolder.mTv_chat_text.setText(lc_texto_chat);
        } else {

            //escuchar audio
            viewHolder.mImg_play_chat_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(Ac_global.mLog, "Voz " + viewHolder.getAdapterPosition() +" clicked.");
                    // mIsPlaying decides whether a click stops or starts playback. Every start
                    // creates a new MediaPlayer and releases the one before.
                    if (viewHolder.mIsPlaying) {
                        viewHolder.mIsPlaying = false;
                        viewHolder.mImg_play_chat_voice.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        //detener la reproducción en curso, también mientras se carga
                        if (viewHolder.mPlayer != null) {
                            viewHolder.durationHandler.removeCallbacks(viewHolder.updateSeekBarTime);
                            viewHolder.mChat_seekbar.setProgress(0);
                            viewHolder.mPlayer.release();
                        }

                    } else {
                        viewHolder.mIsPlaying = true;

                        JSONObject obj;
                        String lc_archivo_chat = "";

                        try {
                            // Reads the item at the position the holder has when clicked, not the
                            // position captured at bind time, so the file matches the item now
                            // shown.
                            obj = new JSONObject(mDataSet.get(viewHolder.getAdapterPosition()));
                            lc_archivo_chat = obj.getString("archivo_chat");
                        } catch (JSONException e) {
                            Log.e(Ac_global.mLog, "onBindViewHolder - no se puede convertir a JSONObject");
                        }

                        try {

                            viewHolder.mImg_play_chat_voice.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                            // Releases the player from an earlier play before creating a new one,
                            // so each holder keeps at most one player.
                            if (viewHolder.mPlayer != null) {
                                viewHolder.mPlayer.release();
                            }
                            viewHolder.mPlayer = new MediaPlayer();
                            viewHolder.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            viewHolder.mPlayer.setDataSource(BuildConfig.url_audio + lc_archivo_chat);
                            // prepareAsync() loads the remote file off the thread that handles the
                            // click; playback starts once it is ready.
                            viewHolder.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    // Once the stream is ready, playback starts, the seek bar's
                                    // maximum becomes the duration in milliseconds, and the first
                                    // progress update runs 100 ms later.
                                    mediaPlayer.start();

                                    Integer finalTime = mediaPlayer.getDuration();
                                    viewHolder.mChat_seekbar.setMax(finalTime);

                                    viewHolder.durationHandler.postDelayed(viewHolder.updateSeekBarTime, 100);
                                }
                            });
                            viewHolder.mPlayer.prepareAsync();

                            // On completion the icon, seek bar and flag are reset, but the player
                            // is only released on the next click.
                            viewHolder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    viewHolder.mImg_play_chat_voice.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                                    viewHolder.mChat_seekbar.setProgress(0);
                                    viewHolder.mIsPlaying = false;
                                }
                            });

                        } catch (Exception e) {
                            // The flag and the icon are reset so the next click tries to play again.
                            viewHolder.mIsPlaying = false;
                            viewHolder.mImg_play_chat_voice.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                            Log.e(Ac_global.mLog, "Error en escuchar_audio_chat_server()");
                        }
                    }
                }
            });

        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        CardView mMy_card_chat;
        TextView mTv_chat_text, mTv_autor_chat, mTv_fh_creado_chat;
        SeekBar mChat_seekbar;
        ImageView mImg_play_chat_voice;
        MediaPlayer mPlayer;
        /**
         * Created while the holder is built in onCreateViewHolder, so its posted runnables run on
         * that same thread.
         */
        Handler durationHandler = new Handler();
        Boolean mIsPlaying = false;

        public ViewHolder(final View v, int viewType) {
            super(v);

            // The holder is not bound yet, so this logs RecyclerView.NO_POSITION (-1).
            Log.d(Ac_global.mLog, "ViewHolder getAdapterPosition() = " + getAdapterPosition());

            mMy_card_chat = v.findViewById(R.id.my_card_chat);
            mTv_chat_text = v.findViewById(R.id.tv_chat_text);
            mTv_autor_chat = v.findViewById(R.id.tv_autor_chat);
            mTv_fh_creado_chat = v.findViewById(R.id.tv_fh_creado_chat);

            if (viewType==1) {

                Log.d(Ac_global.mLog, "creando listener para texto.");

                // Define click listener for the ViewHolder's View.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(Ac_global.mLog, "Click en texto ");
                    }
                });

            } else {

                Log.d(Ac_global.mLog, "creando listener para voz.");

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(Ac_global.mLog, "Click en voz ");

                    }
                });

                // Only voice rows look these up; in text holders both stay null, and only voice
                // items set a play listener.
                mImg_play_chat_voice = v.findViewById(R.id.img_play_chat);
                mChat_seekbar = v.findViewById(R.id.chat_seekbar);
            }

        }

        /**
         * Each run copies the player's position into the seek bar. While mIsPlaying is true it
         * posts itself again after 100 ms; once the flag is false it sets the bar to 0 and stops.
         * A stop click also removes any pending run.
         */
        private Runnable updateSeekBarTime = new Runnable() {
            @Override
            public void run() {

                //get current position
                Integer currentPosition = mPlayer.getCurrentPosition();
                //set seekbar progress
                mChat_seekbar.setProgress(currentPosition);

                //repeat yourself that again in 100 miliseconds
                if (mIsPlaying) {
                    durationHandler.postDelayed(this, 100);
                } else {
                    mChat_seekbar.setProgress(0);
                }

            }
        };

    }
}
