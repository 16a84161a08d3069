/*
 * Builds a settings row for a boolean, with a Switch on the right. Turning the switch stores the
 * new state in isChecked and, when settingsKey is not empty, writes it to the default
 * SharedPreferences. updateFromData pushes isChecked into the switch before the base class
 * refreshes the texts.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public class SettingsBoolCell extends SettingsBaseCell {

    /**
     * An upper bound on the switch width in layoutSetting (96 px at density 2).
     */
    final int switchWidth = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

    Switch switchView = null;

    public boolean isChecked = false;

    /**
     * Initialised after the base constructor but before the constructor body, so it exists when it
     * is registered below.
     */
    private CompoundButton.OnCheckedChangeListener mOnSwitchChanged =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsBoolCell.this.isChecked = isChecked;
                    // With an empty key the state is kept in memory only.
                    if (settingsKey.length() < 1) return;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(buttonView.getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(settingsKey, isChecked);
                    // apply() saves asynchronously, without blocking the UI thread.
                    editor.apply();
                }
            };

    public SettingsBoolCell(AppTheme theme, Context context, String settingsKey) {
        super(theme, context, settingsKey);


        switchView = new Switch(context);
        switchView.setId(Utils.generateViewId());
        switchView.setOnCheckedChangeListener(mOnSwitchChanged);
        // Added after the base class's children; onLayout later moves the overlay above it.
        addView(switchView);
    }

    @Override
    protected int layoutSetting(int width, int height) {
        switchView.measure(
                MeasureSpec.makeMeasureSpec(Math.round(switchWidth), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        final int switchHeight = switchView.getMeasuredHeight();
        final int actualSwitchWidth = switchView.getMeasuredWidth();
        // Right-aligned with padding. Example: width 1080, padding 40 and a 96 px switch give left
        // 944 and right 1040.
        final int left = Math.round(width - padding - actualSwitchWidth);
        final int top = Math.round((float) height / 2 - (float) switchHeight / 2);
        final int right = left + actualSwitchWidth;
        final int bottom = top + switchHeight;
        switchView.layout(left, top, right, bottom);

        return actualSwitchWidth;
    }

    @Override
    public void updateFromData() {
        // setChecked calls the listener only if the state changes, in which case the value is
        // written back to preferences.
        switchView.setChecked(isChecked);
        super.updateFromData();
    }
}
