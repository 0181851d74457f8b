package com.cynelor.laguelvisukaesihoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates the services that the app binds
 * or starts, hands them their intents, and runs the main thread until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // tasks run at once on the thread that starts them, so each step ends settled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable("com.cynelor.laguelvisukaesihoffline.audio.action.START", AudioService.class);
        bindable(AudioCacheService.ACTION_START, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Lets the app bind the service with intents of this action.
     */
    private void bindable(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /**
     * Delivers every started intent to its service and runs the main thread, until both are done.
     */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app never settles");
    }
}
