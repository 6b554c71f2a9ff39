/*
 * Stands in for the framework work these tests need and Robolectric leaves undone. Every media
 * data source gets one fixed media info. Each plain service is created once and kept in a map.
 * AudioService is registered so that binding to it returns its binder. run() pulls started-service
 * intents off the shadow application and delivers them. The constructor must run before any
 * activity binds, because the bind registration is made there.
 */
package com.mivorio.dev245803.app307264;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * What Android does for the app and Robolectric leaves to the test: binds AudioService, hands
 * started intents on to their services (IntentServices run their job at once), and lets
 * ShadowMediaPlayer stand for the decoder.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    final AudioService audioService;

    Host() {
        // Every data source reports a 60000 ms duration and a 10 ms preparation delay, so idling
        // 60 seconds plays any track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 10);
            }
        });
        // AudioService is created through service(), so intents later started for it reach this
        // same instance and its binder.
        audioService = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** The one running instance of a plain service, created on first use. */
    Service service(Class<? extends Service> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /** Delivers every started intent and idles the main looper until nothing is left. */
    void run() {
        // Idling first runs posted main looper work, so services it starts are queued before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            // Handling one intent may post work or start more services, so the loop ends only when
            // the queue is empty after an idle.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The component's class name picks the service class; a class that cannot be found is
            // rethrown as IllegalStateException.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each IntentService gets a fresh instance whose handleIntent runs the job on the test
        // thread; other services reuse the cached instance.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create()
                    .handleIntent();
        } else {
            // Every plain start is delivered with flags 0 and start id 1.
            service(cls).onStartCommand(intent, 0, 1);
        }
    }
}
