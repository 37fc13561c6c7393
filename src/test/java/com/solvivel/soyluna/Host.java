package com.solvivel.soyluna;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric, shared by the tests and the start class: Robolectric records
 * startService() and connects bindService() to a dummy binder, so this class creates the real services, registers
 * the binder of each bound service, and hands every recorded start intent to its service's onStartCommand.
 */
public final class Host
{
    /**
     * One instance exists per service class, as on a device; start intents for a class all reach
     * it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Intents registered by bindable(), which run() must not deliver as starts.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static Application application;
    private static int startId;

    private Host()
    {
    }

    /**
     * Robolectric gives each test a new Application, so a change of application clears the
     * services and bind intents kept from the last test.
     */
    private static Application app()
    {
        Application current = RuntimeEnvironment.getApplication();

        if (current != application)
        {
            services.clear();
            bindIntents.clear();
            application = current;
        }

        return current;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls)
    {
        app();
        Service service = services.get(cls);

        if (service == null)
        {
            // create() runs the service's onCreate, as a device would before the first start or
            // bind.
            service = Robolectric.buildService(cls, new Intent(application, cls)).create().get();
            services.put(cls, service);
        }

        return (T) service;
    }

    /** Lets bindService(intent) reach the real service's own binder; call before the client binds. */
    public static <T extends Service> T bindable(Class<T> cls, String action)
    {
        T service = service(cls);
        // The intent must filterEquals the client's bindService intent (same action and
        // component), or the binder is not returned.
        Intent intent = new Intent(application, cls);

        if (action != null)
            intent.setAction(action);

        IBinder binder = service.onBind(intent);
        bindIntents.add(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, cls), binder);
        return service;
    }

    /**
     * Stands in for a device's decoder: every MediaPlayer data source becomes a playable track of
     * 1.5 s (the length of the app's tones), prepared at once. Call it again in each test, since
     * Robolectric resets it; a test may still add exceptions for given data sources.
     */
    public static void playableMedia()
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** Delivers every recorded start intent and runs the work it posts, until nothing is left. */
    public static void run()
    {
        Application app = app();

        // One intent is delivered per round; 1000 rounds turn services that keep starting each
        // other into an exception instead of a hang.
        for (int round = 0; round < 1000; round++)
        {
            // Idling first runs work posted by the test or the last delivery, which may itself
            // start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null)
                return;

            if (!isBindIntent(intent))
                deliver(intent);
        }

        throw new IllegalStateException("services keep starting each other");
    }

    /** Robolectric records each bindService intent as started too; a bind never reaches onStartCommand. */
    private static boolean isBindIntent(Intent intent)
    {
        for (Intent bindIntent : bindIntents)
            if (bindIntent.filterEquals(intent))
                return true;

        return false;
    }

    private static void deliver(Intent intent)
    {
        try
        {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            // startId rises across all services and tests, so every start gets an id larger than
            // any before.
            service.onStartCommand(intent, 0, ++startId);

            // An IntentService handles the intent on its own worker looper; idling that looper
            // finishes the work before the next round.
            if (service instanceof IntentService)
            {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
