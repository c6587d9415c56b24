/*
 * Builds the main settings page from R.xml.settings and wires each custom row to its action. The
 * records folder and sound rows hand the choice to the hosting w_settings, so this fragment must
 * be hosted by a w_settings. setNewPath and updatePrefSoundNotif refresh the summaries once a
 * value is chosen. The shake row switches the activity to page 1, and the sync row starts
 * w_sync_settings.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.AppFileIO;
import ru.brirerio.rmt.env.utils.FileUtil;

/**
 * Main settings page (page 0 of w_settings): records folder, notification sound, list options and
 * the ways to the shake page and the sync settings. The comment and format checkboxes write their
 * keys themselves.
 */
public class f_settings extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.settings);
        BindControls();
    }

    private void BindControls()
    {
        updatePrefPath();
        findPreference("PREF_PATH_RECORD").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((w_settings) getActivity()).actionCreateDocument();
                return true;
            }
        });

        // An unset sound reads as "" and shows the not-set text.
        updatePrefSoundNotif(SettingsManager.getInstance(getActivity()).GetString("V_NOTIFY_RECORD_SOUND", ""));
        findPreference("PREF_NOTIFY_SOUND").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The choice reaches w_settings.onFileSelection, the neutral button onNeitralClick
                new FileChooserDialog.Builder((w_settings) getActivity())
                        .initialPath(Environment.getExternalStorageDirectory().getPath())
                        .neutralText(R.string.txt_clear)
                        .show();
                return true;
            }
        });

        findPreference("PREF_SHAKE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((w_settings) getActivity()).setFragment(1);
                return true;
            }
        });

        findPreference("PREF_SYNC").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(new Intent(getActivity(), w_sync_settings.class));
                return true;
            }
        });
    }

    /**
     * Stores the records folder where OperationRecords.CreateOutFilePath reads it; "" resets to the
     * default folder.
     */
    public void setNewPath(String path)
    {
        SettingsManager.getInstance(getActivity()).SetString(keyPath(), path);
        updatePrefPath();
    }

    public void updatePrefSoundNotif(String path)
    {
        // path must not be null; "" means no sound is chosen.
        findPreference("PREF_NOTIFY_SOUND").setSummary(path.equals("") ? getString(R.string.sound_not_set) : path);
    }

    // API 21+ keeps a tree URI, older versions a plain path
    private static String keyPath()
    {
        // Reads and writes both go through this method, so a value stored under one API level is
        // not seen under the other.
        return Build.VERSION.SDK_INT >= 21 ? "PATH_RECORD_USER_LP" : "PATH_RECORD_USER";
    }

    private void updatePrefPath()
    {
        String path = SettingsManager.getInstance(getActivity()).GetString(keyPath(), "");
        // Empty means unset, so the summary shows the default folder instead of a blank.
        if(path.equals(""))
            path = AppFileIO.GetDefaultDirRecords(getActivity());
        else if(Build.VERSION.SDK_INT >= 21)
            path = FileUtil.getFullPathFromTreeUri(Uri.parse(path), getActivity());
        findPreference("PREF_PATH_RECORD").setSummary(path);
    }
}
