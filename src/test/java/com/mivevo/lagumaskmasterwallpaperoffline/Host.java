package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's work that Robolectric leaves to its caller, for the start and the tests:
 * services are built with {@link Robolectric#buildService} and get the intents started for them,
 * the audio service is bound, media players get a duration, and the loopers are idled.
 */
final class Host {

    /**
     * Every media player reports this duration; 3000 ms shows as "0:03".
     */
    static final int SONG_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so each service class has one instance per Host, as Android runs one
     * instance of a service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each delivery, so the first start id is 1.
     */
    private int startId;
    /** The controller of the activity launched last. */
    ActivityController<? extends Activity> controller;

    Host() {
        // a new process has a new broadcast manager, without the receivers of the last test's screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any data source gets SONG_MS as its duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        // Binding hands out the binder of the same instance service() returns, so screens and
        // tests share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The running service of a class, created the first time it is asked for. */
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate once, on first request; later calls return that instance.
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get());
    }

    /** Starts the launcher activity with a label, as the launcher does, and lets it settle. */
    Activity launch(String label) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Case is ignored so "songs" from -Dscreen matches the label "Songs".
            if (info.loadLabel(app.getPackageManager()).toString().equalsIgnoreCase(label)) {
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type,
                        main.setComponent(new ComponentName(app, type)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
                idle();
                return controller.get();
            }
        }
        throw new IllegalArgumentException("no launcher activity labelled " + label);
    }

    /** Hands the started intents to their services; returns whether there were any. */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // The service class comes from the intent's component, so only explicit intents
                // are handed on.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Called directly with no flags; Robolectric would not call it on startService.
            service(type).onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    /** Delivers started intents and idles the loopers until nothing more is due. */
    void idle() {
        boolean busy = true;
        // Repeats until a round delivers nothing and leaves nothing started, since idling a looper
        // can start more services.
        while (busy) {
            busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled below; loopers of finished threads are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            // Intents started while the loopers ran need another round.
            busy |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Idles until a condition holds, for work on other threads; fails after ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit is checked before each round; the sleep gives other threads time to
        // finish their work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(10);
        }
    }
}
