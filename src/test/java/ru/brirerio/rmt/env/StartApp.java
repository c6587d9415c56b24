/*
 * Launches the main screen under Robolectric and prints what it shows: the title, then each bound
 * row's visible texts. The record list is laid out by hand on a 1080x1920 box so that RecyclerView
 * creates its rows. The closing check needs only the application singleton and at least one bound
 * row. An empty store still passes, because w_one then binds one placeholder row.
 */
package ru.brirerio.rmt.env;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.appui.w_one;

/**
 * The start: Robolectric stands for the Android host. It creates the AppMb application and the
 * launcher activity w_one as Android does, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        w_one main = Robolectric.buildActivity(w_one.class).setup().get();
        // setup() returns before posted main-looper work runs, so idling here lets anything the
        // activity posted reach the adapter before the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_records);
        list.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs; this explicit layout is what makes RecyclerView
        // create and bind child views, and without it getChildCount() is 0.
        list.layout(0, 0, 1080, 1920);

        System.out.println("== " + main.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("row " + (i + 1) + ":" + row);
        }
        assertTrue(AppMb.getInstance() != null && list.getChildCount() > 0);
    }

    /**
     * Depth-first walk. A hidden TextView is skipped, but a hidden ViewGroup is still descended
     * into, unlike ScreensFixture.collect.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(" | ").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
