/*
 * Drives the main screen through its rows' own click listeners, with records pushed through
 * ScreensFixture. start() builds w_one and lays its list out. The tests then read the adapter's
 * data set, the row views at adapter positions and the toolbar menu, and check the store too.
 * After each action that changes rows, layout() is run again so that view holders match the
 * adapter before they are read.
 */
package ru.brirerio.rmt.env.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.rmt.env.appui.ScreensFixture.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.cmn.CallRecordAdapter;
import ru.brirerio.rmt.env.db.ItemRecord;

/** The main screen w_one with CallRecordAdapter, driven through the rows' own click listeners. */
@RunWith(RobolectricTestRunner.class)
public class WOneTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<w_one> ctl;
    private w_one main;
    /**
     * All three are set by start(); the row helpers fail if it has not run.
     */
    private RecyclerView list;

    private void start() {
        ctl = Robolectric.buildActivity(w_one.class).setup();
        main = ctl.get();
        list = main.findViewById(R.id.list_records);
        layout(list);
    }

    private CallRecordAdapter adapter() {
        return (CallRecordAdapter) list.getAdapter();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ItemRecord r : adapter().getDataSet()) ids.add(r.getIdRecord());
        return ids;
    }

    private View row(int pos, int id) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so callers lay the list out after each change.
        return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    private int cardColor(int pos) {
        return ((CardView) row(pos, R.id.card_call_record)).getCardBackgroundColor().getDefaultColor();
    }

    private Menu toolbarMenu() {
        idle();
        return ((Toolbar) main.findViewById(R.id.materialup_toolbar)).getMenu();
    }

    @Test
    public void listShowsFinishedRecordsNewestFirstOrThePlaceholder() throws Exception {
        start();
        // An empty store still gives one item, the empty-data placeholder.
        assertEquals(1, adapter().getItemCount());
        assertEquals(CallRecordAdapter.VIEW_TEXT_EMPTY_DATA, adapter().getItemViewType(0));

        push(ctx, "old", 1000, true, SETTINGS, 0);
        push(ctx, "new", 2000, true, SETTINGS, 0);
        // The unfinished record "open" is left out, and the rest are ordered by time with the
        // newest first, so 2000 comes before 1000.
        push(ctx, "open", 3000, false, SETTINGS, 0);
        // Pausing and resuming the screen reloads the list from the store.
        ctl.pause().resume();
        layout(list);
        assertEquals(Arrays.asList("new", "old"), ids());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void starWritesFavouriteAndRowMenuOpensTheDetails() throws Exception {
        push(ctx, "r1", 1000, true, SETTINGS, 0);
        start();
        // The star writes the favourite flag to the store and also sets it on the adapter's own
        // item.
        row(0, R.id.imageFav).performClick();
        assertTrue(record(ctx, "r1").isIsFavorite());
        ItemRecord item = adapter().getDataSet().get(0);
        assertTrue(item.isIsFavorite());

        // The popup handler is called with the row position and item; it clears the flag in both
        // places.
        main.OnPopupMenuClick(0, item, R.id.popup_out_favorite);
        assertFalse(record(ctx, "r1").isIsFavorite());
        assertFalse(item.isIsFavorite());

        layout(list);
        row(0, R.id.imageCommon).performClick(); // builds and shows the row menu
        main.OnPopupMenuClick(0, item, R.id.popup_about_record);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(w_about_record.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW));
    }

    @Test
    public void playMarksTheRowAndStopOrTheEndClearsIt() throws Exception {
        // Every data source lasts 10 s, so idling 11 s later runs playback to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        push(ctx, "a", 1000, true, SETTINGS, 0);
        push(ctx, "b", 2000, true, SETTINGS, 0);
        start(); // rows: b, a
        // The card colour for a playing row comes from w_base's colour index 3; idle rows are
        // white.
        int playing = w_base.getColorFromIndex(3);

        // Playing "a" marks its row, which is position 1 below "b", and leaves the other row
        // white.
        row(1, R.id.press_play_btn).performClick();
        layout(list);
        assertEquals("a", main.getCurrentIdrecordPlay());
        assertEquals(playing, cardColor(1));
        assertEquals(Color.WHITE, cardColor(0));

        // A second click on the playing row stops it, clears the current id to "" and whitens the
        // card.
        row(1, R.id.press_play_btn).performClick();
        layout(list);
        assertEquals("", main.getCurrentIdrecordPlay());
        assertEquals(Color.WHITE, cardColor(1));

        row(0, R.id.press_play_btn).performClick();
        layout(list);
        assertEquals("b", main.getCurrentIdrecordPlay());
        // Playback reaching its end clears the mark in the same way a stop does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // playback ends
        layout(list);
        assertEquals("", main.getCurrentIdrecordPlay());
        assertEquals(Color.WHITE, cardColor(0));
    }

    @Test
    public void longPressSelectsAndToolbarDeleteRemovesTheSelectedRecords() throws Exception {
        File a = push(ctx, "a", 1000, true, SETTINGS, 0);
        File b = push(ctx, "b", 2000, true, SETTINGS, 0);
        File c = push(ctx, "c", 3000, true, SETTINGS, 0);
        start(); // rows: c, b, a
        assertFalse(toolbarMenu().findItem(R.id.menu_delete_selected).isVisible());

        // The long press is consumed, enters selection mode and selects row c.
        assertTrue(row(0, R.id.press_play_btn).performLongClick());
        layout(list);
        row(2, R.id.press_play_btn).performClick(); // in the mode a click selects
        layout(list);
        assertEquals("", main.getCurrentIdrecordPlay());
        assertTrue(toolbarMenu().findItem(R.id.menu_delete_selected).isVisible());

        // The delete item only asks first; the positive button removes the rows, files and store
        // entries of c and a.
        toolbarMenu().performIdentifierAction(R.id.menu_delete_selected, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout(list);

        assertEquals(Arrays.asList("b"), ids());
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        assertNull(record(ctx, "a"));
        assertNull(record(ctx, "c"));
        assertNotNull(record(ctx, "b"));
        // After the delete the selection is gone, so the delete item is hidden again.
        assertFalse(toolbarMenu().findItem(R.id.menu_delete_selected).isVisible());

        // A record no longer listed is neither updated nor removed
        adapter().updateItem("a", new ItemRecord());
        // Both calls look the id up in the current data set; an id that is not found leaves the
        // list as it was.
        adapter().removeItem("a");
        assertEquals(Arrays.asList("b"), ids());
    }
}
