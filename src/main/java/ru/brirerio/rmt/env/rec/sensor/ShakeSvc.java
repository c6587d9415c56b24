/*
 * Background service that runs a ShakeManager configured from settings while SENSOR_SHAKE_STATE is
 * on. Each detected shake vibrates for 500 ms and sends the SHAKE app event. The manager is built
 * once per service instance and released in onDestroy.
 */
package ru.brirerio.rmt.env.rec.sensor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;

import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;

/**
 * Background shake detection while SENSOR_SHAKE_STATE is on: a shake vibrates and sends the SHAKE
 * app event.
 */
public class ShakeSvc extends Service implements ShakeManager.ShakeManagerListener
{
    private ShakeManager shakeManager = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SettingsManager sm = SettingsManager.getInstance(this);
        // The setting is checked on every start command; when it is off, starting the service
        // stops it and it is not recreated.
        if (!sm.GetBool("SENSOR_SHAKE_STATE", false))
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Later start commands skip this, so changed shake settings apply only after the service
        // is destroyed and started again.
        if (shakeManager == null)
        {
            shakeManager = new ShakeManager(this);
            shakeManager.setShakeCount(sm.GetInt("SHAKE_COUNT", 5));
            shakeManager.setForseThreshold(sm.GetInt("SHAKE_SPEED", 800));
            shakeManager.setShakeDuration(sm.GetInt("SHAKE_DURATION", 1000));
            shakeManager.setShakeManagerListener(this);
            // Without an accelerometer the service keeps running with no listener registered.
            if (shakeManager.IsSupport())
            {
                shakeManager.StartWork();
            }
            Loger.ToLogDebug("ShakeSvc started, support: " + shakeManager.IsSupport());
        }
        return START_STICKY;
    }

    @Override
    public void onShakeEvent()
    {
        // Vibration errors are swallowed so that the SHAKE event is still sent.
        try
        {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null)
            {
                v.vibrate(500);
            }
        }
        catch (Exception e) {}
        EventManager.getInstance(this).SendEventApp(AppEvents.TypeEventsApp.SHAKE, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (shakeManager != null)
        {
            shakeManager.ReleaseAll();
            shakeManager = null;
        }
    }
}
