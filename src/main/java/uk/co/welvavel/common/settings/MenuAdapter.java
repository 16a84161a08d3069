/*
 * Supplies the rows of a menu list, each backed by a CellItem subclass that builds its view once
 * and caches it. A CellItem also carries an optional callback that callFunctor passes the item to.
 * The cellItemType tag tells the two row kinds apart: a label-and-image cell and a premium banner.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.cells.LabelAndImageCell;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.CellItem> {

    private Context mContext = null;

    public MenuAdapter(Context context, List<CellItem> items) {
        // The resource ids are unused, because getView below supplies every row view.
        super(context, -1, -1, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellItem item = this.getItem(position);
        // convertView is ignored, and each item returns the view it built on its first call.
        return item.getView(mContext);
    }

    public enum CellItemType {
        LABEL_AND_IMAGE,
        PREMIUM,
    }

    public static abstract class CellItem {

        /**
         * A callback that receives the item it belongs to.
         */
        public interface ItemFunctor {
            public void onItemFunctor(CellItem item);
        }

        protected View view = null;
        private ItemFunctor mItemFunctor;
        public CellItemType cellItemType;
        protected AppTheme theme;


        public CellItem(AppTheme theme, CellItemType cellItemType, ItemFunctor itemFunctor) {
            this.cellItemType = cellItemType;
            mItemFunctor = itemFunctor;
            this.theme = theme;
        }

        public void callFunctor() {
            // Items created without a callback ignore this call.
            if (mItemFunctor != null) mItemFunctor.onItemFunctor(this);
        }

        /**
         * Subclasses build their view once, store it in the shared view field and return that same
         * instance on later calls.
         */
        public abstract View getView(Context context);
    }

    public static class LabelAndImageCellItem extends CellItem {

        public String labelText;
        public int imageResId;

        public LabelAndImageCellItem(AppTheme theme, String labelText, int imageResId, CellItem.ItemFunctor itemFunctor) {
            super(theme, CellItemType.LABEL_AND_IMAGE, itemFunctor);

            this.labelText = labelText;
            this.imageResId = imageResId;
        }

        public LabelAndImageCellItem(AppTheme theme, String labelText, int imageResId) {
            // A menu row with no callback, so callFunctor does nothing for it.
            this(theme, labelText, imageResId, null);
        }


        @Override
        public View getView(Context context) {
            // labelText and imageResId are read only when the cell is first built; changing them
            // afterwards does not update the cached cell.
            if (view == null) {
                LabelAndImageCell cell = new LabelAndImageCell(theme, context);
                cell.setTitle(labelText);
                cell.getImageView().setImageResource(imageResId);
                view = cell;
            }
            return view;
        }

    }

    public static class PremiumCellItem extends CellItem {

        /**
         * The empty defaults make getView keep PremiumCell's built-in texts.
         */
        String labelText = "";
        String descText = "";

        public PremiumCellItem(AppTheme theme, CellItem.ItemFunctor functor) {
            super(theme, CellItemType.PREMIUM, functor);
        }

        public PremiumCellItem(AppTheme theme, CellItem.ItemFunctor functor, String labelText, String descText) {
            super(theme, CellItemType.PREMIUM, functor);
            this.labelText = labelText;
            this.descText = descText;
        }

        public PremiumCellItem(AppTheme theme) {
            this(theme, null);
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                PremiumCell cell = new PremiumCell(theme, context);
                // Only non-empty strings replace the default texts; labelText and descText must
                // not be null, or length() throws NullPointerException.
                if (labelText.length() > 0) cell.titleTextView.setText(labelText);
                if (descText.length() > 0) cell.subTitleTextView.setText(descText);
                view = cell;
            }
            return view;
        }

    }
}
