/*
 * Feeds a RecyclerView with call-record cards plus placeholder rows for loading, empty and error
 * states, chosen from negative sentinel values in each record's number. The adapter keeps the
 * caller's list itself and changes it in place: push, remove and update edit the list, renumber
 * order numbers and notify the view. Display flags, the playing record's id and multi-select mode
 * are adapter state that every bind reads. The nested holder finds its widgets only for record
 * rows and redraws them in onBind. Click handlers are attached during binding, and only when a
 * listener was set before that bind.
 */
package ru.brirerio.rmt.env.appui.cmn;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.w_base;
import ru.brirerio.rmt.env.appui.w_one;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.rec.record.OperationRecords;
import ru.brirerio.rmt.env.rec.settings.ItemsSettings;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;

public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.ViewHolderCallRecord> {

    /**
     * Holds the list passed in, not a copy, so every insert, removal and renumbering here also
     * changes the caller's list; getDataSet hands the same list back.
     */
    private List<ItemRecord> _dataSet;
    private Context _context;
    /**
     * Both display flags start from stored settings in the constructor; the plain setters change
     * them without refreshing rows, so rows already shown keep the old look until they are
     * rebound.
     */
    private boolean _IsShowCommentForRecord = false;
    private boolean _IsShowTypeFormatRecord = false;
    private NumRecordChanged _ChangerNum;
    private RecordClickListListener _ClickListListener;

    /**
     * Row index watched by the NumRecordChanged listener; zero, its default, turns that reporting
     * off in reOrdering.
     */
    private int                   _listenPosition;

    private boolean _IsMultiSelectMode = false;
    private String  _CurrentPlayId = "";
    /**
     * Position of the row that last got the playing highlight, kept in step with pushes and
     * removals so setCurrentPlayId can redraw that row.
     */
    private int     _LastCurrentPosPlay = 0;

    /**
     * One drawable filled with the theme's primary colour, shared as the background of every row's
     * new-record flag.
     */
    private ShapeDrawable drawableNotReaded;

    /**
     * getItemViewType picks the first two of these and VIEW_TEXT_ERROR_LOAD from negative record
     * numbers and uses VIEW_RECORD for everything else.
     */
    public static final int VIEW_PROGRESS          = 1;
    public static final int VIEW_RECORD            = 2;
    public static final int VIEW_TEXT_EMPTY_DATA   = 3;
    public static final int VIEW_TEXT_ERROR_LOAD   = 4;

    /**
     * Index 0 is the play-button image of the record now playing, index 1 the image of every other
     * record.
     */
    public static final int [] defAvatars = { R.drawable.play_item, R.drawable.def_item  };

    /**
     * Told the shifted number of the watched row when an insert or removal lands at or before it.
     */
    public interface NumRecordChanged {
        void OnChangeNum(int newNum);
    }

    /**
     * Callbacks for row taps; the favourite and long-click results decide what the adapter or the
     * system does next.
     */
    public interface RecordClickListListener {
        void    OnMediaRecordClick(int posListSelect, ItemRecord selectItem);
        boolean OnMediaRecordLongClick(int posListSelect, ItemRecord selectItem);
                                                                 /* Return - change image favorite or no */
        boolean OnFavoriteClick(int posListSelect, String selIdRecord, boolean newStateFav);
        boolean OnPopupMenuClick(int posListSelect, ItemRecord selectItem,  int id);
    }

    public CallRecordAdapter(Context context, List<ItemRecord> data) {
        _dataSet = data;
        _context = context;

        drawableNotReaded = new ShapeDrawable(new RectShape());
        drawableNotReaded.getPaint().setColor(w_base.getPrimaryColor());

       _IsShowCommentForRecord =  SettingsManager.getInstance(context).GetBool("VISIBLE_COMMENT_RECORD", true);
       _IsShowTypeFormatRecord =  SettingsManager.getInstance(context).GetBool("VISIBLE_EXT_FILE_RECORD", true);

    }

    public void                   setIsShowTypeFormatRecord(boolean show) {
        _IsShowTypeFormatRecord = show;
    }

    /**
     * Redraws the row stored by the previous call before remembering posId, so the old highlight
     * is cleared; the new row is not notified here. Example: playing moves from row 2 to row 7,
     * row 2 is rebound with the new id and loses its highlight, and 7 is kept for the next switch.
     */
    public void                   setCurrentPlayId(String value, int posId) {
        _CurrentPlayId      = value;
        notifyItemChanged(_LastCurrentPosPlay);

        _LastCurrentPosPlay = posId;

    }

    /**
     * Changes the id without redrawing any row or touching the remembered position.
     */
    public void                   setCurrentPlayId(String value) {
        _CurrentPlayId = value;
    }

    public void                   setIsShowCommentForRecord(boolean isVisible) {
        _IsShowCommentForRecord = isVisible;
    }

    /**
     * Turning the mode off clears every selection flag in the list, but no row is notified here.
     */
    public void                   setMultiSelectMode(boolean isEnabled) {

        _IsMultiSelectMode = isEnabled;

        if (!isEnabled)
        {
           unsetAllSelectedRecord();
        }

    }

    /**
     * Swaps the list reference only; the caller has to trigger the refresh.
     */
    public void                   initNewData(List<ItemRecord> newData) {
        _dataSet = newData;
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * Unlike setIsShowCommentForRecord, this redraws all rows so the new flag shows at once.
     */
    public void                   controlComments(boolean isVisible) {

        _IsShowCommentForRecord = isVisible;

        notifyDataSetChanged();

    }

    /**
     * Removal shifts later records up: renumbering starts at the freed slot and a remembered
     * playing position past it moves up one. Example: playing row 5, removing row 2 gives 4;
     * removing row 5 itself leaves it at 5.
     */
    public void                   removeItem(int position) {
        _dataSet.remove(position);
        reOrdering(position, false);

        if (_LastCurrentPosPlay >= 0 && _LastCurrentPosPlay > position)
            _LastCurrentPosPlay--;

        notifyDataSetChanged();
    }

    /**
     * New records go to the top, so every order number is rewritten from index 0 and the
     * remembered playing position moves down one row.
     */
    public void                   pushItem(ItemRecord newRecord) {
        _dataSet.add(0, newRecord);
        reOrdering(0, true);

        if (_LastCurrentPosPlay >= 0)
            _LastCurrentPosPlay++;

        notifyDataSetChanged();
    }

    public List<ItemRecord>       getDataSet () {
        return _dataSet;
    }

    /**
     * Sets order numbers to 1-based positions from pos to the end and, when a listener is set with
     * a positive watched index and pos is at or before that row, reports its shifted number.
     * Example: watched row 10, a push at 0 reports 11; a removal at index 3 reports 9; a removal
     * at index 10 reports nothing.
     */
    private void reOrdering(int pos, boolean isPush){

        if (_ChangerNum != null && _listenPosition > 0 && pos <= _listenPosition - 1)
        {
           int newNum = (isPush) ? (_listenPosition + 1): (_listenPosition-1);
           _ChangerNum.OnChangeNum(newNum);
        }

        for (int i = pos; i < _dataSet.size(); i++)
        {

            ItemRecord record = _dataSet.get(i);
            record.setOrderNum(i+1);
            _dataSet.set(i, record);

        }

    }

    /**
     * Replaces the record at pos without renumbering, so the new record keeps whatever order
     * number it carries.
     */
    public void                   updateItem(int pos, ItemRecord newRecord){
        _dataSet.set(pos, newRecord);

        notifyItemChanged(pos);

    }

    public void                   updateItem(int pos) {

        notifyItemChanged(pos);
    }

    /**
     * Finds the first record with a matching id and gives the new record that record's order
     * number before replacing it; if no id matches, the loop runs to the end and nothing changes.
     */
    public void                   updateItem(String idRecord, ItemRecord newRecord){

        int     i = 0;
        for (ItemRecord record : _dataSet) {
            if ( record.getIdRecord().equals(idRecord))
            {
                newRecord.setOrderNum(record.getOrderNum());
                break;
            }
            i++;
        }

        // i equals the size only when no record matched.
        if (i < _dataSet.size())
        {
            updateItem(i, newRecord);
        }

    }

    /**
     * Same search as above; the removal then goes through removeItem(int), so renumbering and the
     * playing position follow.
     */
    public void                   removeItem(String idRecord){

        int     i = 0;
        for (ItemRecord record : _dataSet) {
            if ( record.getIdRecord().equals(idRecord))
            {
                break;
            }
            i++;
        }

        if (i < _dataSet.size())
            removeItem(i);

    }

    /**
     * Returns the selected records themselves in list order; the list is empty when there is no
     * data set.
     */
    public List<ItemRecord>       getSelectedIdsRecords(){

        List<ItemRecord> Selects = new ArrayList<>();

        if ( _dataSet != null)
        {

            for (ItemRecord record : _dataSet) {
                if ( record.IsSelect())
                    Selects.add(record);
            }

        }

        return Selects;

    }

    public int                    getSelectedCountRecords(){

        int s = 0;
        if ( _dataSet != null)
        {

            for (ItemRecord record : _dataSet) {
                if ( record.IsSelect())
                    s++;
            }

        }

        return s;
    }

    /**
     * Clears flags in place without notifying any row; its only caller is setMultiSelectMode.
     */
    private void                  unsetAllSelectedRecord(){

        if ( _dataSet != null)
        {

            for (int i = 0; i < _dataSet.size(); i++) {
                   ItemRecord item = _dataSet.get(i);
                   if ( item.IsSelect())
                   {
                       item.setIsSelect(false);
                       _dataSet.set(i, item);
                   }
            }

        }

    }

    /**
     * Binds the row, then, for record rows only and only when a listener is set, attaches handlers
     * that capture this item and position; a listener set later reaches a row only once it is
     * rebound.
     */
    @Override
    public void onBindViewHolder(final ViewHolderCallRecord holder, final int position) {

        final ItemRecord item = _dataSet.get(position);
        holder.onBind(item, _context, _IsShowCommentForRecord, _IsShowTypeFormatRecord, _IsMultiSelectMode, _CurrentPlayId);

        if (holder.typeHolderView == VIEW_RECORD && _ClickListListener != null)
        {

            holder._RecordFavorite.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // The listener gets the opposite of the current state; only when it returns
                    // true is the item flipped here and the row redrawn with the new star.
                    if (_ClickListListener.OnFavoriteClick(position, item.getIdRecord(), !item.isIsFavorite()))
                    {
                        item.setIsFavorite(!item.isIsFavorite());
                        _dataSet.set(position, item);
                        notifyItemChanged(position);
                    }

                }

            });

            holder._RecordCommon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // Built with the w_one instance as context; one entry of each pair is removed,
                    // so the menu offers only the favourite action and the play action that fit
                    // this record's state.
                    PopupMenu popupMenu = new PopupMenu(w_one._instance, view);
                    popupMenu.getMenuInflater().inflate(R.menu.clipboard_popup, popupMenu.getMenu());

                    if(item.isIsFavorite()) {
                        popupMenu.getMenu().removeItem(R.id.popup_in_favorite);
                    } else {
                        popupMenu.getMenu().removeItem(R.id.popup_out_favorite);
                    }

                    // The record that w_one reports as now playing gets the stop entry, every
                    // other record the play entry.
                    if (w_one._instance.getCurrentIdrecordPlay().equals(item.getIdRecord()))
                        popupMenu.getMenu().removeItem(R.id.popup_do_play);
                     else
                        popupMenu.getMenu().removeItem(R.id.popup_end_play
                    );

                    popupMenu.show();

                    // Choices go to the listener with the menu item id; returning true marks the
                    // click handled whatever the listener answers.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem itemMenu) {

                            if (_ClickListListener != null)
                                _ClickListListener.OnPopupMenuClick(position, item, itemMenu.getItemId());

                            return true;
                        }

                    });

                }

            });

            holder._RecordPlay.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    if (_ClickListListener != null)
                        _ClickListListener.OnMediaRecordClick(position, item);

                }

            }
            );

            // Without a listener the long click is not consumed.
            holder._RecordPlay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    if (_ClickListListener != null)
                       return _ClickListListener.OnMediaRecordLongClick(position, item);

                    return false;
                }
            }
            );

        }

    }

    /**
     * Unknown types fall to the default branch and get the record card, the same as VIEW_RECORD.
     */
    @Override
    public ViewHolderCallRecord onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v;

        switch (viewType)
        {

            case VIEW_PROGRESS:
                     v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_wait_records, viewGroup, false);
                break;
            case VIEW_TEXT_EMPTY_DATA:
                     v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_none_records, viewGroup, false);
                break;
            case VIEW_TEXT_ERROR_LOAD:
                     v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_error_records, viewGroup, false);
                break;
            default:
                     v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_call_record, viewGroup, false);

        }

        return new ViewHolderCallRecord(v, viewType, drawableNotReaded);
    }

    /**
     * Placeholder holders keep only their type; their widget fields stay null and onBind does
     * nothing for them.
     */
    public static class ViewHolderCallRecord extends RecyclerView.ViewHolder {

        private int typeHolderView = CallRecordAdapter.VIEW_RECORD;

        protected TextView      _RecordName;
        protected TextView      _RecordDate;
        protected TextView      _RecordDuration;
        protected TextView      _RecordType;
        protected ImageView     _RecordFavorite;
        protected ImageView     _RecordCommon;
        protected ImageView     _RecordPlay;
        protected TextView      _RecordOrder;
        protected TextView      _RecordComment;
        protected TextView      _RecordTypeFormat;
        protected LinearLayout  _RecordFlagNew;
        protected ImageView     _RecordSync;
        private CardView        _Panel;

        public ViewHolderCallRecord(View v, int typeView, ShapeDrawable drawableNoRead) {

            super(v);

            typeHolderView = typeView;

            if (typeView == CallRecordAdapter.VIEW_RECORD)
            {

                _RecordName     = (TextView) v.findViewById(R.id.csName);
                _RecordDate     = (TextView) v.findViewById(R.id.csTime);
                _RecordDuration = (TextView) v.findViewById(R.id.csDuration);
                _RecordType     = (TextView) v.findViewById(R.id.csType);
                _RecordFavorite = (ImageView) v.findViewById(R.id.imageFav);
                _RecordCommon   = (ImageView) v.findViewById(R.id.imageCommon);
                _RecordPlay     = (ImageView) v.findViewById(R.id.press_play_btn);
                _RecordOrder    = (TextView) v.findViewById(R.id.orderRecord);
                _RecordComment  = (TextView) v.findViewById(R.id.csComment);
                _RecordTypeFormat = (TextView) v.findViewById(R.id.typeFormatFile);
                _RecordSync       = (ImageView) v.findViewById(R.id.imageSync);
                _Panel          = (CardView) v.findViewById(R.id.card_call_record);
                _RecordFlagNew  = (LinearLayout) v.findViewById(R.id.lp_flag_new);

                // Every holder gets the same drawable object passed in from the adapter.
                _RecordFlagNew.setBackgroundDrawable(drawableNoRead);

                _RecordName       .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordDate       .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordDuration   .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordType       .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordTypeFormat .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));

                _RecordOrder      .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
                _RecordComment    .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));

           }

        }

        /**
         * Sets each record widget on every bind, since holders are reused and would otherwise keep
         * the previous record's state.
         */
        public void              onBind(ItemRecord record, Context context, boolean isShowComment, boolean isShowTypeFormat, boolean isMultiSelectMode, String idPlay) {

            if (typeHolderView == CallRecordAdapter.VIEW_RECORD)
            {

                _RecordName      .setText(" ");
                // The record time is stored in seconds.
                _RecordDate      .setText(AppDateTime.parseMsDateToUserFreendly(context, record.getTimeRecord() * 1000L));
                _RecordDuration  .setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(record.getDurationRecord()));
                // Shows the label followed by the record number counted from 1, so number 0 is
                // shown as 1.
                _RecordType      .setText(context.getString(R.string.txt_bpart) + " " + (record.getNumRecord() + 1) );
                _RecordFavorite.setImageResource(record.isIsFavorite() ? R.drawable.fav_on: R.drawable.fav_off);
                // INVISIBLE keeps the flag's space in the layout, so rows line up whether or not
                // the record is new.
                _RecordFlagNew.setVisibility    (record.isIsNew()      ? View.VISIBLE : View.INVISIBLE);
                _RecordOrder     .setText(String.valueOf(record.getOrderNum()));

                if (isMultiSelectMode)
                   {
                       // In multi-select mode the play button shows the selection state, the
                       // menu button is hidden and no card is highlighted.
                       _RecordCommon.setVisibility(View.INVISIBLE);
                       _Panel.setCardBackgroundColor(Color.WHITE);
                       if (record.IsSelect())
                           _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkmark));
                         else
                           _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.base));
                   }
                 else
                   {
                       _RecordCommon.setVisibility(View.VISIBLE);

                       // An empty play id means nothing is playing, so every record gets the plain
                       // image and a white card.
                       if ( idPlay.length() > 0 )
                       {
                           if ( record.getIdRecord().equals(idPlay))
                           {
                               _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), CallRecordAdapter.defAvatars[0]));
                               _Panel.setCardBackgroundColor(w_base.getColorFromIndex(3));
                           }
                         else
                           {
                               _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), CallRecordAdapter.defAvatars[1]));
                               _Panel.setCardBackgroundColor(Color.WHITE);
                           }
                       } else {
                            _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), CallRecordAdapter.defAvatars[1]));
                            _Panel.setCardBackgroundColor(Color.WHITE);
                       }

                   }

                // The comment shows only when the setting is on and the text is non-empty; GONE
                // also removes its space.
                if (isShowComment)
                {
                    if (record.getCommentRecord().length() == 0)
                        _RecordComment.setVisibility(View.GONE);
                     else {
                        _RecordComment.setVisibility(View.VISIBLE);
                        _RecordComment.setText(record.getCommentRecord());
                    }
                }
                 else
                    _RecordComment.setVisibility(View.GONE);

                if (isShowTypeFormat)
                {
                    // The format's index selects both the label and its colour from two parallel
                    // arrays, so both need an entry for every index this can return.
                    int index = OperationRecords.getIndexAudioFile(record.getTypeFormat());
                    _RecordTypeFormat.setVisibility(View.VISIBLE);
                    _RecordTypeFormat.setText(ItemsSettings.OUTS_EXT[index]);
                    _RecordTypeFormat.setTextColor(ContextCompat.getColor(context,     ItemsSettings.OUTS_EXT_COLOR[index]));
                }
                else
                    _RecordTypeFormat.setVisibility(View.GONE);

                // A positive sync time shows the sync mark; otherwise INVISIBLE hides it but keeps
                // its space.
                if (record.getTimeSync() > 0)
               {
                   _RecordSync.setVisibility(View.VISIBLE);
               } else {
                   _RecordSync.setVisibility(View.INVISIBLE);
               }

           }

        }

    }

    /**
     * Sentinel values in the record number stand for placeholder rows; any other value, including
     * 0 and positive numbers, is a real record.
     */
    @Override
    public int getItemViewType(int position) {

        int numRecord = _dataSet.get(position).getNumRecord();

        switch (numRecord)
        {
            case -1:
                return VIEW_PROGRESS;
            case -2:
                return VIEW_TEXT_ERROR_LOAD;
            case -3:
                return VIEW_TEXT_EMPTY_DATA;
        }

        return VIEW_RECORD;
    }

    /**
     * intervals becomes the watched row index used by reOrdering; a value of 0 or less turns
     * reporting off.
     */
    public void SetNumRecordChanged(NumRecordChanged numRecordChanged, int intervals){
        _listenPosition = intervals;
        _ChangerNum = numRecordChanged;
    }

    public void SetClickListListener(RecordClickListListener clickListListener){
        _ClickListListener = clickListListener;
    }

}
