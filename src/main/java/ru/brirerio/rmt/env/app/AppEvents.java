package ru.brirerio.rmt.env.app;

import ru.brirerio.rmt.env.sync.ItemTaskSync;

// Types of the app's events and the callback that receives them (see EventManager)
public class AppEvents {

    public interface CallbackAppEvents {
        void onEventApp(TypeEventsApp type, String paramsJSON);
        void onEventRecord(String IDRecord, TypeEventsRecord eventsRecord, String paramsJSON, boolean isSync);
        void onEventSync(ItemTaskSync mItemProcessor, TypeEventsSync type, String info);
    }

    public enum TypeEventsApp {
        SHAKE
    }

    // No record event is sent yet
    public enum TypeEventsRecord {
    }

    public enum TypeEventsSync {
        SYNCING,
        END_SYNC,
        SYNC_ERROR
    }
}
