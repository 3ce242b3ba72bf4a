package ar.com.welvebex.opugno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ar.com.welvebex.servidor.Servidor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for what hosts the app on a phone, for the tests and the start (Arranque): the
 * agency's server stand-in, the media framework's knowledge of the raw sounds, and Android
 * starting the services the app asks for. Robolectric is the rest of the phone.
 */
public final class Anfitrion {

    /** The sounds the app gave the media framework to play. */
    public static final List<DataSource> sonidos = new ArrayList<>();

    private Anfitrion() {
    }

    /** A fresh phone: the server back to its data file, no stored preferences, a charging battery. */
    public static Application preparar() throws Exception {
        Servidor.iniciar();
        Servidor.reiniciar();
        sonidos.clear();
        Geocodificador.respuesta.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sonidos.add(ds);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        Application app = RuntimeEnvironment.getApplication();
        // A fresh phone starts a fresh process: no receivers of the last run's screens.
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        // Nor the last run's positions kept in memory.
        Ac_global.last_location = null;
        Ac_global.g_lat_cliente = 0.0;
        Ac_global.g_lng_cliente = 0.0;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310));
        app.getSharedPreferences("opugno.txt", Context.MODE_PRIVATE).edit().clear().commit();
        return app;
    }

    /** Runs the main thread until the condition holds, while AsyncTasks and services work. */
    public static void esperar(BooleanSupplier condicion) {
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
    public static void correr_servicios() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            correr(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The push host's part: delivers an event (a data message, a new token) to the service that
     * the app's manifest registers for it.
     */
    public static void entregar(Intent evento) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo servicio = app.getPackageManager().resolveService(evento.setPackage(app.getPackageName()), 0);
        correr(evento.setClassName(app, servicio.serviceInfo.name));
        correr_servicios();
    }

    /** Delivers the intent to its service as Android does and waits until the service stops. */
    @SuppressWarnings("unchecked")
    public static void correr(Intent intent) throws Exception {
        Class<? extends Service> clase = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(clase, intent).create().startCommand(0, 1);
        esperar(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }
}
