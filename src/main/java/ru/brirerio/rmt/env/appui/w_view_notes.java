/*
 * Shows the notes attached to one record in a list and lets the user delete them. onCreate reads
 * the record id from saved state or from the launching intent, puts the record's time and duration
 * in the toolbar subtitle, and installs an empty adapter. Each onResume shows a loading marker and
 * posts InitListUI through the Handler; InitListUI reads the notes from storage and swaps them
 * into the adapter. Deleting through a note's popup menu removes the note from storage and its row
 * from the adapter.
 */
package ru.brirerio.rmt.env.appui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.cmn.NoteAdapter;
import ru.brirerio.rmt.env.db.ItemNote;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageNotes;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.utils.Utils;

// Вьщображение диалога для просмотра заметок
public class w_view_notes
        extends w_base
        implements NoteAdapter.RecordNoteClickListListener
        {

// Обработчики работы с БД
//
private final Handler _Handler    = new Handler();
/**
 * InitListUI works on storage and the adapter. The Handler is created together with the activity,
 * so this Runnable runs on that same thread, the main thread, where view changes are allowed.
 */
private final Runnable _UpdateResultsUI = new Runnable() {
    public void run() { InitListUI(); }
};


    // ID Записи для просмотра заметок
public static final String    EXTRA_ID_RECORD_FOR_VIEW_NOTES = "EXTRA_ID_RECORD_FOR_VIEW_NOTES";

/**
 * Set in onCreate before anything else reads it. It stays null or empty when the intent lacks the
 * extra; the subtitle is then skipped, but the note list is still queried with this value as the
 * key.
 */
private String mIdRecord; // ID записи для которой показываем заметки

private RecyclerView              viewList; // Собственно, вьюшка приемника записей
private RecyclerView.LayoutManager mLayoutManager; // Менеджер отображения списка
private NoteAdapter mAdapter; // Указатель на данные адаптера заметок

// Создание вьюшки диалога
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.w_view_notes);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    });

    setSupportActionBar(toolbar);
    overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

    setTitle(R.string.notes_title);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Вытаскиваем из сохраненного состояния или из интента ID Записи для которой показываем заметки
    mIdRecord = (savedInstanceState != null) ?
            savedInstanceState.getString(EXTRA_ID_RECORD_FOR_VIEW_NOTES) :
            getIntent().getStringExtra(EXTRA_ID_RECORD_FOR_VIEW_NOTES);

    // A missing id and an empty id both skip the record lookup, so the toolbar then shows only the
    // title.
    if(mIdRecord != null && !mIdRecord.equals("")) {
        Loger.ToLogDebug("onCreate w_view_notes: " + mIdRecord);

        // Opened read-only and closed right after, even when IntWork fails, so no connection
        // outlives onCreate.
        StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
        if(mStorageRecords.IntWork()) {
            ItemRecord mItemRecord =
                    mStorageRecords.GetTableRecords().GetRecordFromIdRecord(mIdRecord);

            if(mItemRecord != null) {
                // The record time is stored in seconds and the formatter expects milliseconds, so
                // 90 becomes 90000. The duration is passed to formatDurationToMin as stored.
                toolbar.setSubtitle(getString(R.string.txt_record) + " " +
                        AppDateTime.parseMsDateToUserFreendly(this, mItemRecord.getTimeRecord() * 1000L) +
                        " " + ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(mItemRecord.getDurationRecord()));
            }

        }
        mStorageRecords.CloseBd();
    }

    // Инитим список заметок
    InitListNotes();
}

/**
 * Must run in onCreate before the first onResume, because InformationRefresh relies on viewList
 * and mAdapter being set.
 */
private void InitListNotes() {

    viewList = (RecyclerView) findViewById(R.id.list_notes);

    mLayoutManager = new LinearLayoutManager(this);
    viewList.setLayoutManager(mLayoutManager);

    ArrayList<ItemNote> initItemNote = new ArrayList<>();

    mAdapter = new NoteAdapter(this, initItemNote);

    viewList.setAdapter(mAdapter);
}

// The record's id is kept for the recreated screen, which reads it in onCreate
@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(EXTRA_ID_RECORD_FOR_VIEW_NOTES, mIdRecord);
}

// Пауза вьюшки диалога
@Override
protected  void onPause() {
    // Анимация перехода при уходе с окна
    overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    super.onPause();
}

// Обновление вьюшки диалога
@Override
protected void onResume() {
    super.onResume();
    InformationRefresh();
}

/**
 * Puts a single note with TimeLine -1 into the list as a loading marker until InitListUI delivers
 * the real data. The same adapter is reused across resumes.
 */
private void InformationRefresh() {

    Loger.ToLogDebug("InformationRefreshNotes...");

    List<ItemNote> mListTemp = new ArrayList<>();
    ItemNote mItemNote = new ItemNote();
    mItemNote.TimeLine = -1;
    mListTemp.add(mItemNote);
    if(mAdapter == null) {
        mAdapter = new NoteAdapter(this, mListTemp);
        viewList.setAdapter(mAdapter);
    } else {
        mAdapter.initNewData(mListTemp);
    }
    mAdapter.notifyDataSetChanged();

    // Загрузка заметок ставится в очередь UI-потока через Handler
    Thread thread = new Thread(new Runnable() {
        public void run() {
            try {
                // post returns at once, so this thread ends immediately; the actual loading
                // happens later on the Handler's thread.
                _Handler.post(_UpdateResultsUI);

            } catch (Exception e) {

            }
        }
    });
    thread.start();
}

// Инит списка заметок для записи
private void InitListUI() {

    StorageNotes mStorageNotes = new StorageNotes(this);
    if(mStorageNotes.IntWork()) {
        List<ItemNote> mListNotes =
                mStorageNotes.GetTableNotes().GetListNotes(mIdRecord);
        if(mListNotes != null && mListNotes.size() > 0) {
            // Устанавливаем найденное в список
            mAdapter.initNewData(mListNotes);
        } else {
            // Список пуст
            List<ItemNote> mListTemp = new ArrayList<>();
            ItemNote mItemNote = new ItemNote();
            mItemNote.TimeLine = -3;
            mListTemp.add(mItemNote);
            mAdapter.initNewData(mListTemp);
        }
    } else {
        // Хранилище не работоспособно
        List<ItemNote> mListTemp = new ArrayList<>();
        ItemNote mItemNote = new ItemNote();
        mItemNote.TimeLine = -2;
        mListTemp.add(mItemNote);
        mAdapter.initNewData(mListTemp);
    }
    // Reached in every branch, so the storage is closed before the adapter is refreshed.
    mStorageNotes.CloseBd();
    mAdapter.notifyDataSetChanged();
    // The listener is attached only after the first load, and popup clicks reach OnPopupMenuClick
    // from then on.
    mAdapter.SetClickListListener(this);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        // Закрыть окно
        case android.R.id.home:
            onBackPressed();
            break;
    }
    return super.onOptionsItemSelected(item);
}

/**
 * Only the delete item is acted on; any other menu id still returns true, which marks the click as
 * consumed.
 */
@Override
public boolean OnPopupMenuClick(final int position, ItemNote mGetRecord, final int getId) {

    switch(getId) {
        case R.id.popup_note_delete: {
            StorageNotes mStorageNotes = new StorageNotes(this, Utils.ModeWorkStorage.WriteAndRead);
            if (mStorageNotes.IntWork()) {
                // The note is selected by its record id together with its TimeLine value. The
                // adapter row at position is removed only when the storage opened, so a failed
                // open leaves the list unchanged.
                mStorageNotes.GetTableNotes().DeleteFromTime(mIdRecord,
                        mGetRecord.TimeLine);
                if(mAdapter != null) {
                    mAdapter.removeItem(position);
                }
            }
            mStorageNotes.CloseBd();
        }
            break;
    }
    return true;
}
}
