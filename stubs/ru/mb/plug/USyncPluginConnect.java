// Stand-in for the connection to the separately installed sync plug-in app. It finds the
// plug-in's service through the PackageManager; the plug-in's work is done here in-process.
package ru.mb.plug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class USyncPluginConnect
{
    public static final String ACTION_SYNC_PLUGIN = "ru.mb.plug.SYNC_PLUGIN";
    public static final String META_TAG = "plug_tag";
    public static final String META_DESC = "plug_desc";

    public enum DataSyncPluginState { CONNECTED, DISCONNECTED }

    public interface DataPluginSyncConnectState
    {
        void OnStatusChanged(String aTag, DataSyncPluginState aState);
    }

    private final Context context;
    private DataPluginSyncConnectState listener;
    private String pckgName;
    private String tag;

    public USyncPluginConnect(Context context)
    {
        this.context = context;
    }

    public void setDataStateListener(DataPluginSyncConnectState listener)
    {
        this.listener = listener;
    }

    /** True only when the package has a service for ACTION_SYNC_PLUGIN; remembers it and its tag. */
    public boolean startPlugin(String pckgName)
    {
        if (pckgName == null) return false;
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(ACTION_SYNC_PLUGIN).setPackage(pckgName), PackageManager.GET_META_DATA);
        if (services == null || services.isEmpty()) return false;
        Bundle meta = services.get(0).serviceInfo.metaData;
        String metaTag = meta != null ? meta.getString(META_TAG) : null;
        this.pckgName = pckgName;
        this.tag = metaTag != null ? metaTag : pckgName;
        return true;
    }

    /** False when not started; otherwise posts CONNECTED to the main looper. */
    public boolean bindPlugin()
    {
        if (pckgName == null) return false;
        postState(DataSyncPluginState.CONNECTED);
        return true;
    }

    public void unBindPlugin()
    {
        postState(DataSyncPluginState.DISCONNECTED);
    }

    private void postState(final DataSyncPluginState state)
    {
        final String aTag = tag;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.OnStatusChanged(aTag, state);
        });
    }

    public IUSyncPlugin getPlugin()
    {
        return new IUSyncPlugin()
        {
            @Override
            public void checkActivity(String path) throws RemoteException
            {
                // The plug-in's settings screen sends the user straight back to the app's sync settings.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(),
                        "ru.brirerio.rmt.env.appui.w_sync_settings"));
                intent.putExtra("EXTRA_PLUG_TAG", tag);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try
                {
                    context.startActivity(intent);
                }
                catch (Exception e)
                {
                    throw new RemoteException(e.toString());
                }
            }

            @Override
            public void uploadFile(String uri, String fileName) throws RemoteException
            {
                // The "cloud" is a folder of the app: files/cloud/<tag>/<fileName>.
                File dir = new File(context.getFilesDir(), "cloud" + File.separator + tag);
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri)))
                {
                    if (in == null || tag == null) throw new RemoteException("Plug-in not started or no data: " + uri);
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new RemoteException("Cannot create " + dir);
                    try (OutputStream out = new FileOutputStream(new File(dir, fileName)))
                    {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                catch (RemoteException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new RemoteException(e.toString());
                }
            }
        };
    }
}
