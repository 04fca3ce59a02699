/*
 * A test helper that stands in for Android's service management under Robolectric. The constructor
 * resets process-wide static state, creates the audio and cache services and registers their
 * binders so bindService reaches them. service() keeps one instance per class in services. start()
 * launches an activity and then calls settle. settle alternates dispatch, which hands every
 * started-service intent to its service's onStartCommand, with idling the main looper, so
 * services, broadcasts and posted work run as they would on a device.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for services under Robolectric: the audio and cache services are created and
 * handed to binders, and started-service intents go to the real services' onStartCommand.
 */
class AppHost {
    final Application app;
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id passed to onStartCommand. It is pre-incremented, so the first intent gets 1.
     */
    private int startId;

    AppHost(Application app) {
        this.app = app;
        // A new application is a new process: its LocalBroadcastManager starts with no receivers, and
        // no cache map is registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // Created through service(), so the binder and any later started intents reach the same
        // instance.
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        // The screens bind the cache service with its START intent.
        Intent cacheStart = new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), service(AudioCacheService.class).onBind(cacheStart));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // A new service only has create() run on it. Every later call for that class returns
            // this same instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Gives the new activity two seconds for its started services and posted work; settle may
        // return earlier once things are quiet.
        settle(2000, null);
        return controller;
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, Bundle saved) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup(saved);
        settle(2000, null);
        return controller;
    }

    /**
     * Hands started-service intents to their services and runs the main looper, until done says
     * so or the time is up; a null done runs for the whole time, stopping early when all is quiet.
     */
    void settle(long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = dispatch();
            ShadowLooper.idleMainLooper();
            // Without a condition, settle stops only after more than five quiet rounds in a row,
            // which means at least six passes of about 50 ms with no started service. A busy round
            // resets the count to zero.
            if (done != null ? done.getAsBoolean() : (!busy && ++quiet > 5)) {
                return;
            }
            if (busy) {
                quiet = 0;
            }
            try {
                // A real sleep lets the HTTP server and background threads make progress between
                // looper passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean dispatch() {
        boolean any = false;
        // Drains the queue completely, so services started from inside onStartCommand are picked
        // up in this same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            any = true;
            try {
                // The service is found by the intent's component class name, which reuses any
                // instance service() already holds.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // A component that names no loadable class fails the test at once.
                throw new IllegalStateException(e);
            }
        }
        return any;
    }
}
