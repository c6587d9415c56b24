/*
 * Runs the sync settings screen: it lists sync plugins, opens a configuration connection to a
 * chosen one, shows how many sync tasks are queued and edits the auto-sync options.
 * onCreatePreferences inflates the XML and calls BindControls, which starts loadPlugs; the
 * asynchronous check then calls repaintPlugs on the UI thread, and repaintPlugs rebuilds the
 * plugin rows and then calls uiAutoSyncCategory. Confirming a plugin's dialog binds a connection
 * that hashConnections holds until endConfigurePlug unbinds it and reloads the list. Settings are
 * read and written through SettingsManager, and preference changes are only listened to between
 * onResume and onPause.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brirerio.auxiliary.app.MS;
import com.brirerio.auxiliary.mplugs.ManagerPlugins;
import com.brirerio.auxiliary.mplugs.PlugItemStorage;
import com.brirerio.auxiliary.mplugs.PlugUtils;
import com.brirerio.auxiliary.sync.BaseTaskSync;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.plugs.ManagerSyncPlugins;
import ru.brirerio.rmt.env.plugs.PlugItem;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.utils.Svc;
import ru.mb.plug.USyncPluginConnect;

/**
 * The fragment is its own shared preference listener. onResume does not redraw the auto-sync rows,
 * so changes made while it is paused only show after the next repaintPlugs or a later change.
 */
public class f_sync_settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    
    /**
     * Live plugin connections keyed by plugin tag, at most one per tag. An entry is added only
     * once a plugin both starts and binds. endConfigurePlug unbinds and drops it, then reloads the
     * plugin list.
     */
    private Map<String, USyncPluginConnect> hashConnections = new ConcurrentHashMap<>();
    
    /**
     * Shared click handler for every plugin row built by repaintPlugs. It resolves the row back to
     * a plugin and shows its description, version and readiness. The positive button then opens a
     * new connection to that plugin's package.
     */
    private Preference.OnPreferenceClickListener plugClick = new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference)
        {
            // Row keys are built as "sync_" + tag, and that prefix is five characters long, so
            // dropping the first five characters recovers the tag; for example "sync_abc" gives
            // "abc".
            String plugTag             = preference.getKey().substring(5);
            
            Loger.ToLogDebug("plugClick: " + plugTag);
            
            // With no checker, or a tag the checker no longer knows, pi is null and the click ends
            // in the not-found dialog below.
            final PlugItem pi       = managerSyncPlugins != null ? managerSyncPlugins.GetPluginForTag(plugTag) : null;
            
            if(pi == null)
            {
                Loger.ToLogDebug("Error load single plug: " + plugTag);
                
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.plugins_sync);
                builder.content(getString(R.string.plug_info_not));
                builder.positiveText("OK");
                builder.show();
                return true;
            }
            
            // Parts are joined in the order description, version, readiness, each ended by a
            // period and space. For example, description "Demo" and version 2 give "Demo. ", then
            // the version text with " №2. ", then the readiness text.
            String desc = pi.getDesc() + ". ";
            desc += getString(R.string.txt_vers) + " №" + pi.getVers() + ". ";
            // state 10 means the plugin is ready
            desc += getString(pi.getState() == 10 ? R.string.plug_ready : R.string.plug_not_ready);
            
            
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(pi.getName());
            builder.content(desc);
            builder.positiveText(R.string.txt_do_sets);
            builder.negativeText(R.string.txt_close);
            
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                {
                    // A fresh connection is made on each press of the positive button. The
                    // listener below captures it and uses it once the state reports CONNECTED.
                    USyncPluginConnect dpc = new USyncPluginConnect(getActivity());
                    
                    
                    USyncPluginConnect.DataPluginSyncConnectState listenerChangeConnect = new USyncPluginConnect.DataPluginSyncConnectState() {
                        @Override
                        public void OnStatusChanged(String aTag, USyncPluginConnect.DataSyncPluginState aState)
                        {
                            // Only CONNECTED is acted on; every other state is ignored here, so a
                            // plugin that never connects gets no message from this listener.
                            if (aState == USyncPluginConnect.DataSyncPluginState.CONNECTED)
                            {
                                try
                                {
                                    // Once connected, the plugin is asked over the remote
                                    // interface to check this path. If that call throws
                                    // RemoteException, the stack is printed and the connect error
                                    // is shown.
                                    dpc.getPlugin().checkActivity("/mbsoft/record");
                                } catch (RemoteException re)
                                {
                                    re.printStackTrace();
                                    
                                    // The screen may be gone by the time the plugin connects
                                    FragmentActivity activity = getActivity();
                                    // The dialog is posted with runOnUiThread so it is built on
                                    // the UI thread, whichever thread delivers the state change.
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showErrorMessageNotConnect(pi);
                                        }
                                    });
                                }
                                
                            }
                        }
                    };
                    
                    // The listener is set before starting and binding, so it is already in place
                    // for any state change the bind produces.
                    dpc.setDataStateListener(listenerChangeConnect);
                    
                    // Because && short-circuits, binding is tried only if startPlugin returned
                    // true. If either step fails, the connection stays out of hashConnections and
                    // the connect error is shown.
                    if (dpc.startPlugin(pi.getPckgName()) && dpc.bindPlugin())
                    {
                        // put replaces any earlier connection stored under the same tag, which is
                        // unbound here.
                        USyncPluginConnect earlier = hashConnections.put(pi.getTag(), dpc);
                        if (earlier != null) earlier.unBindPlugin();
                    } else
                    {
                        Loger.ToLogDebug("Not found plug [" + pi.getTag() + "]: " + pi.getPckgName());
                        showErrorMessageNotConnect(pi);
                    }
                }
            });
    
            
            builder.show();
            return true;
        }
    };
    
    /**
     * Runs from onCreatePreferences after the XML is inflated. Both the plugin category and the
     * queue row are found by key and would be null before that.
     */
    private void BindControls()
    {
        loadPlugs();
        
        // This row opens w_view_quene. Its summary is filled separately by updateLastQuene.
        PreferenceScreen prefQuene = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        
        prefQuene.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference)
            {
                startActivity(new Intent(getActivity(), w_view_quene.class));
                
                return true;
            }
        });
    }
    
    
    
    /**
     * The current plugin checker. loadPlugs swaps it for a new one, repaintPlugs reads its local
     * plugin list and plugClick resolves tags through it. While it is null, repaintPlugs shows the
     * no-plugins row.
     */
    private ManagerSyncPlugins managerSyncPlugins = null;
    
    /**
     * Restarts plugin discovery. It shows a placeholder row while searching, retires the previous
     * checker and starts an asynchronous check whose result rebuilds the list. It runs at bind
     * time and again after a plugin configuration ends.
     */
    public void loadPlugs()
    {
        PreferenceCategory pc = (PreferenceCategory)findPreference("id_cat_plugs");
        // The category is cleared first, so the search placeholder is its only row until
        // repaintPlugs replaces it.
        pc.removeAll();
        pc.addPreference(loadPlugsPrefCreate());
    
        if(managerSyncPlugins != null)
        {
            // The old checker's callback is cleared before it is dropped. A check it still has
            // running then cannot repaint the screen after the new checker takes over.
            managerSyncPlugins.SetActionLoadManagerPlugs(null);
            managerSyncPlugins = null;
        }
        
        
        
        
        managerSyncPlugins = new ManagerSyncPlugins(getActivity());
        managerSyncPlugins.SetActionLoadManagerPlugs((state, aDescription) -> {
            
            // The screen may be gone by the time the check reports back
            FragmentActivity activity = f_sync_settings.this.getActivity();
            if(activity == null) return;
            
            // Ready rebuilds the rows. CheckPlugsError shows the message, and the rows are rebuilt
            // after OK. Any other state is ignored, which leaves the search placeholder in place.
            if(state == ManagerSyncPlugins.ManagerCheckState.Ready)
            {
                activity.runOnUiThread(f_sync_settings.this::repaintPlugs);
            }
            else if(state == ManagerSyncPlugins.ManagerCheckState.CheckPlugsError)
            {
                Loger.ToLogDebug("Error load plugs [" + state + "]: " + aDescription);
                
                activity.runOnUiThread(() -> {
                    f_sync_settings.this.showErrorMessageLoadPlugs(aDescription);
                });
            }
        });
        
        // Started only after the callback is set, so no result arrives without a listener.
        managerSyncPlugins.AsynkCheckPlugs();
    }
    
    /**
     * Pressing OK calls repaintPlugs, so after a failed check the category is still rebuilt. It
     * shows whatever local plugins the checker reports, or the none row if it reports none.
     */
    private void showErrorMessageLoadPlugs(String message)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.plugins_sync);
        builder.content(getString(R.string.error_load_plug_sync) + " " + message);
        builder.positiveText("OK");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                repaintPlugs();
            }
        });
        builder.show();
    }
    
    /**
     * Joins the no-plugins title and its description with a space in a dialog that has only an OK
     * button.
     */
    private void showNonePlugs()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.plugins_sync);
        builder.content(getString(R.string.none_plugs_sync) + " " + getString(R.string.none_plugs_sync_desc));
        builder.positiveText("OK");
        builder.show();
    }
    
    private void showMessage(final String aTitle, final String aMessage)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(aTitle);
        builder.content(aMessage);
        builder.positiveText("OK");
        builder.show();
    }
    
    /**
     * Placeholder row shown while discovery runs. It has no key and no click listener, so tapping
     * it does nothing.
     */
    private PreferenceScreen loadPlugsPrefCreate()
    {
        PreferenceScreen result = new PreferenceScreen(getActivity(), null);
        
        result.setTitle(R.string.plugins_sync);
        result.setSummary(R.string.search_plugs);
        
        return result;
    }
    
    /**
     * Row shown when there are no plugins or no checker. Tapping it leads to the download flow in
     * showDialogDownloadPlugsSync.
     */
    private PreferenceScreen nonePrefCreate()
    {
        PreferenceScreen result = new PreferenceScreen(getActivity(), null);
        
        result.setTitle(R.string.none_plugs_sync);
        result.setSummary(R.string.none_plugs_sync_desc);
        
        result.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference)
            {
                showDialogDownloadPlugsSync();
                return true;
            }
        });
        
        return result;
    }
    
    /**
     * There are three outcomes. With no local sync plugin info, the download-in-main message is
     * shown. Otherwise the store page for pis.getMarket() opens if MS.IsAutoriz returns true, and
     * the registration message is shown if it returns false.
     */
    private void showDialogDownloadPlugsSync()
    {
        ManagerPlugins mp = new ManagerPlugins(getActivity());
    
        // 30 selects the sync plugin info
        PlugItemStorage pis = mp.GetLocalPlugInfo(30);
        
        
        if(pis == null)
        {
            showMessage(getString(R.string.plugins_sync), getString(R.string.down_module_in_main));
            return;
        }
    
        if(MS.IsAutoriz(getActivity()))
        {
            showLinkMarketPlugin(pis.getMarket());
        }
        else
        {
            showMessage(getString(R.string.app_name), getString(R.string.willNeedRegister));
        }
    }
    
    private void showLinkMarketPlugin(String aPckgName)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
        
            intent.setData(Uri.parse("market://details?id=" + aPckgName));
        
            startActivity(intent);
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("Error [showLinkMarketPlugin]: " + e.getLocalizedMessage());
        }
    }
    
    
    /**
     * Rebuilds the plugin category from the checker's local list. The settings and history
     * categories are enabled only when at least one plugin exists. It also updates the stored
     * configure status and primary plugin tag, then refreshes the auto-sync rows.
     */
    private void repaintPlugs()
    {
        Loger.ToLogDebug("repaintPlugs!");
        
        List<PlugItem> listPlugs;
        
        PreferenceCategory pc = (PreferenceCategory)findPreference("id_cat_plugs");
        pc.removeAll();
        
        PreferenceCategory pcSets = (PreferenceCategory)findPreference("id_cat_sets_sync");
        PreferenceCategory pcHis  = (PreferenceCategory)findPreference("id_cat_history_sync");
        
        
        // With no checker, the screen looks as if no plugins were found. Because of the early
        // return, the configure status is left as it is and the auto-sync rows are not refreshed.
        if(managerSyncPlugins == null)
        {
            Loger.ToLogDebug("repaintPlugs-empty-1");
            
            pc.addPreference(nonePrefCreate());
            
            if(pcSets != null)
                pcSets.setEnabled(false);
            
            if(pcHis != null)
                pcHis.setEnabled(false);
            
            return;
        }
        
        listPlugs = managerSyncPlugins.GetLocalPlugins();
        
        
        
        
        
        
        
        if(listPlugs != null && listPlugs.size() > 0)
        {
            // The status moves from NotUploadModule to ReadyConfig once plugins appear; any other
            // stored status, including the NotRun default, is kept. The empty branch below sets
            // NotUploadModule, so the two branches switch the status as plugins come and go.
            if(SettingsManager.getInstance(getActivity()).GetInt("CONFIGURE_STATUS_PLUGIN", PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotRun)) ==
                PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotUploadModule))
                SettingsManager.getInstance(getActivity()).SetInt("CONFIGURE_STATUS_PLUGIN", PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.ReadyConfig));
            
            for(PlugItem pi : listPlugs)
            {
                // Each row is keyed "sync_" + tag, the form that plugClick strips back to the tag.
                PreferenceScreen item = new PreferenceScreen(getActivity(), null);
                
                item.setTitle(pi.getName());
                
                String desc;
                
                desc = getString(R.string.txt_vers) + " №" + pi.getVers() + ". ";
                desc += getString(pi.getState() == 10 ? R.string.plug_ready : R.string.plug_not_ready);
                
                item.setSummary(desc);
                
                item.setKey("sync_" + pi.getTag());
                
                item.setOnPreferenceClickListener(plugClick);
                
                // Written on every pass of the loop, so the tag stored at the end is that of the
                // last plugin in the list.
                SettingsManager.getInstance(getActivity()).SetString("PRIMARY_PLUG_FOR_SYNC", pi.getTag());
                
                pc.addPreference(item);
            }
            
            if(pcSets != null)
                pcSets.setEnabled(true);
            
            if(pcHis != null)
                pcHis.setEnabled(true);
            
        }
        else
        {
            Loger.ToLogDebug("repaintPlugs-empty-2");
            
            pc.addPreference(nonePrefCreate());
            
            
            if(pcSets != null)
                pcSets.setEnabled(false);
            
            if(pcHis != null)
                pcHis.setEnabled(false);
            
            
            
            
            
            SettingsManager.getInstance(getActivity()).SetInt("CONFIGURE_STATUS_PLUGIN", PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotUploadModule));
        }
        
        
        // Defaults match onSharedPreferenceChanged: auto sync off, notify on, timeout 0. The
        // timeout key depends on the API level: Lollipop and later store a list choice code,
        // earlier versions store a number chosen on a seekbar or typed in.
        boolean isAutoSync   = SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_SETTING", false);
        boolean isNotifyPush = SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_NOTIFY", true);
        int timeOutCheck     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SettingsManager.getInstance(getActivity()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0) :
                SettingsManager.getInstance(getActivity()).GetInt("TIMEOUT_CHECK_SYNC_FILES", 0);
        
        
        uiAutoSyncCategory(isAutoSync, isNotifyPush, timeOutCheck);
    }
    
    /**
     * Used both when starting or binding fails and when the remote check call throws after
     * connecting.
     */
    private void showErrorMessageNotConnect(PlugItem aPlug)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(aPlug.getName());
        builder.content(getString(R.string.error_connect_plug));
        builder.positiveText("OK");
        builder.show();
    }
    
    
    /**
     * Called with a plugin tag when its configuration ends; an unknown tag does nothing. A known
     * tag is unbound and removed, and then the plugin list is fully reloaded.
     */
    public void endConfigurePlug(String tag)
    {
        if(hashConnections.containsKey(tag))
        {
            hashConnections.get(tag).unBindPlugin();
            hashConnections.remove(tag);
            
            Loger.ToLogDebug("removed connection for: " + tag);
            
            loadPlugs();
        }
    }
    
    
    
    @Override public void onResume()
    {
        super.onResume();
        
        // Registered here and removed in onPause, so the listener is active only while the screen
        // is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        
    
        PreferenceScreen prefQuene = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        updateLastQuene(prefQuene);
    }
    
    /**
     * For a null or empty task list the summary is the none text; otherwise the count is formatted
     * into calc_quene_sync. For example, three stored tasks give that string with 3.
     */
    private void updateLastQuene(PreferenceScreen prefQuene)
    {
        int last_quene = 0;
        
        
        
        List<BaseTaskSync> tasks = new StorageSyncTask(getActivity()).GetTasks();
        
        if(tasks != null && tasks.size() > 0)
        {
            last_quene = tasks.size();
        }
        
        
        
        if(last_quene == 0)
        {
            prefQuene.setSummary(getString(R.string.none_quene_sync));
        }
        else
        {
            prefQuene.setSummary(String.format(getString(R.string.calc_quene_sync), last_quene));
        }
    }
    
    /**
     * Only the two auto-sync switches trigger a refresh. The values are read again through
     * SettingsManager, not from the given preferences, using the same defaults as repaintPlugs.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if(key.equals("AUTO_SYNC_SETTING") ||
           key.equals("AUTO_SYNC_NOTIFY"))
        {
            boolean isAutoSync   = SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_SETTING", false);
            boolean isNotifyPush = SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_NOTIFY", true);
            
            int timeOutCheck     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SettingsManager.getInstance(getActivity()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0) :
                SettingsManager.getInstance(getActivity()).GetInt("TIMEOUT_CHECK_SYNC_FILES", 0);
            
            uiAutoSyncCategory(isAutoSync, isNotifyPush, timeOutCheck);
        }
    }
    
    /**
     * Any positive value starts the job schedule through Svc, and zero or a negative value stops
     * it. The -1 left by an unparsable entry therefore also stops it.
     */
    private void checkInitSheludeSync(int aNewValue)
    {
        if(aNewValue > 0)
            Svc.startJobShelude(AppMb.getInstance());
        else
            Svc.stopJobShelude(AppMb.getInstance());
    }
    
    /**
     * Redraws the timeout row and the notify rows from the given values. Every click listener set
     * here captures these arguments, so each save calls this method again with the new value. That
     * replaces the listeners, so the next dialog opens on the saved value.
     */
    private void uiAutoSyncCategory(final boolean aIsOnAutoSync, final boolean aIsNotifyAfterAutoSync, final int aTimeOutCheck)
    {
        Loger.ToLogDebug("uiAutoSyncCategory!");
        
        PreferenceScreen prefTimeOutCheckSyncFiles = (PreferenceScreen) findPreference("SETS_TIMEOUT_CHECK_SYNC_FILES");
        PreferenceScreen prefNotifyPrompt = (PreferenceScreen) findPreference("SETS_AUTO_SYNC_NOTIFY_PAUSE_CLOSE");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Position in the sync_rep_to list to preselect. It stays 0 when no check is set.
            int posSelect = 0;
            
            if(aTimeOutCheck <= 0)
            {
                prefTimeOutCheckSyncFiles.setSummary(R.string.not_check_sync);
            }
            else
            {
                String strOrder = getString(R.string.title_sync_rep_to);
                final String[] str = getResources().getStringArray(R.array.sync_rep_to);
                
                // Stored codes and list positions are swapped: code 1 shows item 2 and code 2
                // shows item 1. Any other positive code preselects item 0 and leaves the summary
                // as the title alone.
                switch (aTimeOutCheck)
                {
                    case 1: strOrder += " " + str[2]; posSelect = 2; break;
                    case 2: strOrder += " " + str[1]; posSelect = 1; break;
                    default: posSelect = 0;
                }
                prefTimeOutCheckSyncFiles.setSummary(strOrder);
            }
            
            final int posSelectFinal = posSelect;
            
            prefTimeOutCheckSyncFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference)
                {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                    builder.title(R.string.app_name);
                    
                    builder.items(R.array.sync_rep_to);
                    builder.itemsCallbackSingleChoice(posSelectFinal, new MaterialDialog.ListCallbackSingleChoice() {
    
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        
                            int newValue = 0;
        
                            // The inverse of the switch above: item 1 saves 2, item 2 saves 1,
                            // anything else saves 0. For example, picking item 2 stores 1, which
                            // the next redraw shows as item 2 again.
                            switch(which)
                            {
                                case 1: newValue = 2; break;
                                case 2: newValue = 1; break;
                                default:  newValue = 0;
                            }
        
                            SettingsManager.getInstance(getActivity()).SetInt("TYPE_NETWORK_BACKGROUND_SYNC", newValue);
        
                            uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, newValue);
        
                            // The schedule follows the stored code: 0 stops it, 1 or 2 starts it.
                            checkInitSheludeSync(newValue);
        
                            return true;
                        }
                    });
                    
                    
                    builder.show();
                    return true;
                }
            });
        }
        else
        {
            // Below Lollipop the value is a plain number shown through value_check_sync, and only
            // exactly 0 reads as no check.
            if(aTimeOutCheck == 0)
            {
                prefTimeOutCheckSyncFiles.setSummary(R.string.not_check_sync);
            }
            else
            {
                prefTimeOutCheckSyncFiles.setSummary(String.format(getString(R.string.value_check_sync), aTimeOutCheck));
            }
            
            prefTimeOutCheckSyncFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference)
                {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                    builder.title(R.string.app_name);
                    builder.content(R.string.check_sync_old_files);
        
        
                    // The seekbar runs from 0 to 240 and starts at the current value.
                    builder.seekbar(0, 240, aTimeOutCheck);
                    builder.progressPercentFormat(NumberFormat.getNumberInstance());
                    builder.progressNumberFormat(getString(R.string.format_check_timeout));
                    builder.positiveText(R.string.txt_done);
                    builder.neutralText(R.string.you_value);
                    builder.negativeText(R.string.txt_cancel);
        
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // The seekbar value is saved, shown and used to start or stop the
                            // schedule; moving it to 0 stops it.
                            SettingsManager.getInstance(getActivity()).SetInt("TIMEOUT_CHECK_SYNC_FILES", dialog.getCurrentProgress());
                            
                            uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, dialog.getCurrentProgress());
                            
                            checkInitSheludeSync(dialog.getCurrentProgress());
                        }
                    });
        
                    builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            MaterialDialog.Builder bld = new MaterialDialog.Builder(getActivity());
                            // Typed entry takes one to three digits, so values from 0 to 999 are
                            // accepted, including values above the seekbar's 240.
                            bld.title(R.string.check_sync_old_files).content(R.string.dialog_desc_check_synck).
                                    inputRange(1,3).
                                    inputType(InputType.TYPE_CLASS_NUMBER).
                                    input(null, String.valueOf(aTimeOutCheck), false, new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(MaterialDialog dialog, CharSequence input)
                                        {
                                            // Stays -1 if parsing fails, and that -1 is then
                                            // stored and passed on unchanged.
                                            int inputValue = -1;
                                
                                            try
                                            {
                                                inputValue = Integer.parseInt(input.toString());
                                            }
                                            catch (Exception e)
                                            {
                                                Loger.ToLogDebug("Error parse: " + e.getLocalizedMessage());
                                            }
                                
                                            SettingsManager.getInstance(getActivity()).SetInt("TIMEOUT_CHECK_SYNC_FILES", inputValue);
                                
                                            uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, inputValue);
                                
                                            checkInitSheludeSync(inputValue);
                                        }
                                    }).show();
                        }
                    });
        
                    builder.show();
                    return true;
                }
            });
        }
    
        // The notify switch follows auto sync. The pause row needs both auto sync and notify on;
        // otherwise its listener is cleared and its summary set to "...", so tapping it does
        // nothing.
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("AUTO_SYNC_NOTIFY");
        
        pref.setEnabled(aIsOnAutoSync);
        
        prefNotifyPrompt.setEnabled(aIsOnAutoSync);
        if(!aIsOnAutoSync)
        {
            prefNotifyPrompt.setOnPreferenceClickListener(null);
            prefNotifyPrompt.setSummary("...");
        }
        else
        {
            // When auto sync is on, this replaces the enabled state set above, so the row also
            // depends on notify.
            prefNotifyPrompt.setEnabled(aIsNotifyAfterAutoSync);
            
            if(aIsNotifyAfterAutoSync)
            {
                // The pause defaults to 5. A value of 0 or below shows limit_close_null instead of
                // the formatted number.
                int numberPause = SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5);
    
                prefNotifyPrompt.setSummary( numberPause <= 0 ? getString(R.string.limit_close_null) : String.format(getString(R.string.pause_close_notify_sync_desc), numberPause) );
    
                prefNotifyPrompt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override public boolean onPreferenceClick(Preference preference)
                    {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.title(R.string.limit_close_notify_sync);
                        builder.content(R.string.limit_close_notify_content_sync);
                        
                        // The seekbar runs from 0 to 120 and opens on the stored pause, read fresh
                        // rather than taken from the captured arguments.
                        builder.seekbar(0, 120, SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5));
                        builder.progressPercentFormat(NumberFormat.getNumberInstance());
                        builder.positiveText(R.string.txt_done);
                        builder.neutralText(R.string.you_value);
                        builder.negativeText(R.string.txt_cancel);
                        
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                SettingsManager.getInstance(getActivity()).SetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", dialog.getCurrentProgress());
                            
                                // Passes the captured auto-sync values unchanged; only the pause
                                // was saved, and this call rebuilds the summary from it.
                                uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, aTimeOutCheck);
                            }
                        });
                        
                        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                MaterialDialog.Builder bld = new MaterialDialog.Builder(getActivity());
                                bld.title(R.string.limit_close_notify_sync).content(R.string.limit_close_notify_content_sync).
                                        inputRange(1,3).
                                        inputType(InputType.TYPE_CLASS_NUMBER).
                                        input(null, String.valueOf(SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5)), false, new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog dialog, CharSequence input)
                                            {
                                                int inputValue = -1;
                                        
                                                try
                                                {
                                                    inputValue = Integer.parseInt(input.toString());
                                                }
                                                catch (Exception e)
                                                {
                                                    Loger.ToLogDebug("Error parse: " + e.getLocalizedMessage());
                                                }
                                                
                                                // Unlike the timeout entry, a failed parse leaves
                                                // -1, which this check discards, so the stored pause
                                                // changes only on a valid number.
                                                if(inputValue >= 0)
                                                {
                                                    SettingsManager.getInstance(getActivity()).SetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", inputValue);
                                        
                                                    uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, aTimeOutCheck);
                                                }
                                            }
                                        }).show();
                            }
                        });
                        
                        
                        builder.show();
                        return true;
                    }
                });
            }
            else
            {
                prefNotifyPrompt.setSummary("...");
                prefNotifyPrompt.setOnPreferenceClickListener(null);
            }
        }
    }
    
    
    @Override public void onPause()
    {
        super.onPause();
    
        // Matches the registration in onResume, so preference changes made while paused are not
        // delivered here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override public void onDestroy()
    {
        // A check still running reports to nobody once the screen is gone
        if(managerSyncPlugins != null)
            managerSyncPlugins.SetActionLoadManagerPlugs(null);
        
        super.onDestroy();
    }
    
    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The XML must be inflated before BindControls, because that method and everything after
        // it finds rows by key.
        addPreferencesFromResource(R.xml.sync_settings);
        BindControls();
    }
    
    
    
    /**
     * Public refresh of the queue row summary, the same update that onResume performs.
     */
    public void updateQueneSyncRecords()
    {
        PreferenceScreen prefQuene = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        updateLastQuene(prefQuene);
    }
    
}
