/*
 * Shows the sync queue as a RecyclerView list whose ItemRecord rows are either real records or
 * placeholders. getItemViewType maps NumRecord -1, -2 and -3 to the progress, load-error and empty
 * layouts, and onCreateViewHolder inflates the matching layout. The holder fills in text only for
 * real records. Tapping a record's icon opens a popup menu, and the chosen item goes to the
 * listener with the row position, the record and the menu item id. The list is the caller's own
 * object, and removeItem changes it in place.
 */
package ru.brirerio.rmt.env.appui.cmn;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.w_base;
import ru.brirerio.rmt.env.db.ItemRecord;

/**
 * Adapter for the sync queue. Rows are ItemRecord entries; placeholder rows use the same
 * NumRecord values as CallRecordAdapter (-1 progress, -2 load error, -3 no data). The comment
 * line shows the plug-in name stored with setTagSync.
 */
public class SyncRecordAdapter extends RecyclerView.Adapter<SyncRecordAdapter.ViewHolderSyncRecord> {

    /**
     * The list is held as passed, without copying, so removals here change the caller's list.
     */
    private List<ItemRecord> _dataSet;
    private Context _context;
    /**
     * When false, the tag line stays hidden even for records that have a tag.
     */
    private boolean _IsShowCommentForRecord = false;
    private RecordSyncClickListListener _ClickListListener;

    public static final int VIEW_PROGRESS          = 1;
    public static final int VIEW_RECORD            = 2;
    public static final int VIEW_TEXT_EMPTY_DATA   = 3;
    public static final int VIEW_TEXT_ERROR_LOAD   = 4;

    public interface RecordSyncClickListListener {
        boolean OnPopupMenuClick(int posListSelect, ItemRecord selectItem, int id);
    }

    public SyncRecordAdapter(Context context, List<ItemRecord> data) {
        _dataSet = data;
        _context = context;
    }

    public void                   setIsShowCommentForRecord(boolean isVisible) {
        _IsShowCommentForRecord = isVisible;
    }

    /**
     * Replaces the list reference without notifying; the caller must call a notify method.
     */
    public void                   initNewData(List<ItemRecord> newData) {
        _dataSet = newData;
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * Redraws the whole list rather than one row, so later rows rebind with their new positions.
     * An out-of-range position throws from List.remove.
     */
    public void                   removeItem(int position) {
        _dataSet.remove(position);
        notifyDataSetChanged();
    }

    // Removes the row of a record; nothing happens when it is not listed
    public void                   removeItemSyncRecord(String idRecord) {
        for (int i = 0; i < _dataSet.size(); i++) {
            // idRecord must not be null, since it is the receiver of equals. Only the first
            // matching row is removed.
            if (idRecord.equals(_dataSet.get(i).getIdRecord())) {
                removeItem(i);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolderSyncRecord holder, final int position) {

        final ItemRecord item = _dataSet.get(position);
        // Binds placeholder rows too; onBind skips them itself.
        holder.onBind(item, _context, _IsShowCommentForRecord);

        // Placeholder holders have no icon view, so only record rows get a click listener.
        if (holder.typeHolderView == VIEW_RECORD)
        {
            holder._RecordCommon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(_context, view);
                    popupMenu.getMenuInflater().inflate(R.menu.clipboard_popup_sync, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem itemMenu) {

                            if (_ClickListListener != null)
                                _ClickListListener.OnPopupMenuClick(position, item, itemMenu.getItemId());

                            return true;
                        }

                    });

                    popupMenu.show();
                }

            });
        }
    }

    @Override
    public ViewHolderSyncRecord onCreateViewHolder(ViewGroup viewGroup, int viewType) {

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
            // Any other type, VIEW_RECORD included, gets the record row layout.
            default:
                     v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_call_record, viewGroup, false);
        }

        return new ViewHolderSyncRecord(v, viewType);
    }

    /**
     * Only VIEW_RECORD holders look up their child views; for other types they stay null.
     */
    public static class ViewHolderSyncRecord extends RecyclerView.ViewHolder {

        /**
         * The constructor always overwrites this default with the type it is given.
         */
        private int typeHolderView = SyncRecordAdapter.VIEW_RECORD;

        protected TextView      _RecordDate;
        protected TextView      _RecordDuration;
        protected TextView      _RecordComment;
        protected ImageView     _RecordCommon;

        public ViewHolderSyncRecord(View v, int typeView) {

            super(v);

            typeHolderView = typeView;

            if (typeView == SyncRecordAdapter.VIEW_RECORD)
            {
                _RecordDate     = (TextView) v.findViewById(R.id.csTime);
                _RecordDuration = (TextView) v.findViewById(R.id.csDuration);
                _RecordComment  = (TextView) v.findViewById(R.id.csComment);
                _RecordCommon   = (ImageView) v.findViewById(R.id.imageCommon);

                // These fonts come from the card set registered in AppMb.onCreate, so holders must
                // be created after that runs.
                _RecordDate       .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordDuration   .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordComment    .setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
            }
        }

        public void              onBind(ItemRecord record, Context context, boolean isShowComment) {

            if (typeHolderView == SyncRecordAdapter.VIEW_RECORD)
            {
                // Record time is in seconds
                _RecordDate      .setText(AppDateTime.parseMsDateToUserFreendly(context, record.getTimeRecord() * 1000L));
                // The duration uses the app's own AppDateTime class, not the one imported from the
                // auxiliary library.
                _RecordDuration  .setText(ru.brirerio.rmt.env.utils.AppDateTime.formatDurationToMin(record.getDurationRecord()));

                String tagSync = record.getTagSync();
                // A null or empty tag hides the line just as the switch does. Setting GONE on each
                // bind also resets a recycled holder that once showed a tag.
                if (isShowComment && tagSync != null && tagSync.length() > 0)
                {
                    _RecordComment.setVisibility(View.VISIBLE);
                    _RecordComment.setText(tagSync);
                }
                else
                    _RecordComment.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Any other value, including other negatives such as -4, gives VIEW_RECORD.
        switch (_dataSet.get(position).getNumRecord())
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
     * Used by rows' menus at click time.
     */
    public void SetClickListListener(RecordSyncClickListListener clickListListener) {
        _ClickListListener = clickListListener;
    }
}
