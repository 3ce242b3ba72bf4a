/*
 * Plays the propuesta_de_viaje_1 sound on each broadcast, using a new MediaPlayer whose completion
 * goes to Ac_global.liberar_sonido, the same handling as the chat reminder.
 */
package ar.com.welvebex.opugno;

import static ar.com.welvebex.opugno.Ac_global.mLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

public class Br_recordatorio_viaje extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(mLog,"Br_recordatorio_viaje onReceive");
        MediaPlayer mp = MediaPlayer.create(context, R.raw.propuesta_de_viaje_1);  
        mp.setOnCompletionListener(Ac_global.liberar_sonido);
        mp.start();                                
    }
}
