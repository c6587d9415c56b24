/*
 * Feeds a RecyclerView with note cards plus placeholder rows for loading, empty and error states,
 * chosen from negative sentinel values in each note's time line. The adapter keeps the caller's
 * list itself; push and remove edit it in place, report shifts of a watched row through
 * NumRecordChanged and redraw every row. The nested holder finds its widgets only for note rows
 * and fills the time and comment on bind. A tap on a note's menu button opens a popup whose choice
 * goes to the click listener, which must be set before rows are bound.
 */
package ru.brirerio.rmt.env.appui.cmn;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.w_base;
import ru.brirerio.rmt.env.appui.w_one;
import ru.brirerio.rmt.env.db.ItemNote;
import ru.brirerio.rmt.env.utils.AppDateTime;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.ViewHolderNote> {

    /**
     * The caller's list, not a copy; changes here show in it and getDataSet returns it.
     */
    private List<ItemNote> _dataSet;
    private Context        _context;
    private NumRecordChanged _ChangerNum;
    private RecordNoteClickListListener _ClickListListener;

    /**
     * Row index watched for shifts; zero, the default, turns reporting off.
     */
    private int                   _listenPosition;

    public static final int VIEW_PROGRESS          = 1;
    public static final int VIEW_RECORD            = 2;
    public static final int VIEW_TEXT_EMPTY_DATA   = 3;
    public static final int VIEW_TEXT_ERROR_LOAD   = 4;

    public interface NumRecordChanged {
        void OnChangeNum(int newNum);
    }

    public interface RecordNoteClickListListener {
        boolean OnPopupMenuClick(int posListSelect, ItemNote selectItem,  int id);
    }

    public NoteAdapter(Context context, List<ItemNote> data) {
        _dataSet = data;
        _context = context;
    }

    /**
     * Replaces the reference only; no rows are notified.
     */
    public void                   initNewData(List<ItemNote> newData) {
        _dataSet = newData;
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * The whole list is redrawn rather than just the removed row.
     */
    public void                   removeItem(int position) {
        _dataSet.remove(position);
        reOrdering(position, false);

        notifyDataSetChanged();
    }

    /**
     * New notes go to the top, which shifts every row down one.
     */
    public void                   pushItem(ItemNote newNote) {
        _dataSet.add(0, newNote);
        reOrdering(0, true);

        notifyDataSetChanged();
    }

    public List<ItemNote>       getDataSet () {
        return _dataSet;
    }

    /**
     * Reports the watched row's new number when the change is at or before it, e.g. watched row 4
     * with a push at 0 reports 5, while a removal at index 4 reports nothing. The loop then stores
     * each note back in its own slot unchanged.
     */
    private void                  reOrdering(int pos, boolean isPush){

        if (_ChangerNum != null && _listenPosition > 0 && pos <= _listenPosition - 1)
        {
           int newNum = (isPush) ? (_listenPosition + 1): (_listenPosition-1);
           _ChangerNum.OnChangeNum(newNum);
        }

        for (int i = pos; i < _dataSet.size(); i++)
        {

            ItemNote record = _dataSet.get(i);
            _dataSet.set(i, record);

        }

    }

    /**
     * Replaces the note and redraws only that row.
     */
    public void                   updateItem(int pos, ItemNote newRecord){
        _dataSet.set(pos, newRecord);

        notifyItemChanged(pos);

    }

    public void                   updateItem(int pos) {

        notifyItemChanged(pos);
    }

    /**
     * Handlers are attached only for note rows and only when a listener is already set, and they
     * capture the position and note seen at this bind.
     */
    @Override
    public void onBindViewHolder(final ViewHolderNote holder, final int position) {

        final ItemNote item = _dataSet.get(position);
        holder.onBind(item, _context);

        if (holder.typeHolderView == VIEW_RECORD && _ClickListListener != null)
        {

            holder._RecordCommon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(w_one._instance, view);
                    popupMenu.getMenuInflater().inflate(R.menu.clipboard_popup_note, popupMenu.getMenu());
                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem itemMenu) {

                            // Choices go to the listener with the menu item id; the click counts
                            // as handled whatever the listener returns.
                            if (_ClickListListener != null)
                                _ClickListListener.OnPopupMenuClick(position, item, itemMenu.getItemId());

                            return true;
                        }

                    });

                }

            });

        }

    }

    /**
     * Unknown view types fall through to the note card layout, the same as VIEW_RECORD.
     */
    @Override
    public ViewHolderNote onCreateViewHolder(ViewGroup viewGroup, int viewType) {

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
                            .inflate(R.layout.item_note_record, viewGroup, false);

        }

        return new ViewHolderNote(v, viewType);

    }

    /**
     * Placeholder holders keep only their type; their widget fields stay null and onBind skips
     * them.
     */
    public static class ViewHolderNote extends RecyclerView.ViewHolder {

        private int typeHolderView = NoteAdapter.VIEW_RECORD;

        protected TextView      _RecordDate;
        protected ImageView     _RecordCommon;
        protected ImageView     _RecordPlay;
        protected TextView      _RecordComment;

        protected CardView      _Panel;

        public ViewHolderNote(View v, int typeView) {

            super(v);

            typeHolderView = typeView;

            if (typeView == NoteAdapter.VIEW_RECORD)
            {

                _RecordDate     = (TextView) v.findViewById(R.id.csTime);
                _RecordCommon   = (ImageView) v.findViewById(R.id.imageCommon);
                _RecordPlay     = (ImageView) v.findViewById(R.id.press_play_btn);
                _RecordComment  = (TextView) v.findViewById(R.id.csComment);
                _Panel          = (CardView) v.findViewById(R.id.card_call_record);

                _RecordDate       .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordComment    .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));

           }

        }

        /**
         * The time line is shown through the duration formatter, and the comment as stored.
         */
        public void              onBind(ItemNote record, Context context) {

            if (typeHolderView == NoteAdapter.VIEW_RECORD)
            {

                _RecordDate      .setText(AppDateTime.formatDurationToMin(record.TimeLine));
                _RecordComment    .setText(record.Comment);

           }

        }

    }

    /**
     * Values -1, -2 and -3 in the time line mark loading, error and empty rows; every other value
     * is a note.
     */
    @Override
    public int getItemViewType(int position) {

        int timeLine = _dataSet.get(position).TimeLine;

        switch (timeLine)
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
     * intervals is the watched row index; 0 or less disables the callback.
     */
    public void SetNumRecordChanged(NumRecordChanged numRecordChanged, int intervals){
        _listenPosition = intervals;
        _ChangerNum = numRecordChanged;
    }

    public void SetClickListListener(RecordNoteClickListListener clickListListener){
        _ClickListListener = clickListListener;
    }

}
