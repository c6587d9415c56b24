/*
 * Shows the list of finished records and plays one at a time with a single MediaPlayer. It also
 * lets the user mark favorites, open details, or select several records and delete them. On every
 * resume the list is rebuilt with a loading row and then filled by a posted Runnable that reads
 * storage; pausing stops playback. mPlayId and mPlayPos tie the player to one adapter row, and
 * each start or stop tells the adapter which row to redraw. A long click enters multi-select,
 * where taps toggle selection and the menu shows delete.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.cmn.CallRecordAdapter;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.record.OperationRecords;
import ru.brirerio.rmt.env.utils.Utils;

// Main screen: the list of finished records
public class w_one
        extends w_base
        implements CallRecordAdapter.RecordClickListListener {

// The running main screen; the adapters build their popup menus on it
public static w_one _instance;

/**
 * Created while onCreate runs on the main thread, so the posted list load runs there too.
 */
private final Handler _Handler    = new Handler();
private final Runnable _UpdateResultsUI = new Runnable() {
    public void run() { InitListUI(); }
};

private RecyclerView      viewList;
private CallRecordAdapter mAdapter;

private boolean     mMultiSelect = false; // multi-select mode of the list
private MediaPlayer mPlayer      = null;  // player of the list
private String      mPlayId      = "";    // id of the playing record, "" when none
/**
 * Kept after playback stops, so stopPlay can still redraw the old row.
 */
private int         mPlayPos     = 0;     // its row

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set on each creation; this class does not clear it.
    _instance = this;
    setContentView(R.layout.w_one);

    Toolbar toolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
    setSupportActionBar(toolbar);
    setTitle(R.string.app_name);

    viewList = (RecyclerView) findViewById(R.id.list_records);
    viewList.setLayoutManager(new LinearLayoutManager(this));
}

@Override
protected void onResume() {
    super.onResume();
    InformationRefresh();
}

@Override
protected void onPause() {
    super.onPause();
    stopPlay();
}

private void InformationRefresh() {

    Loger.ToLogDebug("InformationRefreshRecords...");

    // A new adapter each time, so changed list settings take effect; -1 is the loading row
    List<ItemRecord> mListTemp = new ArrayList<>();
    ItemRecord mItemRecord = new ItemRecord();
    mItemRecord.setNumRecord(-1);
    mListTemp.add(mItemRecord);
    mAdapter = new CallRecordAdapter(this, mListTemp);
    viewList.setAdapter(mAdapter);
    // A fresh adapter has no selection, so multi-select is switched off and the menu is rebuilt to
    // hide delete.
    mMultiSelect = false;
    invalidateOptionsMenu();

    // Posted rather than called directly, so the storage read runs after onResume returns.
    _Handler.post(_UpdateResultsUI);
}

// Fills the list: -2 when storage fails, -3 when there are no records
private void InitListUI() {

    List<ItemRecord> mListRecords = null;
    StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
    if(mStorageRecords.IntWork()) {
        mListRecords = mStorageRecords.GetTableRecords().GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO);
    }
    // Closed whether or not IntWork succeeded.
    mStorageRecords.CloseBd();

    // A failed open leaves null and gives -2, and an empty result gives -3. Any records give 0 and
    // are shown as they are.
    int placeholder = (mListRecords == null) ? -2 : (mListRecords.size() == 0 ? -3 : 0);
    if(placeholder != 0) {
        mListRecords = new ArrayList<>();
        ItemRecord mItemRecord = new ItemRecord();
        mItemRecord.setNumRecord(placeholder);
        mListRecords.add(mItemRecord);
    }
    mAdapter.initNewData(mListRecords);
    mAdapter.notifyDataSetChanged();
    mAdapter.SetClickListListener(this);
}

public String getCurrentIdrecordPlay() {
    return mPlayId;
}

@Override
public boolean OnFavoriteClick(int posListSelect, String selIdRecord, boolean newStateFav) {
    // False when storage cannot be opened or the update fails; callers change the row only on
    // true.
    boolean success = false;
    StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.WriteAndRead);
    if(mStorageRecords.IntWork()) {
        HashMap<String, String> dataUpdate = new HashMap<>();
        dataUpdate.put(TblRecords.Field_IsFavorite, newStateFav ? "1" : "0");
        success = mStorageRecords.GetTableRecords().UpdateRecordFromId(selIdRecord, dataUpdate);
    }
    mStorageRecords.CloseBd();
    return success;
}

@Override
public void OnMediaRecordClick(int posListSelect, ItemRecord selectItem) {
    if(mMultiSelect) {
        // In multi-select a tap only toggles selection and never touches playback.
        selectItem.setIsSelect(!selectItem.IsSelect());
        mAdapter.updateItem(posListSelect);
        return;
    }
    // The playing record stops; any other record stops the current one and starts
    boolean isPlaying = selectItem.getIdRecord().equals(mPlayId);
    stopPlay();
    if(!isPlaying) {
        startPlay(posListSelect, selectItem);
    }
}

@Override
public boolean OnMediaRecordLongClick(int posListSelect, ItemRecord selectItem) {
    // The pressed row is selected first, so it shows as selected when multi-select redraws the
    // list.
    selectItem.setIsSelect(true);
    setMultiSelect(true);
    return true;
}

@Override
public boolean OnPopupMenuClick(int posListSelect, ItemRecord selectItem, int id) {
    switch (id) {
        case R.id.popup_in_favorite:
        case R.id.popup_out_favorite: {
            // One case serves both items: the chosen id decides the new state, and the row changes
            // only after the database update succeeds.
            boolean fav = (id == R.id.popup_in_favorite);
            if(OnFavoriteClick(posListSelect, selectItem.getIdRecord(), fav)) {
                selectItem.setIsFavorite(fav);
                mAdapter.updateItem(posListSelect);
            }
        }
            break;
        case R.id.popup_do_play:
        case R.id.popup_end_play:
            // Play and stop share the tap logic, which toggles by comparing the record with
            // mPlayId.
            OnMediaRecordClick(posListSelect, selectItem);
            break;
        case R.id.popup_about_record: {
            Intent intent = new Intent(this, w_about_record.class);
            intent.putExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW, selectItem.getIdRecord());
            startActivity(intent);
        }
            break;
    }
    return true;
}

private void startPlay(int pos, ItemRecord item) {
    try {
        // The stream closes right after prepare; the caller may close the descriptor once
        // setDataSource returns.
        try (FileInputStream inFile = new OperationRecords(this, item).GetStreamFile()) {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(inFile.getFD());
            mPlayer.prepare();
        }
        mPlayer.start();
        // When playback ends on its own, it goes through stopPlay and clears the row just like a
        // tap.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) { stopPlay(); }
        });
        mPlayId  = item.getIdRecord();
        mPlayPos = pos;
        mAdapter.setCurrentPlayId(mPlayId, pos);
        mAdapter.updateItem(pos);
    } catch (Exception ex) {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        showTextMessage(getString(R.string.failed_play_record) + " " + ex.getLocalizedMessage());
    }
}

private void stopPlay() {
    if(mPlayer != null) {
        // stop can throw when the player is in a state that does not allow it; release still runs
        // afterwards.
        try {
            mPlayer.stop();
        } catch (Exception ex) {
            Loger.ToLogDebug("stopPlay: " + ex.getLocalizedMessage());
        }
        mPlayer.release();
        mPlayer = null;
    }
    // Only the row that was playing is redrawn; nothing happens when no record is playing.
    if(mPlayId.length() > 0) {
        mPlayId = "";
        mAdapter.setCurrentPlayId("", mPlayPos);
        mAdapter.updateItem(mPlayPos);
    }
}

private void setMultiSelect(boolean isEnabled) {
    mMultiSelect = isEnabled;
    mAdapter.setMultiSelectMode(isEnabled);
    mAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();
}

private void deleteSelected() {
    // Playback stops first, so no deleted file is playing and the playing row index stays valid
    stopPlay();
    StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.WriteAndRead);
    if(mStorageRecords.IntWork()) {
        // Each selected record loses its file, then its database row, then its list row.
        for (ItemRecord r : mAdapter.getSelectedIdsRecords()) {
            new OperationRecords(this, r).DeleteFile();
            mStorageRecords.GetTableRecords().DeleteFromIdRecord(r.getIdRecord());
            mAdapter.removeItem(r.getIdRecord());
        }
    } else {
        showTextMessage(getString(R.string.fail_oper_bd));
    }
    mStorageRecords.CloseBd();
    setMultiSelect(false);
    // An emptied list gets its placeholder row
    if(mAdapter.getItemCount() == 0) {
        InformationRefresh();
    }
}

@Override
public void onBackPressed() {
    // Back leaves multi-select first; a second back closes the screen.
    if(mMultiSelect) {
        setMultiSelect(false);
    } else {
        super.onBackPressed();
    }
}

private void showTextMessage(String getText) {
    Snackbar mSnack = Snackbar.make((CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout),
            getText, Snackbar.LENGTH_LONG);
    // The action is empty: OK only dismisses the bar.
    mSnack.setAction("OK", new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    });
    mSnack.show();
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.w_one, menu);
    // Runs again on each invalidateOptionsMenu, so delete shows only in multi-select.
    menu.findItem(R.id.menu_delete_selected).setVisible(mMultiSelect);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(this, w_settings.class));
            return true;
        case R.id.menu_delete_selected:
            new MaterialDialog.Builder(this)
                    .content(R.string.q_delete_selected)
                    .positiveText(R.string.text_yes)
                    .negativeText(R.string.text_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deleteSelected();
                        }
                    })
                    .show();
            return true;
    }
    return super.onOptionsItemSelected(item);
}
}
