/*
 * Scans the package manager for services that answer the sync plug-in action, turns each into a
 * PlugItem and stores the list through StoragePlugs, replacing what was stored before.
 * AsynkCheckPlugs runs that scan on a new thread and reports Ready or CheckPlugsError to the
 * listener. GetLocalPlugins and GetPluginForTag only read the stored list, so they see a newly
 * installed plug-in only after a scan has been written.
 */
package ru.brirerio.rmt.env.plugs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.storage.StoragePlugs;
import ru.mb.plug.USyncPluginConnect;

/**
 * Finds the installed sync plug-ins (services declaring USyncPluginConnect.ACTION_SYNC_PLUGIN)
 * and keeps them in StoragePlugs.
 */
public class ManagerSyncPlugins {

    public enum ManagerCheckState {
        Ready,
        CheckPlugsError
    }

    public interface ActionLoadManagerPlugs {
        void OnLoadState(ManagerCheckState state, String aDescription);
    }

    private final Context _context;
    /**
     * Volatile because it is set from the caller's thread and read on the scan thread; while it is
     * null the result is only logged.
     */
    private volatile ActionLoadManagerPlugs _actionLoad = null;

    public ManagerSyncPlugins(Context context) {
        _context = context;
    }

    public void SetActionLoadManagerPlugs(ActionLoadManagerPlugs action) {
        _actionLoad = action;
    }

    // Searches off the main thread, then reports to the listener (if still set)
    public void AsynkCheckPlugs() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ManagerCheckState state;
                String description;
                try {
                    new StoragePlugs(_context).SetPlugins(findPlugins());
                    state = ManagerCheckState.Ready;
                    description = "";
                } catch (Exception e) {
                    // Any exception from the scan or the write ends here; the description is the
                    // exception message, which can be null.
                    Loger.ToLogDebug("AsynkCheckPlugs failed: " + e.getMessage());
                    state = ManagerCheckState.CheckPlugsError;
                    description = e.getMessage();
                }

                // The field is read once, so a listener cleared meanwhile cannot be called after
                // the null check; the call runs on this background thread, not the main thread.
                ActionLoadManagerPlugs action = _actionLoad;
                if (action != null) {
                    action.OnLoadState(state, description);
                }
            }
        });
        thread.start();
    }

    private List<PlugItem> findPlugins() {
        PackageManager pm = _context.getPackageManager();
        // GET_META_DATA makes serviceInfo.metaData get filled; without it desc and tag would
        // always fall back.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(USyncPluginConnect.ACTION_SYNC_PLUGIN), PackageManager.GET_META_DATA);

        List<PlugItem> plugs = new ArrayList<>();

        for (ResolveInfo ri : services) {
            ServiceInfo si = ri.serviceInfo;
            String pckgName = si.packageName;
            Bundle meta = si.metaData;

            String desc = meta != null ? meta.getString(USyncPluginConnect.META_DESC) : null;
            String tag = meta != null ? meta.getString(USyncPluginConnect.META_TAG) : null;

            CharSequence label = ri.loadLabel(pm);

            // The version stays empty when the package has no version name or disappears between
            // the query and this lookup.
            String vers = "";
            try {
                PackageInfo info = pm.getPackageInfo(pckgName, 0);
                if (info.versionName != null) {
                    vers = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Loger.ToLogDebug("Plug-in version unknown: " + pckgName);
            }

            // Fallbacks: the package name when there is no label, an empty description, state 10
            // for an enabled service and 0 otherwise, and the package name as tag when the meta
            // tag is missing or empty, so a plug-in in package a.b with no tag is stored under key
            // a.b.
            plugs.add(new PlugItem(
                    label != null ? label.toString() : pckgName,
                    desc != null ? desc : "",
                    vers,
                    si.isEnabled() ? 10 : 0,
                    (tag != null && tag.length() > 0) ? tag : pckgName,
                    pckgName));
        }
        return plugs;
    }

    public List<PlugItem> GetLocalPlugins() {
        return new StoragePlugs(_context).GetPlugins();
    }

    public PlugItem GetPluginForTag(String tag) {
        return new StoragePlugs(_context).GetPluginForTag(tag);
    }
}
