/*
 * Sets up process-wide state when the application starts. It stores the instance for static
 * lookup, registers the main and card font sets with w_base, and starts the shake service when the
 * SENSOR_SHAKE_STATE setting is true. Code that calls getInstance before onCreate has run gets
 * null.
 */
package ru.brirerio.rmt.env.app;

import android.app.Application;
import android.graphics.Typeface;

import ru.brirerio.rmt.env.appui.w_base;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.Svc;

/**
 * Application: shared instance, fonts, and the shake service when it is switched on.
 */
public class AppMb extends Application {

    private static AppMb instance;

    public static AppMb getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Fonts in normal, bold, italic order (see w_base.TypeTextStyle)
        w_base.InitMainFonts(new Typeface[]{
                Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL),
                Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
                Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)});
        w_base.InitCardFonts(new Typeface[]{
                Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL),
                Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
                Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)});
        // The switch defaults to off when the key has never been stored, so a fresh install starts
        // no service.
        if (SettingsManager.getInstance(this).GetBool("SENSOR_SHAKE_STATE", false))
            Svc.RunShakeSvc(this);
    }
}
