/*
 * Stands in for Android's service host in tests. It keeps one SoundboardService whose binder every
 * screen receives, and it delivers each started service intent to the matching service class.
 */
package com.ellavo.topnadaderingnokia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's part as Android's service host: it binds the screens to the real SoundboardService
 * and delivers every intent that the app starts to its service. The device's part: each sound
 * lasts two seconds.
 */
final class ServiceHost {

    final Application app;
    final SoundboardService player;
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        // Every media source reports the same duration, so playback never depends on real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        player = Robolectric.buildService(SoundboardService.class).create().get();
        // bindService for this component returns the player's own binder, so the screens and the
        // tests share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                player.onBind(null));
    }

    /** Runs what the app has started until nothing is left. */
    void run() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the started-service queue is empty, so services started by other services
        // are delivered too. Start ids rise by one for each intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == SoundboardService.class) {
                // The player gets the intent directly and keeps its state across runs.
                player.onStartCommand(intent, 0, ++startId);
            } else {
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create()
                        .startCommand(0, ++startId);
                // An IntentService does its work on its own looper, which must be idled before
                // destroy or its intents would go unhandled.
                if (service.get() instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                service.destroy();
            }
            // Idles the main looper after each service, so its broadcasts and any follow-up starts
            // are handled before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
