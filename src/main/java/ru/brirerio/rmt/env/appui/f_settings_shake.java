/*
 * Runs a shake-detection settings screen that, while open, pauses the background shake service and
 * drives its own ShakeManager so the user can try out the stored count, speed and duration.
 * BindControls runs once from onCreatePreferences. It stops the service, builds the manager, gives
 * each of three preferences a slider dialog and a typed-value dialog, and then enables or disables
 * the screen from SENSOR_SHAKE_STATE. While the fragment is resumed, toggling that key repeats the
 * same path through onSharedPreferenceChanged. onDestroy releases the manager and restarts the
 * service only when detection is still switched on.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputType;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.sensor.ShakeManager;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.Svc;

/**
 * Serves as its own preference-change listener and as the ShakeManager listener, so shakes
 * detected while testing arrive in onShakeEvent.
 */
public class f_settings_shake extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, ShakeManager.ShakeManagerListener
{
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        if(s.equals("SENSOR_SHAKE_STATE"))
        {
            if(sharedPreferences.getBoolean(s,false))
            {

                int count = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_COUNT",5);
                int speed = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_SPEED",800);
                int dur = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_DURATION",1000);

                uiPrefCount((PreferenceScreen) findPreference("PREF_SHAKE_COUNT"),count);
                uiPrefSpeed((PreferenceScreen) findPreference("PREF_SHAKE_SPEED"),speed);
                uiPrefDuration((PreferenceScreen) findPreference("PREF_SHAKE_DURATION"),dur);
                uiPrefInfo((PreferenceScreen) findPreference("PREF_SHAKE_INFO"));

                // Count, duration, threshold and listener are all set before StartWork, so
                // detection begins with the stored values and reports to this fragment.
                shakeManager.setShakeCount(count);
                shakeManager.setShakeDuration(dur);
                shakeManager.setForseThreshold(speed);
                shakeManager.setShakeManagerListener(this);

                // Work is started only when the manager reports the device as supported; the
                // summaries are filled in either way.
                if(shakeManager.IsSupport())
                {
                    shakeManager.StartWork();
                }
            }
            else
            {
                uiPrefDisabled((PreferenceScreen) findPreference("PREF_SHAKE_COUNT"));
                uiPrefDisabled((PreferenceScreen) findPreference("PREF_SHAKE_SPEED"));
                uiPrefDisabled((PreferenceScreen) findPreference("PREF_SHAKE_DURATION"));
                uiPrefDisabled((PreferenceScreen) findPreference("PREF_SHAKE_INFO"));

                shakeManager.StopWork();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The XML must be inflated before BindControls, because BindControls looks up the four
        // preference screens by key and calls methods on them straight away.
        addPreferencesFromResource(R.xml.settings_shake);
        BindControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Loger.ToLogDebug("onResume f_settings_shake!");
        // The listener is registered in onResume and removed in onPause, so the state switch is
        // followed only while the fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Loger.ToLogDebug("onPause f_settings_shake!");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Created in BindControls and set to null in onDestroy after ReleaseAll; the dialog callbacks
     * and the change listener use it in between.
     */
    private ShakeManager shakeManager = null;

    private void BindControls()
    {
        // Stops the background shake service before this fragment's own manager is created;
        // onDestroy starts the service again if shake detection is still enabled.
        Svc.StopShakeSvc(getContext());

        shakeManager = new ShakeManager(getActivity());

        boolean shakeState = SettingsManager.getInstance(getActivity()).GetBool("SENSOR_SHAKE_STATE",false);

        // The four screens are final so that the anonymous click handlers below can refresh their
        // summaries.
        final PreferenceScreen prefCount = (PreferenceScreen) findPreference("PREF_SHAKE_COUNT");
        final PreferenceScreen prefSpeed = (PreferenceScreen) findPreference("PREF_SHAKE_SPEED");
        final PreferenceScreen prefDuration = (PreferenceScreen) findPreference("PREF_SHAKE_DURATION");
        final PreferenceScreen prefInfo = (PreferenceScreen) findPreference("PREF_SHAKE_INFO");

        // The count dialog offers a slider from 5 to 50, and a neutral button that opens a dialog
        // for typing any value.
        prefCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.d_count_shake);

                int min = 5;
                int max = 50;

                // Reads the stored count, with the slider minimum as the default, to preset the
                // slider position.
                int c = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_COUNT",min);

                builder.seekbar(min,max,c);
                builder.progressPercentFormat(NumberFormat.getNumberInstance());
                builder.progressNumberFormat("%d");

                builder.neutralText(R.string.you_value);
                builder.positiveText(R.string.txt_done);
                builder.negativeText(R.string.txt_cancel);

                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        MaterialDialog.Builder secondBuder = new MaterialDialog.Builder(getActivity());
                        secondBuder.title(R.string.d_count_shake);
                        // inputRange limits the typed text to 1 to 3 characters, so at most 999
                        // shakes can be entered; the number is not clamped to the slider's 5 to 50
                        // range.
                        secondBuder.inputRange(1,3);
                        secondBuder.inputType(InputType.TYPE_CLASS_NUMBER);
                        // The field is prefilled with the stored count, and the false argument
                        // refuses empty input.
                        secondBuder.input(null, String.valueOf(SettingsManager.getInstance(getActivity()).GetInt("SHAKE_COUNT",5)), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
                            {
                                // Unparsable text becomes -1, which fails the result > 0 check
                                // just as 0 does, so nothing is saved. For example, "0" leaves the
                                // count unchanged, while "12" saves 12 and updates the manager and
                                // summary.
                                int result = 0;
                                try
                                {
                                    result = Integer.parseInt(input.toString());
                                }
                                catch (Exception ecx)
                                {
                                    Loger.ToLogDebug("Error parse: " + ecx.getLocalizedMessage());
                                    result = -1;
                                }
                                if(result > 0)
                                {
                                    SettingsManager.getInstance(getActivity()).SetInt("SHAKE_COUNT",result);
                                    shakeManager.setShakeCount(result);
                                    uiPrefCount(prefCount,result);
                                }
                            }
                        }).show();
                    }
                });

                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        // Saves the dialog's current progress plus min, so a progress of 10 stores
                        // 15 shakes.
                        int min = 5;
                        SettingsManager.getInstance(getActivity()).SetInt("SHAKE_COUNT",dialog.getCurrentProgress() + min);
                        // The value is read back from SettingsManager rather than reused, so the
                        // manager and summary show exactly what was stored.
                        int value = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_COUNT",min);
                        shakeManager.setShakeCount(value);
                        uiPrefCount(prefCount,value);
                    }
                });
                builder.show();

                return true;
            }
        });

        // The speed dialog offers a slider from 100 to 10000 with 800 as the default; the chosen
        // value goes to setForseThreshold.
        prefSpeed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.d_speed_shake);

                int min = 100;
                int max = 10000;

                int c = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_SPEED",800);

                builder.seekbar(min,max,c);
                builder.progressPercentFormat(NumberFormat.getNumberInstance());
                builder.progressNumberFormat("%d");

                builder.neutralText(R.string.you_value);
                builder.positiveText(R.string.txt_done);
                builder.negativeText(R.string.txt_cancel);

                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        MaterialDialog.Builder secondBuder = new MaterialDialog.Builder(getActivity());
                        secondBuder.title(R.string.d_speed_shake);
                        // A typed speed must be 3 to 5 characters long, for example 100 to 99999
                        // without leading zeros, and is not clamped to the slider range.
                        secondBuder.inputRange(3,5);
                        secondBuder.inputType(InputType.TYPE_CLASS_NUMBER);
                        secondBuder.input(null, String.valueOf(SettingsManager.getInstance(getActivity()).GetInt("SHAKE_SPEED",800)), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
                            {
                                int result = 0;
                                try
                                {
                                    result = Integer.parseInt(input.toString());
                                }
                                catch (Exception ecx)
                                {
                                    Loger.ToLogDebug("Error parse: " + ecx.getLocalizedMessage());
                                    result = -1;
                                }
                                if(result > 0)
                                {
                                    SettingsManager.getInstance(getActivity()).SetInt("SHAKE_SPEED",result);
                                    shakeManager.setForseThreshold(result);
                                    uiPrefSpeed(prefSpeed,result);
                                }
                            }
                        }).show();
                    }
                });

                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        int min = 100;
                        // Follows the same offset rule as the count: a progress of 700 plus min
                        // 100 stores 800.
                        SettingsManager.getInstance(getActivity()).SetInt("SHAKE_SPEED",dialog.getCurrentProgress() + min);
                        int value = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_SPEED",800);
                        shakeManager.setForseThreshold(value);
                        uiPrefSpeed(prefSpeed,value);
                    }
                });
                builder.show();

                return true;
            }
        });

        // The duration dialog works in milliseconds, with a slider from 300 to 10000 and 1000 as
        // the default; the value goes to setShakeDuration.
        prefDuration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.d_duration_shake);

                int min = 300;
                int max = 10000;

                int c = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_DURATION",1000);

                builder.seekbar(min,max,c);
                builder.progressPercentFormat(NumberFormat.getNumberInstance());
                // The slider label appends the localized millisecond unit after the number.
                builder.progressNumberFormat("%d " + getString(R.string.txt_ms));
                builder.neutralText(R.string.you_value);
                builder.positiveText(R.string.txt_done);
                builder.negativeText(R.string.txt_cancel);

                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        MaterialDialog.Builder secondBuder = new MaterialDialog.Builder(getActivity());
                        secondBuder.title(R.string.d_duration_shake);
                        // Uses the same 3 to 5 character limit as speed, so a typed value such as
                        // 150 is accepted even though the slider starts at 300.
                        secondBuder.inputRange(3,5);
                        secondBuder.inputType(InputType.TYPE_CLASS_NUMBER);
                        secondBuder.input(null, String.valueOf(SettingsManager.getInstance(getActivity()).GetInt("SHAKE_DURATION",1000)), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
                            {
                                int result = 0;
                                try
                                {
                                    result = Integer.parseInt(input.toString());
                                }
                                catch (Exception ecx)
                                {
                                    Loger.ToLogDebug("Error parse: " + ecx.getLocalizedMessage());
                                    result = -1;
                                }
                                if(result > 0)
                                {
                                    SettingsManager.getInstance(getActivity()).SetInt("SHAKE_DURATION",result);
                                    shakeManager.setShakeDuration(result);
                                    uiPrefDuration(prefDuration,result);
                                }
                            }
                        }).show();
                    }
                });

                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        int min = 300;
                        // A progress of 700 plus min 300 stores 1000 ms.
                        SettingsManager.getInstance(getActivity()).SetInt("SHAKE_DURATION",dialog.getCurrentProgress() + min);
                        int value = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_DURATION",1000);
                        shakeManager.setShakeDuration(value);
                        uiPrefDuration(prefDuration,value);
                    }
                });
                builder.show();

                return true;
            }
        });

        // The initial state follows the stored SENSOR_SHAKE_STATE. Off greys out all four
        // preferences; on fills in their summaries and starts detection, in the same steps as
        // onSharedPreferenceChanged.
        if(!shakeState)
        {
            uiPrefDisabled(prefSpeed);
            uiPrefDisabled(prefCount);
            uiPrefDisabled(prefDuration);
            uiPrefDisabled(prefInfo);
        }
        else
        {
            int count = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_COUNT",5);
            int speed = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_SPEED",800);
            int dur = SettingsManager.getInstance(getActivity()).GetInt("SHAKE_DURATION",1000);

            uiPrefCount(prefCount,count);
            uiPrefSpeed(prefSpeed,speed);
            uiPrefDuration(prefDuration,dur);
            uiPrefInfo(prefInfo);

            shakeManager.setShakeCount(count);
            shakeManager.setShakeDuration(dur);
            shakeManager.setForseThreshold(speed);
            shakeManager.setShakeManagerListener(this);

            if(shakeManager.IsSupport())
            {
                shakeManager.StartWork();
            }
        }
    }

    //Обновление для выключенного состояния
    private void uiPrefDisabled(PreferenceScreen scr)
    {
        // A disabled preference shows "---" in place of a value.
        scr.setEnabled(false);
        scr.setSummary("---");
    }

    /**
     * Each value helper re-enables its preference and writes the number with a localized label;
     * for example, a speed of 800 shows as the speed label followed by 800.
     */
    private void uiPrefSpeed(PreferenceScreen scr, int speed)
    {
        scr.setEnabled(true);
        scr.setSummary(getString(R.string.txt_speed_shake) + " " + speed);
    }

    private void uiPrefCount(PreferenceScreen scr,int count)
    {
        scr.setEnabled(true);
        scr.setSummary(count + " " + getString(R.string.txt_shake));
    }

    /**
     * The info preference carries no value and only shows a fixed description once it is enabled.
     */
    private void uiPrefInfo(PreferenceScreen scr)
    {
        scr.setEnabled(true);
        scr.setSummary(getString(R.string.shake_result_desc));
    }

    private void uiPrefDuration(PreferenceScreen scr,int dur)
    {
        scr.setEnabled(true);
        scr.setSummary(getString(R.string.txt_dur_shake) + " " + dur  + " " + getString(R.string.txt_ms));
    }

    @Override
    public void onDestroy()
    {
        // The manager is released and dropped before the background service is restarted, so the
        // service is started only after this fragment's detector is let go.
        super.onDestroy();
        Loger.ToLogDebug("OnDestroy f_settings_shake!");
        if(shakeManager != null)
        {
            shakeManager.ReleaseAll();
            shakeManager = null;
        }
        if(SettingsManager.getInstance(getActivity()).GetBool("SENSOR_SHAKE_STATE",false))
        {
            Svc.RunShakeSvc(getContext());
        }
    }

    @Override
    public void onShakeEvent() {
        try
        {
            Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null)
            {
                v.vibrate(1000);
            }
        }
        catch (Exception e) {}
        // The dialog is posted through runOnUiThread, so it is built on the UI thread whichever
        // thread delivers the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.app_name)
                        .content(R.string.txt_shake_event)
                        .show();
            }
        });
    }
}
