/*
 * Hosts either the general settings fragment or the shake settings fragment in content_frame, and
 * tracks which one is shown in activeFragment. Back, the toolbar arrow and the home item all
 * return from the shake page to the general page, and otherwise leave the activity. The activity
 * also receives results from the folder, file and color chooser dialogs and from the system folder
 * picker. It forwards the chosen paths to the f_settings fragment it finds in content_frame.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;

public class w_settings extends w_base implements
        ColorChooserDialog.ColorCallback,
        FolderChooserDialog.FolderCallback,
        FileChooserDialog.FileCallback
{
    /**
     * 0 means f_settings is shown and 1 means f_settings_shake is shown.
     */
    private int activeFragment = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.w_settings);
        Toolbar topToolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the shake page the arrow switches back to the general page instead of closing
                // the activity.
                if(activeFragment == 1)
                {
                    setFragment(0);
                }
                else
                {
                    onBackPressed();
                }
            }
        });
        setSupportActionBar(topToolbar);

        // Plays a slide-in animation on open; onPause sets the matching exit animation.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

        setTitle(R.string.app_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself. A new fragment is
        // created only on first start, and activeFragment is recovered from the type of the
        // restored fragment.
        Fragment fr = fm.findFragmentById(R.id.content_frame);
        if(fr == null)
        {
            setFragment(0);
        }
        else if(fr instanceof f_settings_shake)
        {
            activeFragment = 1;
        }
    }

    public void setFragment(int fragm)
    {
        activeFragment = fragm;

        FragmentManager fm = getSupportFragmentManager();
        // replace swaps the fragment without adding it to the back stack, so going back from the
        // shake page depends on activeFragment here.
        fm.beginTransaction()
                .replace(R.id.content_frame, fragm == 0 ? new f_settings() : new f_settings_shake())
                .commit();
    }

    @Override
    protected void onPause()
    {
        // The exit animation is set before super.onPause.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                if(activeFragment == 1)
                {
                    setFragment(0);
                }
                else
                {
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Uses the same rule as the toolbar arrow: the shake page goes back to general settings,
        // and otherwise the activity closes.
        if(activeFragment == 1)
        {
            setFragment(0);
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void restartUI()
    {
        // Finishes both this activity and the current w_one instance, then starts w_one again so
        // the whole UI is rebuilt. Because finish only schedules the close, startActivity still
        // runs from this activity.
        finish();
        w_one._instance.finish();
        Intent intent = new Intent(AppMb.getInstance(),w_one.class);
        startActivity(intent);
    }

    @Override
    public void onFolderSelection(File folder)
    {
        FragmentManager fm = getSupportFragmentManager();
        // The cast expects f_settings in content_frame, and a null result is skipped.
        f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
        if(fr != null)
        {
            fr.setNewPath(folder.getPath());
        }
    }

    @Override
    public void onResetFolder()
    {
        FragmentManager fm = getSupportFragmentManager();
        f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
        if(fr != null)
        {
            // An empty path is passed to reset the folder setting.
            fr.setNewPath("");
        }
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor)
    {

    }

    @Override
    public void onFileSelection(File file)
    {
        FragmentManager fm = getSupportFragmentManager();
        f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
        // The sound path is saved before the fragment is looked at, so it is stored even when no
        // fragment is found.
        SettingsManager.getInstance(w_settings.this).SetString("V_NOTIFY_RECORD_SOUND",file.getPath());
        if(fr != null)
        {
            fr.updatePrefSoundNotif(file.getPath());
        }
    }

    @Override
    public void onNeitralClick()
    {
        FragmentManager fm = getSupportFragmentManager();
        f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
        // The neutral button clears the notification sound to an empty string, both in the
        // settings and in the summary.
        SettingsManager.getInstance(w_settings.this).SetString("V_NOTIFY_RECORD_SOUND","");
        if(fr != null)
        {
            fr.updatePrefSoundNotif("");
        }
    }

    /**
     * Shows a dialog whose positive button opens the system folder picker, whose neutral button
     * resets the path to an empty string, and whose negative button only closes it.
     */
    public void actionCreateDocument()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.app_name);
        builder.content(R.string.file_choice_new);
        builder.positiveText(R.string.txt_done);
        builder.negativeText(R.string.txt_cancel);
        builder.neutralText(R.string.txt_reset);
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                FragmentManager fm = getSupportFragmentManager();
                f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
                if(fr != null)
                {
                    fr.setNewPath("");
                }
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                showSystemDialog();
            }
        });
        builder.show();
    }

    private void showSystemDialog()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Uses request code 42; onActivityResult does not check the code.
            startActivityForResult(i, 42);
        }
        catch (Exception ex)
        {
            // If no activity can handle the intent, the error is logged and shown to the user with
            // its message.
            Loger.ToLogDebug("Error showSystemDialog: " + ex.getLocalizedMessage());
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.app_name);
            builder.content(getString(R.string.file_choice_sys_failed) + " " + ex.getLocalizedMessage());
            builder.negativeText("OK");
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result other than RESULT_OK shows the failure dialog. An OK result with null data does
        // nothing, and an OK result without a Uri shows the failure dialog.
        if(resultCode == RESULT_OK)
        {
            if(data != null)
            {
                Uri treeUri = data.getData();
                if(treeUri != null)
                {
                    // Keeps only the read and write grant bits from the returned intent.
                    // takePersistableUriPermission then keeps access to the tree across restarts,
                    // so the stored Uri string stays usable.
                    final int takeFlags = data.getFlags() &
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    Loger.ToLogDebug("Uri select: " + treeUri.toString());

                    FragmentManager fm = getSupportFragmentManager();
                    f_settings fr = (f_settings) fm.findFragmentById(R.id.content_frame);
                    if(fr != null)
                    {
                        fr.setNewPath(treeUri.toString());
                    }
                }
                else
                {
                    nullError();
                }
            }
        }
        else
        {
            nullError();
        }

    }

    private void nullError()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.app_name);
        builder.content(getString(R.string.file_select_failed));
        builder.negativeText("OK");
        builder.show();
    }
}
