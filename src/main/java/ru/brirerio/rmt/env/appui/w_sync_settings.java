/*
 * Hosts the plug-in sync settings page and relays two kinds of outside input to it. A plug-in
 * returning with EXTRA_PLUG_TAG arrives through onNewIntent, and the tag goes to f_sync_settings
 * to end that plug-in's configuration. Sync events from EventManager refresh the page's queue
 * count. The activity is registered for events only between onResume and onPause, so events sent
 * while it is in the background do not reach it.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.sync.ItemTaskSync;

/**
 * Host of f_sync_settings (launchMode singleTop). A plug-in sends the user back here with its tag
 * in EXTRA_PLUG_TAG, which ends the plug-in's configuration.
 */
public class w_sync_settings extends w_base implements AppEvents.CallbackAppEvents
{
    public static final String EXTRA_PLUG_TAG = "EXTRA_PLUG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reuses the general settings layout, which provides the toolbar and the content_frame
        // used below.
        setContentView(R.layout.w_settings);
        Toolbar topToolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(topToolbar);

        setTitle(R.string.plugins_sync);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is kept
        if(fm.findFragmentById(R.id.content_frame) == null)
        {
            fm.beginTransaction().replace(R.id.content_frame, new f_sync_settings()).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The class name is the key, so a second instance replaces the first instead of both being
        // called.
        EventManager.getInstance(AppMb.getInstance()).AddCallbackItem(w_sync_settings.class.getName(), this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the callback by the same key ends delivery. A Runnable already posted but not
        // yet run also skips this activity, because it copies the callbacks when it runs.
        EventManager.getInstance(AppMb.getInstance()).ClearCallbackItem(w_sync_settings.class.getName());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent != null && intent.hasExtra(EXTRA_PLUG_TAG))
        {
            String tag = intent.getStringExtra(EXTRA_PLUG_TAG);
            Loger.ToLogDebug("onNewIntent w_sync_settings: " + tag);
            // Null when no fragment is attached yet, in which case the tag is dropped.
            f_sync_settings fr = getSyncFragment();
            if(fr != null)
            {
                fr.endConfigurePlug(tag);
            }
        }
    }

    private f_sync_settings getSyncFragment()
    {
        // The cast relies on content_frame holding the f_sync_settings that onCreate placed there.
        return (f_sync_settings) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventApp(AppEvents.TypeEventsApp type, String paramsJSON)
    {

    }

    @Override
    public void onEventRecord(String IDRecord, AppEvents.TypeEventsRecord eventsRecord, String paramsJSON, boolean isSync)
    {

    }

    @Override
    public void onEventSync(ItemTaskSync mItemProcessor, AppEvents.TypeEventsSync type, String info)
    {
        // The queue count changes with every sync event
        f_sync_settings fr = getSyncFragment();
        // Events arrive on the main thread, so the fragment can be updated here directly.
        if(fr != null)
        {
            fr.updateQueneSyncRecords();
        }
    }
}
