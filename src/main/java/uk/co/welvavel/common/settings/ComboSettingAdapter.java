/*
 * Builds a list adapter for a single-choice picker in which each row is a themed label cell with a
 * selection mark. Each CellItem creates its cell the first time it is asked and keeps it, so the
 * adapter returns that same view for the row every time. Callers change labelText or isSelected on
 * an item and then call updateFromData to refresh a cell that already exists.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.cells.LabelAndImageCell;

public class ComboSettingAdapter extends ArrayAdapter<ComboSettingAdapter.CellItem> {

    private Context mContext = null;
    protected AppTheme theme;

    public ComboSettingAdapter(AppTheme theme, Context context, List<CellItem> items) {
        // The -1 resource ids are never used, because getView is overridden and never inflates a
        // layout.
        super(context, -1, -1, items);
        mContext = context;
        this.theme = theme;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellItem item = this.getItem(position);
        // convertView is ignored; the item's own cached cell is returned, so recycling never mixes
        // one row's view with another item.
        return item.getView(mContext);
    }


    public static class CellItem {

        protected LabelAndImageCell view = null;
        public String labelText;
        public boolean isSelected;
        protected AppTheme theme;


        public CellItem(AppTheme theme, String labelText, boolean isSelected) {
            this.labelText = labelText;
            this.isSelected = isSelected;
            this.theme = theme;
        }

        public View getView(Context context) {
            if (view == null) {
                view = new LabelAndImageCell(theme, context);
                // INVISIBLE rather than GONE, so the image slot still takes up its space.
                view.getImageView().setVisibility(View.INVISIBLE);
                view.setSelectionEnabled(true);
                setViewData();
            }
            return view;
        }

        /**
         * Does nothing until getView has created the cell.
         */
        public void updateFromData() {
            setViewData();
        }


        private void setViewData() {
            if (view == null) {
                return;
            }
            view.setTitle(labelText);
            view.setIsMarkedSelected(isSelected);
        }
    }
}
