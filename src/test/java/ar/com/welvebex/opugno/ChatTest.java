/*
 * Exercises the chat screen Ac_chat under Robolectric, with Servidor answering its requests. The
 * tests cover loading a conversation and clearing the pending-chat counter, and sending trimmed
 * text shown on the right. They also cover recording a voice note and playing it back from the
 * server URL without blocking, and releasing the recorder on destroy. The rest cover showing an
 * untyped chat as text, refusing blank input, surfacing server errors as toasts, and asking for
 * the microphone permission. The helpers open the chat through the main screen's tile, wait for
 * the list to reach a row count, lay it out so rows are bound, pick a row by position and read
 * which side its bubble sits on.
 */
package ar.com.welvebex.opugno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.welvebex.servidor.Servidor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Sesion.telefono();
    }

    private Ac_chat abrir_el_chat() throws Exception {
        // Logs in and keeps the resumed MainActivity, so its tile can be clicked.
        MainActivity main = Sesion.ingresar("jperez", "clave1").get();
        main.findViewById(R.id.ly_main_chat).performClick();
        // The intent the tile started is replayed into a real Ac_chat, so the chat opens with the
        // same extras the app would give it.
        Intent i = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Ac_chat.class, i).setup().get();
    }

    private static RecyclerView lista(Ac_chat c, int filas) {
        RecyclerView rv = c.findViewById(R.id.rv_chat);
        // Loading is asynchronous, so this waits until the adapter holds exactly filas rows. The
        // measure and layout that follow make the RecyclerView bind its rows so findViewByPosition
        // can find them.
        Anfitrion.esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == filas);
        rv.measure(0, 0);
        rv.layout(0, 0, 360, 2000);
        return rv;
    }

    private static View fila(RecyclerView rv, int pos) {
        // Scrolling and laying out again binds row pos even when it lies beyond the 2000 px the
        // first layout covered.
        rv.scrollToPosition(pos);
        rv.layout(0, 0, 360, 2000);
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    private static int lado(View fila) {
        // The side of a bubble is the gravity of my_card_chat's LinearLayout params: LEFT for
        // messages from the base, RIGHT for the driver's own.
        return ((LinearLayout.LayoutParams) fila.findViewById(R.id.my_card_chat).getLayoutParams()).gravity;
    }

    @Test
    public void carga_la_conversacion_y_envia_un_texto() throws Exception {
        // One pending chat is stored before opening. The next assertion expects opening the chat
        // to reset the count to 0.
        app.getSharedPreferences("opugno.txt", 0).edit().putInt("chats_pendientes", 1).commit();
        Ac_chat c = abrir_el_chat();
        RecyclerView rv = lista(c, 2);
        assertEquals(0, app.getSharedPreferences("opugno.txt", 0).getInt("chats_pendientes", -1));
        View primera = fila(rv, 0);
        assertEquals("Buen día, Juan", ((TextView) primera.findViewById(R.id.tv_chat_text)).getText().toString());
        assertEquals("Base", ((TextView) primera.findViewById(R.id.tv_autor_chat)).getText().toString());
        assertEquals(Gravity.LEFT, lado(primera));

        EditText entrada = c.findViewById(R.id.et_input_chat);
        // Leading and trailing spaces are typed on purpose. The row must show the trimmed "Llego
        // en 5 minutos", and any text swaps the mic for the send button.
        entrada.setText("  Llego en 5 minutos ");
        assertEquals(View.VISIBLE, c.findViewById(R.id.img_send_chat).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.img_mic_chat).getVisibility());
        c.findViewById(R.id.img_send_chat).performClick();
        lista(c, 3);
        View nueva = fila(rv, 2);
        assertEquals("Llego en 5 minutos", ((TextView) nueva.findViewById(R.id.tv_chat_text)).getText().toString());
        assertEquals(Gravity.RIGHT, lado(nueva));
        // The mic returning after the send means the input was emptied.
        assertEquals(View.VISIBLE, c.findViewById(R.id.img_mic_chat).getVisibility());

        // A new Ac_chat built without the tile's intent still lists three rows, so the sent
        // message outlived the first screen.
        Ac_chat de_nuevo = Robolectric.buildActivity(Ac_chat.class).setup().get();
        assertEquals("Llego en 5 minutos", ((TextView) fila(lista(de_nuevo, 3), 2).findViewById(R.id.tv_chat_text)).getText().toString());
    }

    @Test
    public void graba_y_envia_un_mensaje_de_voz_que_se_escucha_desde_el_servidor() throws Exception {
        // Both permissions are granted. Without them the first mic click only requests
        // RECORD_AUDIO, as sin_permiso_el_microfono_lo_pide shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Ac_chat c = abrir_el_chat();
        RecyclerView rv = lista(c, 2);
        ImageView mic = c.findViewById(R.id.img_mic_chat);
        // The first click starts recording and turns the icon red. The second stops, uploads and
        // restores the black icon.
        mic.performClick();
        assertEquals(R.drawable.ic_mic_red_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // The phone's microphone: what the recorder writes while the driver speaks.
        byte[] voz = "voz grabada del chofer".getBytes("UTF-8");
        // The known bytes go where the recorder writes, mFileName, after creating missing parent
        // folders. The upload can then be compared with what the server serves.
        File archivo = new File(c.mFileName);
        archivo.getParentFile().mkdirs();
        Files.write(archivo.toPath(), voz);
        mic.performClick();
        assertEquals(R.drawable.ic_mic_black_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());
        lista(c, 3);
        View fila = fila(rv, 2);
        ImageView play = fila.findViewById(R.id.img_play_chat);
        // The name the test expects the server to give the first audio uploaded by driver 101.
        String url = BuildConfig.url_audio + "chofer_101_1.mp3";
        // A slow network: the file takes 3 s to load, and the screen does not wait for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 3000));
        long antes = SystemClock.uptimeMillis();
        play.performClick();
        // An unchanged uptime shows the click returned without waiting out the 3 s preparation.
        assertEquals(antes, SystemClock.uptimeMillis());
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Advancing the main looper by 3 s lets preparation finish, after which the row's player
        // must be STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The player belongs to the row's ViewHolder, so it is read there and not from the
        // activity.
        ShadowMediaPlayer reproductor = shadowOf(((Ad_chat.ViewHolder) rv.getChildViewHolder(fila)).mPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, reproductor.getState());

        // Reading the URL directly and comparing it byte for byte with voz checks that the upload
        // reached the server unchanged.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            in.transferTo(leido);
            assertArrayEquals(voz, leido.toByteArray());
        }
        // A second tap on play must stop playback and release the player, leaving it in END with
        // the play icon back.
        play.performClick();
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(ShadowMediaPlayer.State.END, reproductor.getState());
    }

    @Test
    public void cerrar_el_chat_mientras_graba_libera_el_microfono() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Sesion.ingresar("jperez", "clave1");
        // Built without an intent, after login, so this test depends only on the stored session.
        ActivityController<Ac_chat> c = Robolectric.buildActivity(Ac_chat.class).setup();
        c.get().findViewById(R.id.img_mic_chat).performClick();
        // mRecorder is private, so it is read by reflection to check the recorder's state.
        MediaRecorder grabador = ReflectionHelpers.getField(c.get(), "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(grabador).getState());
        // Running the full pause-stop-destroy path must leave the recorder RELEASED even though
        // recording never stopped.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(grabador).getState());
    }

    @Test
    public void un_chat_sin_tipo_se_muestra_como_texto() throws Exception {
        Ac_chat c = abrir_el_chat();
        RecyclerView rv = lista(c, 2);
        // A chat pushed while the chat is open has no id_tipo_chat. It must still be appended as a
        // third row.
        Anfitrion.entregar(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data_json", new JSONObject()
                .put("accion", 1003).put("texto_fcm", "Mensaje de la base")
                .put("reg_chat", new JSONObject().put("chat_del_chofer", 0).put("texto_chat", "Sin tipo").toString()).toString()));
        lista(c, 3);
        // A non-null tv_chat_text shows the row used the text layout.
        assertNotNull(fila(rv, 2).findViewById(R.id.tv_chat_text));
    }

    @Test
    public void no_envia_espacios_y_muestra_el_error_del_servidor() throws Exception {
        Ac_chat c = abrir_el_chat();
        RecyclerView rv = lista(c, 2);
        EditText entrada = c.findViewById(R.id.et_input_chat);
        // Input of only spaces must leave the send button hidden after the click, so blank text
        // counts as empty.
        entrada.setText("   ");
        c.findViewById(R.id.img_send_chat).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, c.findViewById(R.id.img_send_chat).getVisibility());

        // Driver 999 is unknown to the server. Both loading and sending must then show the
        // server's error text in a toast.
        app.getSharedPreferences("opugno.txt", 0).edit().putInt("id_chofer_app", 999).commit();
        Ac_chat otro = Robolectric.buildActivity(Ac_chat.class).setup().get();
        Anfitrion.esperar(() -> "Se produjo un error al obtener los chats: 1 Chofer desconocido".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) otro.findViewById(R.id.et_input_chat)).setText("Hola");
        otro.findViewById(R.id.img_send_chat).performClick();
        Anfitrion.esperar(() -> "at_subir_texto Error: 1 Chofer desconocido".equals(ShadowToast.getTextOfLatestToast()));
        // The first screen still has two rows, so the failed send added nothing.
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void sin_permiso_el_microfono_lo_pide() throws Exception {
        Ac_chat c = abrir_el_chat();
        c.findViewById(R.id.img_mic_chat).performClick();
        // The mic click only requests RECORD_AUDIO, and mFileName stays empty because no recording
        // began.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", c.mFileName);
    }
}
