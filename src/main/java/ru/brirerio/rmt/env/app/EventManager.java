/*
 * Keeps an app-wide registry of event callbacks and fans events out to them on the main thread.
 * Adding and removing callbacks lock the map. Each Send method only posts a Runnable, so it
 * returns at once from any thread. When that Runnable runs, it takes a snapshot of the callbacks
 * and calls each in insertion order, so a callback removed before it runs is not called.
 */
package ru.brirerio.rmt.env.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.rmt.env.sync.ItemTaskSync;

/**
 * App-wide event dispatcher. Callbacks are kept by key; every event is posted to the main
 * Looper and delivered to each callback registered at delivery time.
 */
public class EventManager {

    private static EventManager _instance = null;

    /**
     * Adding again with the same key replaces the old callback but keeps its place in the
     * iteration order.
     */
    private final Map<String, AppEvents.CallbackAppEvents> _callbacks = new LinkedHashMap<>();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    private EventManager() {
    }

    /**
     * The context argument plays no part in construction; one instance serves the whole process.
     */
    public static synchronized EventManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new EventManager();
        }
        return _instance;
    }

    public void AddCallbackItem(String key, AppEvents.CallbackAppEvents cb) {
        synchronized (_callbacks) {
            _callbacks.put(key, cb);
        }
    }

    public void ClearCallbackItem(String key) {
        synchronized (_callbacks) {
            _callbacks.remove(key);
        }
    }

    // Copy, so a callback may add or remove callbacks while it runs
    private List<AppEvents.CallbackAppEvents> copyCallbacks() {
        synchronized (_callbacks) {
            return new ArrayList<>(_callbacks.values());
        }
    }

    public void SendEventApp(final AppEvents.TypeEventsApp type, final String paramsJSON) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppEvents.CallbackAppEvents cb : copyCallbacks()) {
                    cb.onEventApp(type, paramsJSON);
                }
            }
        });
    }

    public void SendEventSync(final ItemTaskSync item, final AppEvents.TypeEventsSync type, final String info) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppEvents.CallbackAppEvents cb : copyCallbacks()) {
                    cb.onEventSync(item, type, info);
                }
            }
        });
    }
}
