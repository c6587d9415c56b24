/*
 * Shows the records that are waiting in the sync queue and lets the user restart or drop their
 * sync. Each onResume registers for app events and shows a loading marker, then posts InitListUI.
 * InitListUI joins every queued task to its stored record, labels the record with its plugin's
 * display name, and may show a one-time explanatory dialog. While the screen is resumed, sync
 * events arrive in onEventSync. That method reports progress in a Snackbar and removes finished
 * records from the list; onPause unregisters the screen again.
 */
package ru.brirerio.rmt.env.appui;

import android.os.Bundle;
import android.os.Handler;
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
import com.brirerio.auxiliary.sync.BaseTaskSync;
import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.appui.cmn.SyncRecordAdapter;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.plugs.PlugItem;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StoragePlugs;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.sync.ItemTaskSync;
import ru.brirerio.rmt.env.sync.TaskSync;
import ru.brirerio.rmt.env.utils.Svc;
import ru.brirerio.rmt.env.utils.Utils;

// Вьщображение диалога для просмотра очереди синхронизации
public class w_view_quene
        extends w_base
        implements SyncRecordAdapter.RecordSyncClickListListener,
        AppEvents.CallbackAppEvents {

// Обработчики работы с БД
//
private final Handler _Handler    = new Handler();
/**
 * The Handler is created with the activity, so InitListUI runs on the main thread and may change
 * views and the adapter directly.
 */
private final Runnable _UpdateResultsUI = new Runnable() {
    public void run() { InitListUI(); }
};

private RecyclerView              viewList; // Собственно, вьюшка приемника записей
private RecyclerView.LayoutManager mLayoutManager; // Менеджер отображения списка
private SyncRecordAdapter mAdapter; // Указатель на данные адаптера

// Создание вьюшки диалога
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.w_view_quene);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    });

    setSupportActionBar(toolbar);
    overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

    setTitle(R.string.quene_sync);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Инитим список записей
    InitListRecords();
}

/**
 * Installs an empty adapter so that the first onResume finds viewList and mAdapter ready.
 */
private void InitListRecords() {

    viewList = (RecyclerView) findViewById(R.id.list_quene);

    mLayoutManager = new LinearLayoutManager(this);
    viewList.setLayoutManager(mLayoutManager);

    ArrayList<ItemRecord> initItemRecord = new ArrayList<ItemRecord>();

    mAdapter = new SyncRecordAdapter(this, initItemRecord);
    viewList.setAdapter(mAdapter);
}


// Пауза вьюшки диалога
@Override
protected  void onPause() {
    // Анимация перехода при уходе с окна
    overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    super.onPause();
    // Отключиться от эвентов
    EventManager.getInstance(AppMb.getInstance()).ClearCallbackItem(w_view_quene.class.getName());
}

// Обновление вьюшки диалога
@Override
protected void onResume() {
    super.onResume();
    // Подключиться к эвентам
    EventManager.getInstance(AppMb.getInstance()).AddCallbackItem(w_view_quene.class.getName(),
            this);
    InformationRefresh();
}

/**
 * Shows a single record with number -1 as a loading marker until InitListUI replaces it.
 */
private void InformationRefresh() {

    Loger.ToLogDebug("InformationRefreshSync...");

    List<ItemRecord> mListTemp = new ArrayList<>();
    ItemRecord mItemRecord = new ItemRecord();
    mItemRecord.setNumRecord(-1);
    mListTemp.add(mItemRecord);
    if(mAdapter == null) {
        mAdapter = new SyncRecordAdapter(this, mListTemp);
        viewList.setAdapter(mAdapter);
    } else {
        mAdapter.initNewData(mListTemp);
    }
    mAdapter.notifyDataSetChanged();

    // Загрузка очереди ставится в очередь UI-потока через Handler
    Thread thread = new Thread(new Runnable() {
        public void run() {
            try {
                // The post returns immediately; the queue is read later on the Handler's thread,
                // not on this one.
                _Handler.post(_UpdateResultsUI);

            } catch (Exception e) {

            }
        }
    });
    thread.start();
}

// Инит списка записей из очереди синхронизации
private void InitListUI() {

    StorageSyncTask mStorageSyncT = new StorageSyncTask(this);
    List<BaseTaskSync> mArrayTasks = mStorageSyncT.GetTasks();
    if(mArrayTasks != null && mArrayTasks.size() > 0) {
        StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
        if(mStorageRecords.IntWork()) {
            List<ItemRecord> mListRecords = new ArrayList<>();

            HashMap<String, String> mNameTags = new HashMap<>();

            // A task whose record no longer exists in storage is skipped, so the list can be
            // shorter than the queue.
            for (BaseTaskSync pt : mArrayTasks) {
                ItemRecord mItemRecord = mStorageRecords.GetTableRecords().GetRecordFromIdRecord(pt.getIdRecord());
                if(mItemRecord != null) {
                    String mPName;
                    // Plugin names are cached per tag for this pass. For example, three tasks with
                    // the same tag cost one StoragePlugs lookup and two map reads.
                    if(!mNameTags.containsKey(pt.getTagPlugin())) {

                        PlugItem mItemPlug = new StoragePlugs(this).GetPluginForTag(pt.getTagPlugin());
                        if(mItemPlug != null) {
                            mPName = mItemPlug.getName();
                        } else {
                            // With no plugin registered for the tag, the raw tag itself becomes
                            // the label.
                            mPName = pt.getTagPlugin();
                        }

                        mNameTags.put(pt.getTagPlugin(), mPName);
                    } else {
                        mPName = mNameTags.get(pt.getTagPlugin());
                    }

                    // The resolved name goes into the record's sync tag field, so the adapter can
                    // show which plugin the record waits for.
                    mItemRecord.setTagSync(mPName);
                    mListRecords.add(mItemRecord);
                }
            }

            // The cache is used only within this call.
            mNameTags.clear();
            // Устанавливаем найденное в список
            mAdapter.initNewData(mListRecords);

            final SettingsManager _Settings = SettingsManager.getInstance(this);
            // The dialog appears on every load that finds queued records, until the user picks the
            // positive button.
            if(_Settings.GetBool("SHOW_DIALOG_ABOUT_SYNC_QUENE", true)) {
                // Покажем диалог "Ожидаем синхронизации"
                new MaterialDialog.Builder(this)
                        .title(R.string.quene_sync)
                        .content(R.string.quene_about)
                        .negativeText(R.string.txt_close)
                        .positiveText(R.string.txt_close_and_forget)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog,
                                                DialogAction which) {
                                            // Storing false makes later loads skip the dialog; the
                                            // negative button only closes it.
                                            SettingsManager.getInstance(w_view_quene.this)
                                                    .SetBool("SHOW_DIALOG_ABOUT_SYNC_QUENE",
                                                    false);
                                        }
                                    }
                        )
                        .show();
            }
        } else {
            // Хранилище не работоспособно
            List<ItemRecord> mListTemp = new ArrayList<>();
            ItemRecord mItemRecord = new ItemRecord();
            mItemRecord.setNumRecord(-2);
            mListTemp.add(mItemRecord);
            mAdapter.initNewData(mListTemp);
        }
        // Reached whether or not IntWork succeeded, so the record storage is always closed after a
        // non-empty queue.
        mStorageRecords.CloseBd();
    } else {
        // Список пуст
        List<ItemRecord> mListTemp = new ArrayList<>();
        ItemRecord mItemRecord = new ItemRecord();
        mItemRecord.setNumRecord(-3);
        mListTemp.add(mItemRecord);
        mAdapter.initNewData(mListTemp);
    }

    // Set after all three outcomes, including the marker-only lists.
    mAdapter.setIsShowCommentForRecord(true);
    mAdapter.notifyDataSetChanged();
    mAdapter.SetClickListListener(this);
}

@Override
public boolean OnPopupMenuClick(final int position, ItemRecord mGetRecord, final int getId) {

    switch (getId) {
        case R.id.popup_sync_do: {
            // Перезапускаем синхронизацию
            StorageSyncTask mStorageSyncT = new StorageSyncTask(this);
            // Запустим сервис синхронизации
            Svc.startSyncSvc(this, mStorageSyncT.GetTask(mGetRecord.getIdRecord()).getIdRecord());
        }
            break;
        case R.id.popup_sync_delete: {

            StorageSyncTask mStorageSyncT = new StorageSyncTask(this);
            // The entry is deleted from the task store first, and then the row at position is
            // removed from the adapter.
            mStorageSyncT.DelTask(mGetRecord.getIdRecord());
            if (mAdapter != null) {
                mAdapter.removeItem(position);
            }

        }
        break;
    }
    return true;
}

// Обработчик управляющих эвентов приложения
@Override
public void onEventApp(AppEvents.TypeEventsApp type, String paramsJSON) {

}

// Обработчик управляющих эвентов записи
@Override
public void onEventRecord(String IDRecord, AppEvents.TypeEventsRecord eventsRecord, String paramsJSON, boolean isSync) {

}

// Обработчик управляющих эвентов работы с синхронизацией записи
@Override
public void onEventSync(final ItemTaskSync mItemProcessor,
        AppEvents.TypeEventsSync type, String info) {

    // The record is looked up before the switch, for every event type. If the storage fails to
    // open, mItemRecord stays null and no record details are appended.
    StorageRecords mStorageRecords = new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
    ItemRecord mItemRecord;
    if(mStorageRecords.IntWork()) {
        mItemRecord = mStorageRecords.GetTableRecords().
                GetRecordFromIdRecord(mItemProcessor.getIdRecord());
    } else {
        mItemRecord = null;
    }
    mStorageRecords.CloseBd();

    String mTitle = "";

    switch (type) {
        case SYNCING:
            mTitle = getString(R.string.progress_syncing);
        break;
        case END_SYNC:
            mTitle = getString(R.string.title_end_sync);
            // The adapter change is handed to the UI thread with runOnUiThread; building the
            // message continues without waiting for it.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Удаление из списка
                    if (mAdapter != null) {
                        mAdapter.removeItemSyncRecord(mItemProcessor.getIdRecord());
                    }
                }
            });
        break;
        case SYNC_ERROR:
            // The error text from the event follows the heading, separated by a colon.
            mTitle = getString(R.string.title_error_sync) + ": " + info;
        break;
    }

    // The record time is converted from seconds to milliseconds, so 90 becomes 90000; the duration
    // is formatted as minutes. Both follow the status text after a comma.
    if(mItemRecord != null) {
        // Сокращенный вывод
        mTitle += ", " + getString(R.string.txt_record) + " " +
                AppDateTime.parseMsDateToUserFreendly(this,
                        mItemRecord.getTimeRecord() * 1000L) + " " +
                ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(mItemRecord.getDurationRecord());
    }

    showTextMessage(mTitle);
}

// Отобразим сообщение пользователю
private void showTextMessage(String getText) {
    // Requires the layout to contain a CoordinatorLayout with this id to anchor the Snackbar.
    Snackbar mSnack = Snackbar.make((CoordinatorLayout)findViewById(R.id.materialup_coordinatorlayout),
            getText, Snackbar.LENGTH_LONG);
    // The listener does nothing, so tapping OK only dismisses the Snackbar, as Snackbar does after
    // any action click.
    mSnack.setAction("OK", new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    });
    mSnack.show();
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.w_view_quene, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
        // Закрыть окно
        case android.R.id.home:
            onBackPressed();
            break;
        // Nothing is sent when the queue is null or empty. Otherwise one TaskSync instance is
        // reused, and Create is called for every stored task in queue order.
        case R.id.menu_sync_all_do:
            // Перезапускаем все синхронизации
            StorageSyncTask mStorageSyncT = new StorageSyncTask(this);
            List<BaseTaskSync> pt = mStorageSyncT.GetTasks();
            if(pt != null && pt.size() > 0) {
               TaskSync mTaskSync = new TaskSync(this);
               for (BaseTaskSync t : pt) {
                   // Отправляем в процессор
                   mTaskSync.Create(t);
               }

            }
            break;
    }

    return super.onOptionsItemSelected(item);
}
}
