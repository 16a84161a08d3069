/*
 * Shows a float setting as a number at the right of a settings row and lets the user change it. A
 * tap copies the title, value and limits into a FloatEntryDialog. If the user confirms with the
 * right-hand button, the new value is written to the default SharedPreferences under the cell's
 * key, stored in value, and redrawn through updateFromData. The dialog reads value, minValue and
 * maxValue afresh at each tap, so changes to them take effect on the next tap.
 */
package uk.co.welvavel.common.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.NumberFormat;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.BrawDialog;
import uk.co.welvavel.common.FloatEntryDialog;
import uk.co.welvavel.common.Utils;

// A settings cell with a float value

public class SettingsFloatCell extends SettingsBaseCell {

	/**
	 * Nothing in this class reads this from SharedPreferences; it is only written back after a
	 * confirmed edit.
	 */
	public float value = 0;
    public float minValue = 0;
    public float maxValue = 0;
	
	TextView valueView;
	FloatEntryDialog editDialog;
	
	//-----------------------------
	//  Constructor
	//-----------------------------
	public SettingsFloatCell(AppTheme theme,Context context,String key,Activity activity) {
		super(theme,context,key);

		valueView = new TextView(context);
		valueView.setId(Utils.generateViewId());
		valueView.setTextColor(theme.color(AppTheme.Element.menuText));
		addView(valueView);
		
		// mOnCellClick is a field initializer, which Java runs before this constructor body, so
		// the listener is already non-null here.
		setOnClickListener(mOnCellClick);
		
		// make the value entry dialog
		editDialog = new FloatEntryDialog(theme,activity,activity);
	}

	
	//-----------------------------
	//  Layout in width we've been given
	//-----------------------------
	protected int layoutSetting(int width,int height) {
		
		// set up widget
		
		valueView.measure(
		View.MeasureSpec.makeMeasureSpec(Math.round(100),View.MeasureSpec.AT_MOST),
		View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		// The label is measured to at most 100 pixels wide, then right-aligned inside the padding
		// and centred vertically.
		int valueWidth = valueView.getMeasuredWidth();
		int valueHeight = valueView.getMeasuredHeight();
		int valueLeft = Math.round(width - padding - valueWidth);
		int valueYPos = Math.round(height / 2.0F - valueHeight / 2.0F);
		valueView.layout(valueLeft,valueYPos,valueLeft + valueWidth,valueYPos + valueHeight); // left, top, right, bottom
		
		return valueWidth;
	}
	
	//-----------------------------
	//  Click callback
	//-----------------------------
	
	private View.OnClickListener mOnCellClick = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// A cell with an empty key has nowhere to save a value, so taps do nothing.
	    	if (settingsKey.length() < 1) return;
	    	
			editDialog.setTitleText(titleText);
			editDialog.setSingleButton(false);
			editDialog.setValue(value);
            editDialog.setMinValue(minValue);
            editDialog.setMaxValue(maxValue);
			
			editDialog.showMe(new BrawDialog.CompletionFunctor() {
				public void onComplete(BrawDialog.ButtonChoice choice) {
					if (choice == BrawDialog.ButtonChoice.rhs) {
                        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat(settingsKey, editDialog.getValue());
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
						value = editDialog.getValue();
						updateFromData();
					}
				}
			});
	    }
	};
	
	//-----------------------------
	//  Refresh the displayed value
	//-----------------------------
	public void updateFromData() {

        // Uses the default locale's format with at most one decimal place, so 3.14 shows as "3.1"
        // and 1234.5 as "1,234.5" in an English locale.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(1);

		// do our values
		valueView.setText(formatter.format(value));
        super.updateFromData();
	}

}
