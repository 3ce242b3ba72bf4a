package ar.com.welvebex.opugno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ar.com.welvebex.servidor.Servidor;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's and the host's part in the tests: the agency's server stand-in, the media
 * framework's knowledge of the raw sounds, and the services the app starts, run as Android runs
 * them.
 */
final class Anfitrion {

    private Anfitrion() {
    }

    /** A fresh phone: the server back to its data file, no stored preferences. */
    static Application preparar() throws Exception {
        Servidor.iniciar();
        Servidor.reiniciar();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit().clear().commit();
        return app;
    }

    /** Runs the main thread until the condition holds, while AsyncTasks and services work. */
    static void esperar(BooleanSupplier condicion) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("la condición no se cumplió a tiempo");
    }

    /** Starts each service the app asked for, and those they ask for, until none is left. */
    static void correr_servicios() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            correr(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the intent to its service as Android does and waits until the service stops. */
    @SuppressWarnings("unchecked")
    static void correr(Intent intent) throws Exception {
        Class<? extends Service> clase = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(clase, intent).create().startCommand(0, 1);
        esperar(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }
}
