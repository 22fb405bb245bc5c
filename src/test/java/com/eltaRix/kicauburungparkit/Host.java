package com.eltaRix.kicauburungparkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part under Robolectric, which records startService and bindService without
 * running the services: binds the app's real services when the app binds them, runs each started
 * intent through the real service, runs background work, idles the loopers, mounts external
 * storage, and gives the MediaPlayer a duration for every data source.
 */
final class Host {
    /**
     * Every media source reports 30000 ms, which is shown as 0:30.
     */
    static final int TRACK_DURATION = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * An identity set: one intent instance runs once, but two equal intents started separately
     * both run.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Start ids rise from 1, as Android gives them.
     */
    private int startId;

    Host() {
        final Intent cacheBind = new Intent("com.eltaRix.kicauburungparkit.AudioCache.action.START", null, this.app, AudioCacheService.class);

        // ShadowMediaPlayer rejects a data source with no media info. Every source gets 30 s and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        // AsyncTasks queue on background and run only when idle() calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        // Mounted so that code checking the external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding AudioService hands the app the same instance that service() returns.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                service(AudioService.class).onBind(null));
        // The cache service binding is matched on this intent, including its START action.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                cacheBind.getComponent(), service(AudioCacheService.class).onBind(cacheBind));
    }

    /**
     * The running instance of a service, created on first use as Android creates it.
     */
    <T extends Service> T service(final Class<T> type) {
        Service service = this.services.get(type);

        if (service == null) {
            // create() runs onCreate once, and the instance is kept for later calls.
            service = Robolectric.buildService(type).create().get();
            this.services.put(type, service);
        }

        return type.cast(service);
    }

    /**
     * Runs the main looper and hands each started intent to its service, without waiting for
     * the services' worker threads.
     */
    void deliver() {
        Intent intent;

        // Idled first so that intents started by main-looper work are recorded.
        shadowOf(Looper.getMainLooper()).idle();

        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            // Robolectric records a bound intent as started too; one instance runs once.
            if (this.delivered.add(intent)) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++this.startId);
                } catch (final ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }

            // Idled after each start so its main-thread effects run, which may start more intents.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs everything the app set going until nothing is left to do.
     */
    void idle() {
        // At most 200 rounds. Each round runs starts, background tasks and IntentService loopers,
        // any of which can start more work.
        for (int round = 0; round < 200; round++) {
            deliver();
            this.background.runAll();

            for (final Service service : this.services.values()) {
                if (service instanceof IntentService) {
                    // IntentService handles intents on its own looper; idling it here runs the
                    // queued intents through.
                    shadowOf(serviceLooper((IntentService) service)).idle();
                }
            }

            // Finished only when the main looper, the background queue and the started intents are
            // all empty.
            if (shadowOf(Looper.getMainLooper()).isIdle() && !this.background.hasQueuedTasks()
                    && (shadowOf(this.app).peekNextStartedService() == null)) {
                return;
            }
        }

        throw new IllegalStateException("The app kept working");
    }

    private static Looper serviceLooper(final IntentService service) {
        try {
            // mServiceLooper is a private field of IntentService, reached by reflection because
            // nothing exposes it.
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");

            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
