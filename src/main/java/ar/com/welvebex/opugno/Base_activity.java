/*
 * Gives activities shared helpers: a long toast, an overridable click handler, and refresh_x_bar.
 * refresh_x_bar switches the chat and car icons of a bar between black and green, based on two
 * counters kept in the opugno.txt preferences.
 */
package ar.com.welvebex.opugno;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;


public abstract class Base_activity extends Activity {
    protected void show_toast(String message)
    {
        // Create a simple Toast notification with a LENGTH_LONG duration
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void show_simple_dialog(String message)
    {
    }

    /**
     * Subclasses can override this handler; the base version only shows a toast.
     */
    protected void b_x_click (View view)
    {
        Toast.makeText(this, "Click en super class!!!", Toast.LENGTH_LONG).show();
    }
    
    /**
     * The current layout must contain b_x_bar_car and b_x_bar_chat, so call this after
     * setContentView. A counter of 0, or a missing key, gives the black icon, and any other value
     * gives the green one. IS_actualizar_estado writes the propuestas_de_viaje counter.
     */
    protected void refresh_x_bar ()
    {
        SharedPreferences      settings;
        
        settings = getSharedPreferences("opugno.txt", MODE_PRIVATE);
        Integer lc_chat_pendientes = settings.getInt("chats_pendientes", 0);
        Integer lc_propuesta_de_viaje = settings.getInt("propuestas_de_viaje", 0);

        ImageView b_x_bar_car  = (ImageView)   findViewById(R.id.b_x_bar_car);
        ImageView b_x_bar_chat  = (ImageView)   findViewById(R.id.b_x_bar_chat);

        if (lc_chat_pendientes.equals(0))
        {
            b_x_bar_chat.setImageResource(R.drawable.ic_chat_black_48dp);
        } else {
            b_x_bar_chat.setImageResource(R.drawable.ic_chat_verde_48dp);
        } 
        
        if (lc_propuesta_de_viaje.equals(0))
        {
            b_x_bar_car.setImageResource(R.drawable.ic_directions_car_black_48dp);
        } else {
            b_x_bar_car.setImageResource(R.drawable.ic_directions_car_green_48dp);
        } 
    }
}
