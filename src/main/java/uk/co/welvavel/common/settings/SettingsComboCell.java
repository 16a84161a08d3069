/*
 * Shows a read-only text value at the right edge of a settings row, on top of the row built by
 * SettingsBaseCell. A caller sets valueText and then calls updateFromData, which copies it into
 * the label. layoutSetting measures and places that label and returns its width.
 */
package uk.co.welvavel.common.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

// A settings cell showing a text value

@SuppressLint("ViewConstructor")
public class SettingsComboCell extends SettingsBaseCell {
	
	TextView valueView;
	/**
	 * Starts empty, so the label shows no text until a caller sets this and calls updateFromData.
	 */
	String valueText = "";
	
	//-----------------------------
	//  Constructor
	//-----------------------------
	public SettingsComboCell(AppTheme theme,Context context,String key) {
		super(theme,context,key);

		valueView = new TextView(context);
		valueView.setId(Utils.generateViewId());
		valueView.setTextColor(theme.color(AppTheme.Element.menuText));
		addView(valueView);
	}
	
	//-----------------------------
	//  Layout in width we've been given
	//-----------------------------
	protected int layoutSetting(int width,int height) {
		
		// set up widget
		
		valueView.measure(
				  View.MeasureSpec.makeMeasureSpec(Math.round(width / 2),View.MeasureSpec.AT_MOST),
				  View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		// The label may take at most half the row; width / 2 is integer division, so a width of
		// 401 allows 200.
		int valueWidth = valueView.getMeasuredWidth();
		int valueHeight = valueView.getMeasuredHeight();
		// Right-aligns inside the padding and centres vertically; e.g. width 400, height 60,
		// padding 16 and a 120x30 label give left 264 and top 15.
		int valueLeft = Math.round(width - padding - valueWidth);
		int valueYPos = Math.round(height / 2.0F - valueHeight / 2.0F);
		valueView.layout(valueLeft,valueYPos,valueLeft + valueWidth,valueYPos + valueHeight); // left, top, right, bottom
		
		return valueWidth;
	}
	
	//-----------------------------
	//  Refresh the displayed value
	//-----------------------------
	public void updateFromData() {

		// do our values
		valueView.setText(valueText);
        super.updateFromData();
	}

}
