/*
 * Shows one stored call record, plays its audio and lets the user edit and manage it. onCreate
 * loads the record by id, from saved state after recreation or from the launch intent, and binds
 * the player controls. Each onResume then fills the card, the recording-settings table, the notes
 * and the note-marked seek bar. A MediaPlayer plays the record's file, and a Handler loop
 * refreshes the progress about every 600 ms. The options menu toggles the favorite flag, edits the
 * comment, deletes the record and its file, or opens the notes screen; the pending seek position
 * in _lastPositionMedia is kept across pauses and recreation.
 */
package ru.brirerio.rmt.env.appui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brirerio.auxiliary.utils.AppDateTime;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.NotificationManagerMb;
import ru.brirerio.rmt.env.appui.cmn.CallRecordAdapter;
import ru.brirerio.rmt.env.appui.customs.NoteSeekBar;
import ru.brirerio.rmt.env.db.ItemNote;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageNotes;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.record.OperationRecords;
import ru.brirerio.rmt.env.utils.AppFileIO;
import ru.brirerio.rmt.env.utils.Utils;

/**
 * The activity is its own seek-bar listener: repaintSeekBar registers it when it first binds the
 * bar, and drags update the pending position or seek the player.
 */
public class w_about_record extends w_base implements SeekBar.OnSeekBarChangeListener
{
    //################ extras
    public static final String EXTRA_ID_RECORD_FOR_VIEW="EXTRA_ID_RECORD_FOR_VIEW";

    //################ items
    private ItemRecord _itemCallRecord=null;
    /**
     * Pending playback position in milliseconds, where 0 means none. It is set by drags, note
     * jumps and closeMediaPlayer, reset to 0 once the player seeks to it, and saved under
     * "MEDIA_PROGRESS".
     */
    private int _lastPositionMedia=0;
    /**
     * Notes of the shown record, reread on every InitUI and after each added note. A null value
     * hides the goto button and leaves the seek bar without dots.
     */
    private List<ItemNote> _notesRecord=null;
    /**
     * Bound only once, in repaintSeekBar. Its progress is a percentage from 0 to 100, not a time.
     */
    private NoteSeekBar playSeek;
    /**
     * Assigned in InitForPlay; its icon shows play while paused or stopped and pause while
     * playing.
     */
    private ImageView playButton;
    /**
     * Label with the current or pending position. It may be null until InitForPlay or beforePlayUi
     * binds it, so several callers check it first.
     */
    private TextView stateSeek;
    /**
     * Assigned in InitUI before repaintSeekBar runs, because repaintSeekBar sets its visibility.
     */
    private ImageView _btnGoto=null;

    //################ MediaRecorder
    private MediaPlayer mediaPlayerRecord=null;

    //################
    private final Handler handler = new Handler();

    //####### menu
    private MenuItem menuAddFavorite;
    /**
     * These items and menuAddFavorite are set only in onCreateOptionsMenu. changeMenuItems reads
     * them, so it is only called after that inflation has happened.
     */
    private MenuItem menuDelFavorite;
    private MenuItem menuComment;
    private MenuItem menuRemove;
    private MenuItem menuNote;

    //#################### events
    @Override
    protected void onNewIntent(Intent intent)
    {
        // The new intent is only logged. setIntent is not called and nothing is reloaded, so the
        // screen keeps the record chosen in onCreate.
        super.onNewIntent(intent);
        Loger.ToLogDebug("onNewIntent w_about_record!");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w_about_record);

        // The toolbar's navigation arrow and the home menu item both lead to onBackPressed.
        Toolbar toolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {onBackPressed();}
        });
        setSupportActionBar(toolbar);
        // The action bar is set just above, which is why the ConstantConditions warning on these
        // calls is suppressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // поворот или пересоздание
        _lastPositionMedia=0;
        // Saved state takes priority over the intent, so a recreated screen reopens the same
        // record and restores its pending position.
        String id=null;
        if(savedInstanceState!=null)
        {
            _lastPositionMedia=savedInstanceState.getInt("MEDIA_PROGRESS");
            id=savedInstanceState.getString(EXTRA_ID_RECORD_FOR_VIEW); // поворот
        }
        else id=getIntent().getStringExtra(EXTRA_ID_RECORD_FOR_VIEW); // чистый запуск

        // onSaveInstanceState stores "" when no record was loaded, and this check treats that the
        // same as a missing id.
        if(id!=null && !id.equals(""))
        {
            Loger.ToLogDebug("onCreate w_about_record: "+id);
            // A read-only connection is used. If IntWork fails, the record stays null, and the
            // connection is closed in both cases.
            StorageRecords storage=new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
            if(storage.IntWork())
            {
                // A lookup that finds nothing leaves the record null, and onResume then shows the
                // error dialog instead of the card.
                _itemCallRecord=storage.GetTableRecords().GetRecordFromIdRecord(id);
            }
            storage.CloseBd();
        }

        // Slide-in animation for the screen; onPause sets the matching slide-out.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

        if(_itemCallRecord!=null) InitForPlay(); // no record: onResume shows the error dialog
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // InitUI runs on every resume, not once. Returning from the notes screen therefore rereads
        // the notes and redraws the dots.
        if(_itemCallRecord!=null)
        {
            setTitle(R.string.single_record);
            // The record time is kept in seconds. Multiplying by 1000L makes the product a long,
            // so large second counts do not overflow int on the way to milliseconds.
            getSupportActionBar().setSubtitle(AppDateTime.parseMsDateToUserFreendly(this, _itemCallRecord.getTimeRecord() * 1000L));
            // закрываем оповещение (если оно есть) для этой записи
            NotificationManagerMb.getInstance(this).CloseNotiryForIdCall(_itemCallRecord.getIdRecord());
            // The notification for this record is closed before the card is filled.
            InitUI();
        }
        else
        {
            // Without a record, no controls are filled and onCreateOptionsMenu returns false, so
            // only the title and this dialog remain.
            setTitle("Error get info for record!");
            new MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(R.string.fail_get_record_info)
                    .show();
        }
    }
    /**
     * Fills every view from _itemCallRecord and wires the note buttons. It needs the record to be
     * non-null, which onResume checks before calling it.
     */
    private void  InitUI()
    {

        // читаем заметки
        StorageNotes storageNotes=new StorageNotes(this, Utils.ModeWorkStorage.OnlyRead);
        if(storageNotes.IntWork())
        {
            // If the notes storage fails to open, _notesRecord keeps whatever value it had from an
            // earlier pass.
            _notesRecord=storageNotes.GetTableNotes().GetListNotes(_itemCallRecord.getIdRecord());
        }
        storageNotes.CloseBd();

        // The card shows a part title, the user comment when one is set, and the duration.
        final TextView csName=((TextView)findViewById(R.id.csName));
        TextView csPhone=((TextView)findViewById(R.id.csPhone));
        TextView csDur=((TextView)findViewById(R.id.csDur));
        csName.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        csPhone.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        csDur.setTypeface(getCardTextStyle(TypeTextStyle.normal));

        // пользовательский комментарий
        if(_itemCallRecord.getCommentRecord()!=null && !_itemCallRecord.getCommentRecord().equals(""))
        {
            // The comment reuses the phone-number view and is hidden when the comment is null or
            // empty.
            csPhone.setVisibility(View.VISIBLE);
            csPhone.setText(_itemCallRecord.getCommentRecord());
        }
        else csPhone.setVisibility(View.GONE);
        // в заголовок имя = часть
        csName.setText(getString(R.string.single_record)+" "+getString(R.string.txt_bpart)+" "+(_itemCallRecord.getNumRecord()+1));
        // в настройки время разговора
        csDur.setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_itemCallRecord.getDurationRecord()));

        // The avatar is always the second entry of the adapter's default avatar array.
        ImageView imageView=(ImageView)findViewById(R.id.ava_cs);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), CallRecordAdapter.defAvatars[1]));

        // словари для данных записи (и звонков в т.ч.)
        ((TextView)findViewById(R.id.textView1)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView2)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView3)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView4)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView5)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView6)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView7)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView8)).setTypeface(getCardTextStyle(TypeTextStyle.bold));
        // Value cells of the settings table; the labels above them only get a bold typeface.
        TextView valueChan=(TextView)findViewById(R.id.value_chan);
        TextView valueBitrate=(TextView)findViewById(R.id.value_bitrate);
        TextView valueOut=(TextView)findViewById(R.id.value_out);
        TextView valueSource=(TextView)findViewById(R.id.value_source);
        TextView valueFreq=(TextView)findViewById(R.id.value_freq);
        TextView valueCodec=(TextView)findViewById(R.id.value_codec);
        TextView valuePath=(TextView)findViewById(R.id.value_fp);
        TextView valueSize=(TextView)findViewById(R.id.value_fz);
        TextView valueFinalOut=(TextView)findViewById(R.id.value_final_out); // ожидаем значения вида: chan,source,bitrate,freq,codec,out,quality
        valueChan.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueBitrate.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueOut.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueSource.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueFreq.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueCodec.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valuePath.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueSize.setTypeface(getCardTextStyle(TypeTextStyle.normal));
        valueFinalOut.setTypeface(getCardTextStyle(TypeTextStyle.normal));

        // The stored settings are comma-separated integers in the order channels, source, bitrate,
        // frequency, codec, output format, and quality at index 6.
        String[] values=_itemCallRecord.getSettingsRecord().split(",");
        // The order of this array must match the stored field order. Row i of sLabels and sValues
        // also belongs to the same setting.
        TextView[] itemsLabels=new TextView[]{valueChan, valueSource, valueBitrate, valueFreq, valueCodec, valueOut};
        // Display texts for each setting. Position k of a row names the value at position k of the
        // same row in sValues, so both rows must have the same length and order.
        String[][] sLabels=new String[][]{ // подписи значений настроек
                getResources().getStringArray(R.array.rec_chanels),
                getResources().getStringArray(R.array.set_rec_source),
                getResources().getStringArray(R.array.rec_bitrate),
                getResources().getStringArray(R.array.set_rec_freq),
                Utils.generateSupportCodec(getString(R.string.txt_default)).split(","),
                Utils.generateSupportOF(getString(R.string.txt_default)).split(",")
        };
        // Numeric values matched against the stored settings. The codec and output-format rows
        // come from the Utils generators called with -1 instead of a label.
        String[][] sValues=new String[][]{ // значения настроек
                getResources().getStringArray(R.array.rec_chanels_value),
                getResources().getStringArray(R.array.set_rec_source_values),
                getResources().getStringArray(R.array.rec_bitrate_values),
                getResources().getStringArray(R.array.set_rec_freq_values),
                Utils.generateSupportCodec(-1).split(","),
                Utils.generateSupportOF(-1).split(",")
        };
        // For each of the six settings, the stored number is looked up in its value row, and the
        // label at the same position is shown. For example, stored "1,..." with rec_chanels_value
        // {"1","2"} gives index 0, the first channel label.
        for(int i=0;i<itemsLabels.length;i++)
        {
            // найдём значение настройки записи
            int stored=-1;
            // A short settings string such as "1,2" leaves the later settings at -1. A part that
            // cannot be parsed is also -1, so it is shown as unset.
            if(values.length>i){try {stored=Integer.parseInt(values[i]);} catch (Exception e){stored=-1;}}
            if(stored>=0) // настройка задана
            {
                // If no value in the row matches, index stays 0 and the first label is shown.
                int index=0;
                for (int ii=0;ii<sValues[i].length;ii++)
                {
                    int value=0;
                    // A non-numeric entry in the value row counts as 0, so a stored 0 can match
                    // it.
                    try {value=Integer.parseInt(sValues[i][ii]);}catch (Exception e){value=0;}
                    if(value==stored) {index=ii;break;}
                }
                // для форматов 1 и 2 показываем только первые четыре настройки (для формата 2 без битрейта)
                if(_itemCallRecord.getTypeFormat()!=1 && _itemCallRecord.getTypeFormat()!=2)
                {
                    itemsLabels[i].setText(sLabels[i][index]); // отобразим человеческое значение для настройки
                }
                else
                {
                    // Format 1 shows channels, source, bitrate and frequency; format 2 also hides
                    // the bitrate. For example, format 2 with i == 2 makes both tests false and
                    // prints "---". Codec and output format are always "---" for these two
                    // formats.
                    if(i<4 && (i!=2 || _itemCallRecord.getTypeFormat()!=2))
                        itemsLabels[i].setText(sLabels[i][index]); // отобразим человеческое значение для настройки
                    else
                        itemsLabels[i].setText("---");
                }
            }
            else // не задана
            {
                // для форматов 1 и 2 показываем только первые четыре настройки (для формата 2 без битрейта)
                if(_itemCallRecord.getTypeFormat()!=1 && _itemCallRecord.getTypeFormat()!=2)
                {
                    // An unset value shows the first label of its row.
                    itemsLabels[i].setText(sLabels[i][0]); // отобразим человеческое значение для настройки
                }
                else
                {
                    // The same visibility rule as for set values applies to unset ones.
                    if(i<4 && (i!=2 || _itemCallRecord.getTypeFormat()!=2))
                        itemsLabels[i].setText(sLabels[i][0]); // отобразим человеческое значение для настройки
                    else
                        itemsLabels[i].setText("---");
                }
            }
        }

        // спишем значение итогового файла и его размер
        OperationRecords operationRecords=new OperationRecords(this, _itemCallRecord);
        // The path and size come from OperationRecords for this record.
        valuePath.setText(operationRecords.RecordPathForUser());
        valueSize.setText(AppFileIO.UserFormatFileSize(operationRecords.RecordSize()));
        // качество кодека для форматов 1 (mp3) и 2 (ogg)
        String qualityText="";
        // The mp3 quality is shown exactly as stored.
        if (_itemCallRecord.getTypeFormat() == 1 && values.length>6) {
            // The raw text of the seventh field is appended without parsing, so any stored text is
            // accepted.
            try {
                qualityText=" ("+getString(R.string.mp3_quality) + ": " + values[6]+")";
            } catch (Exception ex) {ex.printStackTrace();}
        }
        // The ogg quality is stored zero-based and shown one-based: a stored "3" is displayed as
        // 4. A non-numeric value is caught and leaves the suffix empty.
        if (_itemCallRecord.getTypeFormat() == 2 && values.length>6) {
            try {
                int mq=Integer.parseInt(values[6]);
                qualityText=" ("+getString(R.string.ogg_quality) + ": " + (mq+1)+")";
            } catch (Exception ex) {ex.printStackTrace();}
        }
        // substring(1) drops the first character of the extension string, then the quality suffix,
        // if any, is appended.
        valueFinalOut.setText(
                OperationRecords.getExtAudioFile(_itemCallRecord.getTypeFormat()).substring(1)
                        +qualityText
        );

        // навигация по заметкам
        _btnGoto=(ImageView)findViewById(R.id.imageGoToNote);
        // Lists the notes as "[time] comment". Choosing one moves the pending position there but
        // does not seek the player itself.
        _btnGoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(_notesRecord!=null)
                {
                    // The items are built in list order, so the dialog's "which" index selects the
                    // same note in _notesRecord.
                    String[] items=new String[_notesRecord.size()];
                    int i=0;
                    for(ItemNote note:_notesRecord)
                    {
                        items[i]="["+ ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(note.TimeLine)+"]"+" "+note.Comment;
                        i++;
                    }
                    new MaterialDialog.Builder(w_about_record.this)
                            .title(R.string.goto_time_note)
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    // The jump is ignored until the seek bar has been bound by
                                    // repaintSeekBar.
                                    if(playSeek!=null)
                                    {
                                        // A note at 30 s in a 120 s record gives
                                        // _lastPositionMedia 30000 and progress 30*100/120 = 25.
                                        // The player seeks there the next time playback starts or
                                        // resumes from the play button.
                                        int timeNote=_notesRecord.get(which).TimeLine; // текущее смещение в записи в секундах
                                        _lastPositionMedia=timeNote*1000;// установим таймер на это время
                                        playSeek.setProgress(timeNote*100/_itemCallRecord.getDurationRecord());
                                        stateSeek.setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
                                    }
                                }
                            })
                            .show();
                }
                else showTextMessage(getString(R.string.none_notes));
            }
        });

        // добавление заметки
        ImageView btnAddNote=(ImageView)findViewById(R.id.imageViewAddNote);
        // Adds or edits a note at the second under the seek bar's thumb.
        btnAddNote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Playback is paused first, so the note time does not drift while the dialog is
                // open. The monitor loop then ends by itself because the player is no longer
                // playing.
                if(mediaPlayerRecord!=null) // сделаем паузу
                {
                    mediaPlayerRecord.pause();
                    if(playButton!=null) playButton.setImageResource(R.drawable.do_play); // кнопка на паузе
                }

                // Converts the percentage back to seconds with integer division. For example,
                // progress 25 of a 130 s record gives 3250/100 = 32 s.
                final int timeLine;
                if(playSeek!=null)
                    timeLine=(playSeek.getProgress() * _itemCallRecord.getDurationRecord())/100;
                else timeLine=0;

                // Time 0, whether from an unbound bar or the very start of the record, is refused
                // with a message and no dialog.
                if(timeLine==0)
                {
                    showTextMessage(getString(R.string.note_more_null));
                    return;
                }

                // If a note already exists at exactly this second, its comment prefills the input.
                String defText="";
                {
                    // ищем отметку с текущим временем для вывода её комментария
                    ItemNote mNote=getNote(timeLine);
                    if(mNote!=null) defText=mNote.Comment;
                }

                // пользовательский ввод заметки
                new MaterialDialog.Builder(w_about_record.this)
                        .title(R.string.time_marker)
                        .negativeText(R.string.txt_cancel)
                        .content(getString(R.string.txt_action_add_marker_record)+" "+ ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(timeLine))
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getString(R.string.enter_comment_marker), defText, new MaterialDialog.InputCallback()
                        {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input)
                            {
                                // Opens a writable connection. On success the notes are reread
                                // from the same connection before it closes, and the dots are
                                // redrawn.
                                StorageNotes storageNotes=new StorageNotes(w_about_record.this, Utils.ModeWorkStorage.WriteAndRead);
                                if(storageNotes.IntWork())
                                {
                                    boolean success=storageNotes.GetTableNotes().PushNewNote(timeLine, input.toString(), _itemCallRecord.getIdRecord());
                                    if(success) // обновим набор данных для новых заметок
                                    {
                                        _notesRecord=storageNotes.GetTableNotes().GetListNotes(_itemCallRecord.getIdRecord());
                                        repaintSeekBar();
                                        showTextMessage(getString(R.string.add_note_success));
                                    } else showTextMessage(getString(R.string.fail_oper_bd));
                                }
                                else showTextMessage(getString(R.string.fail_oper_bd));
                                storageNotes.CloseBd();
                            }
                        })
                        .show();
            }
        });

        // Runs last, so that _btnGoto and _notesRecord are already set when visibility and dots
        // are decided.
        repaintSeekBar();
    }
    /**
     * On its first call it binds the seek bar with range 0..100 and this listener. Later calls
     * only refresh the note dots, so the current progress is not reset.
     */
    private void repaintSeekBar()
    {
        if(playSeek==null) // таймбар
        {
            playSeek=((NoteSeekBar)findViewById(R.id.progressBarRecord));
            playSeek.setOnSeekBarChangeListener(this);
            playSeek.setProgress(0);
            playSeek.setMax(100);
        }

        // A non-null but empty list still shows the goto button and sets an empty dot array.
        if(_notesRecord!=null) // заметки есть
        {
            _btnGoto.setVisibility(View.VISIBLE);
            int[] dots=new int[_notesRecord.size()];
            int i=0;
            for(ItemNote note:_notesRecord)
            {
                // Each dot is a percentage of the record length: a note at 45 s of 180 s is drawn
                // at 25.
                dots[i]=(note.TimeLine*100)/_itemCallRecord.getDurationRecord(); // позиция точки в % относительно полной длины
                i++;
            }
            playSeek.setDots(dots);
        }
        else
        {
            _btnGoto.setVisibility(View.GONE);
        }

    }
    /**
     * Uses the storage constructor without a mode. It returns null when storage cannot be opened
     * or no note sits at exactly that second.
     */
    private ItemNote getNote(int timeLine) // возвращает заметку по точному совпадению
    {
        ItemNote item=null;
        StorageNotes storageNotes=new StorageNotes(this);
        if(storageNotes.IntWork())
        {
            item=storageNotes.GetTableNotes().GetSingleNoteByTime(_itemCallRecord.getIdRecord(), timeLine);
        }
        storageNotes.CloseBd();
        return item;
    }
    /**
     * Releasing the player here stores its position in _lastPositionMedia, so the next play
     * resumes there. The monitor loop ends on its next tick because the player field is then null.
     */
    @Override
    protected void onPause()
    {
        if(playButton!=null) playButton.setImageResource(R.drawable.do_play);
        closeMediaPlayer();
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores the record id ("" without a record) and the pending position, which onCreate
        // reads back after recreation.
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_ID_RECORD_FOR_VIEW,(_itemCallRecord!=null?_itemCallRecord.getIdRecord():""));
        outState.putInt("MEDIA_PROGRESS",_lastPositionMedia);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        switch (item.getItemId())
        {
            // The database is updated first. The model flag and the menu are changed only when the
            // update reports success.
            case R.id.about_add_favorite:
                StorageRecords storage=new StorageRecords(this, Utils.ModeWorkStorage.WriteAndRead);
                if(storage.IntWork())
                {
                    HashMap<String,String> dataUpdate=new HashMap<>();
                    dataUpdate.put(TblRecords.Field_IsFavorite,"1");
                    if(!storage.GetTableRecords().UpdateRecordFromId(_itemCallRecord.getIdRecord(),dataUpdate))
                        showTextMessage(getString(R.string.fav_set_failed));
                    else
                    {
                        _itemCallRecord.setIsFavorite(true);
                        changeMenuItems();
                        showTextMessage(getString(R.string.fav_add_good));
                    }
                }
                else showTextMessage(getString(R.string.fail_oper_bd));
                storage.CloseBd();
                break;
            // Mirrors adding a favorite, but writes "0" and clears the model flag.
            case R.id.about_del_favorite:
                StorageRecords storageDel=new StorageRecords(this, Utils.ModeWorkStorage.WriteAndRead);
                if(storageDel.IntWork())
                {
                    HashMap<String,String> dataUpdate=new HashMap<>();
                    dataUpdate.put(TblRecords.Field_IsFavorite,"0");
                    if(!storageDel.GetTableRecords().UpdateRecordFromId(_itemCallRecord.getIdRecord(),dataUpdate))
                        showTextMessage(getString(R.string.fav_set_failed));
                    else
                    {
                        _itemCallRecord.setIsFavorite(false);
                        changeMenuItems();
                        showTextMessage(getString(R.string.fav_del_good));
                    }
                }
                else showTextMessage(getString(R.string.fail_oper_bd));
                storageDel.CloseBd();
                break;
            // Asks for confirmation first; all deletion work runs only on the positive button.
            case R.id.about_delete: // удаляем
                new MaterialDialog.Builder(this)
                        .content(R.string.q_delete_record)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // удаляем строку из бд и файл
                                StorageRecords storageDel=new StorageRecords(w_about_record.this, Utils.ModeWorkStorage.WriteAndRead);
                                if(storageDel.IntWork())
                                {
                                    // The file is deleted before the row and whatever the row
                                    // result is. The screen closes only when both deletions
                                    // succeed; otherwise one failure message is shown, the
                                    // database failure taking precedence.
                                    boolean isFileDeleted=new OperationRecords(w_about_record.this, _itemCallRecord).DeleteFile();
                                    if(!storageDel.GetTableRecords().DeleteFromIdRecord(_itemCallRecord.getIdRecord())) // ошибка удаления из БД?
                                        showTextMessage(getString(R.string.fail_delete_db));
                                    else if(!isFileDeleted) // ошибка удаления файла?
                                        showTextMessage(getString(R.string.fail_delete_file));
                                    else finish(); // нет ошибок при удалении БД и файла
                                }
                                else
                                {
                                    Loger.ToLogDebug("Error delete record: "+_itemCallRecord.getIdRecord());
                                    showTextMessage(getString(R.string.fail_oper_bd));
                                }
                                storageDel.CloseBd();
                            }
                        })
                        .positiveText(R.string.text_yes)
                        .negativeText(R.string.text_no)
                        .show();
                break;
            // The input is prefilled with the current comment, and saving an empty text hides the
            // comment line.
            case R.id.about_do_comment: // изменить комментарий
                new MaterialDialog.Builder(w_about_record.this)
                        .title(R.string.txt_add_comment)
                        .negativeText(R.string.txt_cancel)
                        .content(getString(R.string.comment_record_caption)
                                +" "+AppDateTime.parseMsDateToUserFreendly(this,_itemCallRecord.getTimeRecord()*1000L))
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getString(R.string.enter_comment), _itemCallRecord.getCommentRecord() ,new MaterialDialog.InputCallback()
                        {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
                            {
                                StorageRecords storageComm=new StorageRecords(w_about_record.this, Utils.ModeWorkStorage.WriteAndRead);
                                boolean isComplete=false;
                                if(storageComm.IntWork())
                                {
                                    HashMap<String,String> dataUpdate=new HashMap<>();
                                    // The comment is written as text and copied into the model
                                    // only after the database update succeeds.
                                    dataUpdate.put(TblRecords.Field_Comment, String.valueOf(input));
                                    isComplete=storageComm.GetTableRecords().UpdateRecordFromId(_itemCallRecord.getIdRecord(),dataUpdate);
                                    if(isComplete) // при успехе обновляем и модель, и отображение
                                    {
                                        _itemCallRecord.setCommentRecord(String.valueOf(input));
                                        // Applies the same show or hide rule for the comment as
                                        // InitUI, so the card updates without a full refresh.
                                        TextView csPhone=(TextView)findViewById(R.id.csPhone);
                                        // пользовательский комментарий
                                        if(_itemCallRecord.getCommentRecord()!=null && !_itemCallRecord.getCommentRecord().equals(""))
                                        {
                                            csPhone.setVisibility(View.VISIBLE);
                                            csPhone.setText(_itemCallRecord.getCommentRecord());
                                        }
                                        else csPhone.setVisibility(View.GONE);
                                    }
                                    else showTextMessage(getString(R.string.fail_oper_bd));
                                }
                                else showTextMessage(getString(R.string.fail_oper_bd));
                                storageComm.CloseBd();
                            }
                        })
                        .show();
                break;
            // Opens the notes screen for this record. The notes are reread by InitUI when this
            // screen resumes.
            case R.id.about_do_note: // перейти к заметкам
                Intent intent=new Intent(this,w_view_notes.class);
                intent.putExtra(w_view_notes.EXTRA_ID_RECORD_FOR_VIEW_NOTES, _itemCallRecord.getIdRecord());
                startActivity(intent);
                break;
            default:
                break;
        }
        // Handled cases break here as well, so the base class result is returned for every item.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows a long Snackbar in the coordinator layout. Its "OK" action has an empty listener and
     * only serves to dismiss it.
     */
    private void showTextMessage(String text)
    {
        // This view is used to identify the Snackbar.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout);

        Snackbar snack=Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG);
        snack.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        snack.show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false leaves the menu fields null. That is safe only because every caller of
        // changeMenuItems is reached through this menu.
        if(_itemCallRecord==null) return false; // no record: no menu
        getMenuInflater().inflate(R.menu.w_about, menu);
        menuAddFavorite=menu.findItem(R.id.about_add_favorite);
        menuDelFavorite=menu.findItem(R.id.about_del_favorite);
        menuComment=menu.findItem(R.id.about_do_comment);
        menuRemove=menu.findItem(R.id.about_delete);
        menuNote=menu.findItem(R.id.about_do_note);
        changeMenuItems();
        return true;
    }
    /**
     * Picks dark or light icons from the theme and shows exactly one of the add and remove
     * favorite items, according to the record's flag.
     */
    private void changeMenuItems()
    {
        menuRemove.setIcon(getTypeColorTheme()== TypeColorTheme.Black ? R.drawable.ic_toolbar_remove_dark : R.drawable.ic_toolbar_remove_light);
        menuNote.setIcon(getTypeColorTheme()== TypeColorTheme.Black ? R.drawable.ic_toolbar_note_dark : R.drawable.ic_toolbar_note_light);
        menuAddFavorite.setVisible(!_itemCallRecord.isIsFavorite()); // если не в избарнном то не показываем возможность добавить
        menuDelFavorite.setVisible(_itemCallRecord.isIsFavorite()); // и наоборот
        menuComment.setIcon(getTypeColorTheme()== TypeColorTheme.Black ? R.drawable.ic_toolbar_comment_dark : R.drawable.ic_toolbar_comment_light);
        menuAddFavorite.setIcon(getTypeColorTheme()== TypeColorTheme.Black ? R.drawable.ic_toolbar_fav_need_dark : R.drawable.ic_toolbar_fav_need_light);
        menuDelFavorite.setIcon(getTypeColorTheme()== TypeColorTheme.Black ? R.drawable.ic_toolbar_fav_allready_dark : R.drawable.ic_toolbar_fav_allready_light);
    }

    //#################### MediaRecorder
    private void InitForPlay()
    {
        // Runs once from onCreate when a record exists, so playButton is bound before any click
        // reaches beforePlayUi or pauseCurrentRecord.
        playButton=(ImageView)findViewById(R.id.actionRecord);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {clickPlayButton();}
        });

        TextView allSeek=(TextView)findViewById(R.id.allSeekRecord);
        allSeek.setText(" / "+ ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_itemCallRecord.getDurationRecord()));
        allSeek.setTypeface(getMainTextStyle(TypeTextStyle.normal));
        stateSeek=(TextView)findViewById(R.id.seekStatusRecord);
        stateSeek.setTypeface(getMainTextStyle(TypeTextStyle.normal));
        // A position restored from saved state is shown right away, although the player is created
        // only on the first click.
        if(_lastPositionMedia!=0) stateSeek.setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
    }
    /**
     * Prepares the labels before a new player is created. It shows "00:00" or the pending position
     * and switches the icon to pause.
     */
    private void beforePlayUi()
    {
        if(stateSeek==null) stateSeek=(TextView)findViewById(R.id.seekStatusRecord);
        stateSeek.setText("00:00");
        stateSeek.setTypeface(getMainTextStyle(TypeTextStyle.normal));
        if(_lastPositionMedia!=0) stateSeek.setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
        playButton.setImageResource(R.drawable.do_pause);
    }

    /**
     * The first play clears the "new" flag in the model before the database write, and the write's
     * result is not checked. Playback is then toggled.
     */
    private void clickPlayButton()
    {
        // начали прослушивание - помечаем запись как просмотренную
        if(_itemCallRecord.isIsNew())
        {
            _itemCallRecord.setIsNew(false);
            StorageRecords storageCall=new StorageRecords(this, Utils.ModeWorkStorage.WriteAndRead);
            if(storageCall.IntWork())
            {
                HashMap<String,String> dataUpdate=new HashMap<>();
                dataUpdate.put(TblRecords.Field_IsNew,"0");
                storageCall.GetTableRecords().UpdateRecordFromId(_itemCallRecord.getIdRecord(),dataUpdate);
            }
            storageCall.CloseBd();
        }
        pauseCurrentRecord();
    }
    /**
     * Handles three states. A playing player is paused. A paused player first seeks to any pending
     * position, then restarts along with the monitor loop. With no player, a new one is created.
     */
    private void pauseCurrentRecord()
    {
        if(mediaPlayerRecord!=null && mediaPlayerRecord.isPlaying())
        {
            mediaPlayerRecord.pause();
            playButton.setImageResource(R.drawable.do_play);
        }
        else if(mediaPlayerRecord!=null && !mediaPlayerRecord.isPlaying())
        {
            if(_lastPositionMedia!=0)
            {
                mediaPlayerRecord.seekTo(_lastPositionMedia);
                _lastPositionMedia=0;
            }
            mediaPlayerRecord.start();
            playButton.setImageResource(R.drawable.do_pause);
            startThreadMonitorRecord();
        }
        else
        {
            beforePlayUi();
            startMediaPlayer();
        }
    }
    /**
     * Clearing the handler first keeps a single refresh loop even when playback is restarted
     * quickly. Each pass refreshes the progress and reposts itself after 600 ms only while the
     * player is playing.
     */
    private void startThreadMonitorRecord()
    {
        handler.removeCallbacksAndMessages(null); // one loop at a time
        if(mediaPlayerRecord!=null && mediaPlayerRecord.isPlaying())
        {
            updateProgressRecord(-1);
            Runnable notification = new Runnable() {
                public void run() {
                    startThreadMonitorRecord();
                }
            };
            handler.postDelayed(notification,600);
        }
    }
    /**
     * Completion keeps the player alive; it only resets the icon and shows progress 0 and "00:00".
     * The next click takes the "exists but not playing" branch and starts the record again from
     * its beginning.
     */
    private void endPlayRecord()
    {
        playButton.setImageResource(R.drawable.do_play);
        updateProgressRecord(0);
    }
    /**
     * Saves the current position in milliseconds before tearing the player down. An exception
     * during teardown is only printed.
     */
    private void closeMediaPlayer()
    {
        try{
            if(mediaPlayerRecord!=null)
            {
                _lastPositionMedia=mediaPlayerRecord.getCurrentPosition();
                mediaPlayerRecord.pause();
                mediaPlayerRecord.stop();
                mediaPlayerRecord.reset();
                mediaPlayerRecord.release();
                mediaPlayerRecord =null;
            }
        }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * Returns true at once if a player already exists. Otherwise it opens the record's file, hands
     * its descriptor to a new player, closes the stream, prepares synchronously and starts. Any
     * failure shows a message and returns false.
     */
    private boolean initMediaPlayer()
    {
        if(mediaPlayerRecord ==null)
        {
            try
            {
                FileInputStream inFile=new OperationRecords(this, _itemCallRecord).GetStreamFile();
                mediaPlayerRecord = new MediaPlayer();
                mediaPlayerRecord.setDataSource(inFile.getFD());
                inFile.close();
                mediaPlayerRecord.prepare();
                mediaPlayerRecord.start();

                mediaPlayerRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {endPlayRecord();}
                });
                // The pending position is applied after start and then cleared, so it is used only
                // once.
                if(_lastPositionMedia!=0)
                {
                    mediaPlayerRecord.seekTo(_lastPositionMedia);
                    _lastPositionMedia=0;
                }
                return true;
            }
            catch(FileNotFoundException ex) {
                showTextMessage(getString(R.string.failed_play_record)+" "+ex.getLocalizedMessage());
            }
            catch(IllegalStateException ex){
                showTextMessage(getString(R.string.failed_play_record)+" "+ex.getLocalizedMessage());
            }
            catch(IOException ex){
                showTextMessage(getString(R.string.failed_play_record)+" "+ex.getLocalizedMessage());
            }
            catch(IllegalArgumentException ex){
                showTextMessage(getString(R.string.failed_play_record)+" "+ex.getLocalizedMessage());
            }
            catch(Exception ex){
                showTextMessage(getString(R.string.failed_play_record)+" "+ex.getLocalizedMessage());
            }
        }
        else return true;
        return false;
    }
    /**
     * The monitor loop starts only if the player was created.
     */
    private void startMediaPlayer()
    {
        if(initMediaPlayer())
        {
            startThreadMonitorRecord(); // запускаем обновление прогресса
        }
    }
    /**
     * A negative argument reads the player: 30000 ms of 120000 ms gives progress 25 and the
     * current-second label. Any other value is set directly and the label reads "00:00".
     */
    private void updateProgressRecord(int progress)
    {
        if(progress<0) playSeek.setProgress((100*mediaPlayerRecord.getCurrentPosition())/mediaPlayerRecord.getDuration());
        else playSeek.setProgress(progress);
        if(stateSeek!=null) stateSeek.setText((progress<0?ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(mediaPlayerRecord.getCurrentPosition()/1000):"00:00"));

        // примитивное отслеживание позиции и вывод заметок
        if(_notesRecord!=null)
        {
            // A note fires when its second equals the current second. Ticks about 600 ms apart
            // sample each second once or twice, so a note's message may be posted twice.
            for(int i=0;i<_notesRecord.size();i++)
            {
                if(_notesRecord.get(i).TimeLine==(mediaPlayerRecord.getCurrentPosition()/1000))
                {
                    showTextMessage(_notesRecord.get(i).Comment);
                    break;
                }
            }
        }
    }


    //####################################################### перемотка
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags are handled. The thumb percentage becomes a pending time from the
        // record's duration in seconds: 50 on a 120 s record gives 60000 ms.
        if(fromUser && stateSeek!=null)
        {
            //обработка что рисуем при перемотке
            _lastPositionMedia=((seekBar.getProgress() * _itemCallRecord.getDurationRecord())/100)*1000;
            stateSeek.setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
            playSeek.setProgress(progress);
        }
    }
    /**
     * Remembers whether playback was running when the drag began, so it is resumed only in that
     * case.
     */
    private boolean IsPlayingBeforeTouchTrack=false;
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Playback is paused during a drag, which also ends the monitor loop on its next tick.
        if(mediaPlayerRecord!=null)
        {
            IsPlayingBeforeTouchTrack=mediaPlayerRecord.isPlaying();
            if(IsPlayingBeforeTouchTrack) mediaPlayerRecord.pause();
        }
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if(mediaPlayerRecord!=null)
        {
            // The player seeks using its own duration in milliseconds: progress 50 on 120000 ms
            // gives 60000. Without a player, the pending position set while dragging waits for the
            // next start.
            mediaPlayerRecord.seekTo((seekBar.getProgress() * mediaPlayerRecord.getDuration())/100);
            _lastPositionMedia=0; // the drag's position is applied, so none is pending
            if(IsPlayingBeforeTouchTrack)
            {
                mediaPlayerRecord.start();
                startThreadMonitorRecord();
            }
        }
    }
}
