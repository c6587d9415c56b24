/*
 * Turns accelerometer samples into shake gestures. StartWork registers this object with the sensor
 * service, and onSensorChanged compares each sample with the previous one. It counts fast
 * movements and calls the listener once shakeCount of them fall within shakeDuration ms, then
 * starts counting anew. StopWork unregisters, and ReleaseAll also drops the listener. The setters
 * take effect from the next sample, since the fields are read on each event.
 */
package ru.brirerio.rmt.env.rec.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Shake detection on the accelerometer: a shake is a movement faster than the threshold; the
 * listener fires when the shake count is reached within the duration.
 */
public class ShakeManager implements SensorEventListener
{
    public interface ShakeManagerListener
    {
        void onShakeEvent();
    }

    // Samples closer than this (ms) are skipped.
    private static final long MIN_SAMPLE_MS = 100;

    private final SensorManager sensorManager;
    private ShakeManagerListener listener = null;

    /**
     * Defaults: 5 fast samples within 1000 ms, each faster than 800 on the scale of the speed
     * formula below.
     */
    private int shakeCount = 5;
    private int shakeDuration = 1000;
    private int forseThreshold = 800;

    private boolean hasLast = false;
    private long lastTime = 0;
    private float lastX, lastY, lastZ;

    private long firstShakeTime = 0;
    private int count = 0;

    public ShakeManager(Context context)
    {
        // The application context keeps the manager from holding an activity; sensorManager may be
        // null, which getAccelerometer and StopWork check.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void setShakeCount(int shakeCount)
    {
        this.shakeCount = shakeCount;
    }

    public void setShakeDuration(int shakeDuration)
    {
        this.shakeDuration = shakeDuration;
    }

    public void setForseThreshold(int forseThreshold)
    {
        this.forseThreshold = forseThreshold;
    }

    public void setShakeManagerListener(ShakeManagerListener listener)
    {
        this.listener = listener;
    }

    private Sensor getAccelerometer()
    {
        return sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public boolean IsSupport()
    {
        return getAccelerometer() != null;
    }

    public void StartWork()
    {
        Sensor s = getAccelerometer();
        if (s != null)
        {
            // Resetting the baseline and the count keeps samples from an earlier run from counting
            // toward a new shake.
            hasLast = false;
            count = 0;
            sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void StopWork()
    {
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
    }

    public void ReleaseAll()
    {
        StopWork();
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
        // Event time, not the clock, so the series timing follows the sensor.
        long t = event.timestamp / 1000000L;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The first sample is only the baseline.
        if (!hasLast)
        {
            hasLast = true;
            lastTime = t;
            lastX = x; lastY = y; lastZ = z;
            return;
        }
        long diff = t - lastTime;
        if (diff < MIN_SAMPLE_MS)
            return;
        // The change of the axis sum per ms, scaled by 10000: a sum change of 8 over 100 ms gives
        // 8/100*10000 = 800, which does not pass the default threshold because it needs more. Axes
        // moving in opposite directions cancel out in the sum.
        float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diff * 10000;
        lastTime = t;
        lastX = x; lastY = y; lastZ = z;
        if (speed > forseThreshold)
        {
            // A new series starts when the current one is older than the duration.
            if (count == 0 || t - firstShakeTime > shakeDuration)
            {
                firstShakeTime = t;
                count = 0;
            }
            // Samples are at least 100 ms apart, so the default 5 shakes can fit in 1000 ms: the
            // first at t, the fifth at t+400 or later, up to t+1000.
            count++;
            if (count >= shakeCount)
            {
                // The count is cleared after firing, so a continuous shake fires again after
                // another shakeCount fast samples.
                count = 0;
                if (listener != null)
                {
                    listener.onShakeEvent();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
