/*
 * Supplies the rows of a settings screen. Each CellItem subclass reads its current value from the
 * default SharedPreferences once, in its constructor, and builds its cell on the first getView. It
 * then copies in the label, description, value, range and enabled flag and calls updateFromData so
 * the cell shows them. Cells are cached per item, so the adapter always returns the same view for
 * an item.
 */
package uk.co.welvavel.common.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.preference.PreferenceManager;

import java.util.List;

import uk.co.welvavel.common.AppTheme;

public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.CellItem> {

    public Context mContext = null;

    public SettingsAdapter(Context context, List<CellItem> items) {
        // The resource ids go unused, because getView supplies every row itself.
        super(context, -1, -1, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellItem item = this.getItem(position);
        // convertView is ignored in favour of the item's cached cell.
        return item.getView(mContext);
    }

    public enum CellItemType {
        PREMIUM,
        BOOL,
        COMBO,
        FLOAT,
        INT,
    }

    public static abstract class CellItem {

        public interface ItemFunctor {
            public void onItemFunctor(CellItem item);
        }

        protected View view = null;
        private ItemFunctor mItemFunctor;
        public CellItemType cellItemType;
        Context context;
        AppTheme theme;
        /**
         * Read only when the cell is built; changing it later does not reach a cell that already
         * exists.
         */
        public boolean isEnabled = true;
        String labelText;
        String descText;
        /**
         * Preference key the cell reads and writes; premium items pass an empty key.
         */
        String settingsKey;

        public CellItem(AppTheme theme, Context context, CellItemType cellItemType, String labelText, String descText, String settingsKey, ItemFunctor itemFunctor) {
            this.context = context;
            this.theme = theme;
            this.cellItemType = cellItemType;
            this.labelText = labelText;
            this.descText = descText;
            this.settingsKey = settingsKey;

            mItemFunctor = itemFunctor;
        }

        public void callFunctor() {
            if (mItemFunctor != null) mItemFunctor.onItemFunctor(this);
        }

        /**
         * Implementations build their cell once, store it in view and return it on later calls.
         */
        public abstract View getView(Context context);
    }

    public static class ComboCellItem extends CellItem {

        public interface EnumConversionInterface {
            /**
             * Maps the stored preference string to the text the cell displays.
             */
            public String toString(String enumString);
        }

        String value;
        EnumConversionInterface mEnumConversionInterface = null;

        public ComboCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, String def, EnumConversionInterface enumConversionInterface, CellItem.ItemFunctor itemFunctor) {
            super(theme, context, CellItemType.COMBO, labelText, descText, settingsKey, itemFunctor);

            mEnumConversionInterface = enumConversionInterface;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != mEnumConversionInterface) {
                // The default also goes through the converter when the key is missing, so value
                // always holds converted text when a converter is given.
                this.value = mEnumConversionInterface.toString(prefs.getString(settingsKey, def));
            } else {
                this.value = prefs.getString(settingsKey, def);
            }
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsComboCell cell = new SettingsComboCell(theme, context, settingsKey);
                cell.isEnabled = isEnabled;
                cell.titleText = labelText;
                cell.descText = descText;
                cell.valueText = value;
                // Called only after every field is assigned, so the cell displays the copied
                // values.
                cell.updateFromData();
                view = cell;
            }
            return view;
        }

    }

    public static class IntCellItem extends CellItem {

        int value;
        int minValue;
        int maxValue;
        Activity activity;

        public IntCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, int def, int minValue, int maxValue, Activity activity) {
            // No callback, so callFunctor does nothing for int rows.
            super(theme, context, CellItemType.INT, labelText, descText, settingsKey, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Read once here. SharedPreferences.getInt throws ClassCastException if the key holds
            // a value of another type.
            this.value = prefs.getInt(settingsKey, def);
            this.minValue = minValue;
            this.maxValue = maxValue;

            this.activity = activity;
        }


        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsIntCell cell = new SettingsIntCell(theme, context, settingsKey, activity);
                cell.isEnabled = isEnabled;
                cell.titleText = labelText;
                cell.descText = descText;
                // The value is copied as read; this code does not clamp it to minValue and
                // maxValue.
                cell.value = value;
                cell.minValue = minValue;
                cell.maxValue = maxValue;
                cell.updateFromData();

                view = cell;
            }
            return view;
        }

    }

    public static class FloatCellItem extends CellItem {

        float value;
        float minValue;
        float maxValue;
        Activity activity;

        public FloatCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, float def, float minValue, float maxValue, Activity activity) {
            super(theme, context, CellItemType.FLOAT, labelText, descText, settingsKey, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Read once; getFloat throws ClassCastException if the key holds a value of another
            // type.
            this.value = prefs.getFloat(settingsKey, def);
            this.minValue = minValue;
            this.maxValue = maxValue;

            this.activity = activity;
        }


        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsFloatCell cell = new SettingsFloatCell(theme, context, settingsKey, activity);
                cell.isEnabled = isEnabled;
                cell.titleText = labelText;
                cell.descText = descText;
                cell.value = value;
                cell.minValue = minValue;
                cell.maxValue = maxValue;
                cell.updateFromData();

                view = cell;
            }
            return view;
        }

    }

    public static class BoolCellItem extends CellItem {

        boolean value;

        public BoolCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, boolean def) {
            super(theme, context, CellItemType.BOOL, labelText, descText, settingsKey, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A snapshot of the stored flag; later switch changes are saved by the cell, not
            // written back into this field.
            this.value = prefs.getBoolean(settingsKey, def);

        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsBoolCell cell = new SettingsBoolCell(theme, context, settingsKey);
                cell.isEnabled = isEnabled;
                cell.titleText = labelText;
                cell.descText = descText;
                // Must be set before updateFromData, which pushes isChecked into the switch.
                cell.isChecked = value;
                cell.updateFromData();

                view = cell;
            }
            return view;
        }

    }

    public static class PremiumCellItem extends CellItem {

        public PremiumCellItem(AppTheme theme, Context context, CellItem.ItemFunctor functor) {
            // Empty texts keep PremiumCell's default wording, and the empty key means no
            // preference is tied to this row.
            super(theme, context, CellItemType.PREMIUM, "", "", "", functor);
        }

        public PremiumCellItem(AppTheme theme, Context context, CellItem.ItemFunctor functor, String labelText, String descText) {
            super(theme, context, CellItemType.PREMIUM, labelText, descText, "", functor);
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                PremiumCell cell = new PremiumCell(theme, context);
                // Same rule as in the menu: only non-empty text replaces the defaults.
                if (labelText.length() > 0) cell.titleTextView.setText(labelText);
                if (descText.length() > 0) cell.subTitleTextView.setText(descText);
                view = cell;
            }
            return view;
        }

    }
}
