/*
 * Sets up the app's surroundings under Robolectric the way a device provides them, then hands
 * service traffic to the app as the system would. The constructor registers each cymbal sound's
 * length with the media player shadow, mounts external storage, makes AsyncTask work run inline
 * and binds the player and cache services in advance. Tests call pump after every step to deliver
 * started-service intents, and call close at the end. service() keeps one instance per service
 * class, so bound calls and started calls reach the same object.
 */
package com.torlelor.cymbalsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric, as a device does it: what the player
 * reads of each sound, and the delivery of what the app starts or binds to its services.
 */
final class Host {
    /**
     * Package prefix that the services' action names are built on, e.g. P + "audio.action.PLAY".
     */
    static final String P = "com.torlelor.cymbalsounds.";
    /** Each cymbal sound and its length in ms, as a device's player reports it. */
    static final Object[][] SOUNDS = {{"crash_cymbal.ogg", 1200}, {"ride_cymbal.ogg", 1000},
            {"splash_cymbal.ogg", 500}, {"china_cymbal.ogg", 900}, {"hi_hat.ogg", 250}};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, filled lazily by service() and destroyed by close().
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    Host() throws Exception {
        // A sound is known by the file its descriptor is open on and its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> fileName(fd) + "@" + offset);
        // Each asset is opened here only to build its key. Because the key holds the file name and
        // offset rather than the descriptor number, a descriptor the app opens later on the same
        // asset finds the length registered here, even after this one is closed.
        for (Object[] sound : SOUNDS) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio204982/playlist_0/" + sound[0])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo((Integer) sound[1], 0));
            }
        }
        // Mounted storage is the state the app's copying code expects to find.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops any LocalBroadcastManager left from an earlier test, so receivers registered there
        // cannot hear this test's broadcasts.
        freshBroadcasts();
        // Background work runs at once; its result still reaches the main thread by a post.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bind registrations must exist before the screen launches, since its bindService
        // calls are answered from them.
        AudioService player = service(AudioService.class);
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
        // The same player answers binds made with either action.
        bind(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
    }

    /** The process ends: its services stop and no receiver of it is left behind. */
    void close() throws Exception {
        // Only services created through service() are destroyed; the workers built in pump are not
        // tracked here.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        freshBroadcasts();
        // Undoes the descriptor transform set in the constructor.
        DataSource.reset();
    }

    /**
     * Clearing the singleton field by reflection makes the next getInstance build a new manager
     * with no receivers.
     */
    private static void freshBroadcasts() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * On Linux the link under /proc/self/fd names the file the descriptor is open on, so two
     * descriptors on the same asset give the same name; if the link cannot be read, the
     * descriptor's string form is used.
     */
    private static String fileName(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd)))
                    .getFileName().toString();
        } catch (Exception e) {
            return String.valueOf(fd);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The first call creates the service, so its onCreate runs once. Later calls return the
        // same instance, which is why a test's player field and the app's binder share state.
        if (!running.containsKey(type))
            running.put(type, Robolectric.buildService(type).create());
        // The cast holds because each entry is stored under its own class.
        return (T) running.get(type).get();
    }

    private void bind(Intent intent, Service service) {
        // Robolectric returns this binder to any bindService call whose intent equals the
        // registered one, so the action and the component must match the app's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** Delivers each started service's intent, as the system does, until none is left. */
    void pump() throws Exception {
        // At most 200 rounds, so services that keep starting each other cannot hang a test.
        for (int i = 0; i < 200; i++) {
            // Running the main looper first lets posted results and broadcasts be handled, and
            // these may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            // Robolectric lists the intents of bindService too; a bind starts no command.
            if (intent.getAction() == null ? intent.getComponent().getClassName().equals(
                    AudioCacheService.class.getName()) : intent.getAction().equals(P + "audio.action.START"))
                continue;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Each IntentService intent gets a freshly built worker, while other services reuse
            // the single instance kept by service().
            if (IntentService.class.isAssignableFrom(type)) {
                // A worker takes its intent on its own thread and stops itself when done.
                Service worker = Robolectric.buildService((Class<? extends Service>) type, intent)
                        .create().get();
                worker.onStartCommand(intent, 0, 1);
                // Polls every 10 ms for up to 300 tries, about 3 seconds, for the worker's
                // stopSelf before taking the next intent.
                for (int wait = 0; wait < 300 && !shadowOf(worker).isStoppedBySelf(); wait++)
                    Thread.sleep(10);
            } else {
                // Other services get the command on the shared instance, so the binder bound
                // earlier sees its effects.
                service((Class<? extends Service>) type).onStartCommand(intent, 0, 1);
            }
        }
    }
}
