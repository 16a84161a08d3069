/*
 * Provides the common layout for a settings row: a title and description column on the left and a
 * subclass-owned control on the right. onLayout first calls layoutSetting, which places the
 * control and returns its width, and then gives the text column the remaining space. A white
 * overlay at 70% alpha covers the whole row when isEnabled is false. Callers set titleText,
 * descText and isEnabled, then call updateFromData.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public abstract class SettingsBaseCell extends ViewGroup {

    /**
     * Pixel sizes derived from dp; at density 2 these come to 10, 40, 10 and 120 px.
     */
    final int verticalPadding = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    final int padding = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    final int textEdgePadding = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    final int desiredCellHeight = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

    TextView titleTextView = null;
    TextView subTitleTextView = null;
    LinearLayout textViewLayout = null;
    View overlayView = null;

    protected AppTheme theme;

    public String settingsKey;

    Context mContext;

    public String titleText = "";
    public String descText = "";

    /**
     * Read only in onLayout; updateFromData's requestLayout applies a change.
     */
    boolean isEnabled = true;

    public SettingsBaseCell(AppTheme theme, Context context, String settingsKey) {
        super(context, null, 0);
        this.theme = theme;
        mContext = context;
        this.settingsKey = settingsKey;

        // init runs inside the base constructor, before subclass fields and constructor bodies, so
        // it must not touch subclass state.
        init(context);
    }

    protected void init(Context context) {

        titleTextView = new TextView(context);
        titleTextView.setId(Utils.generateViewId());
        titleTextView.setTextColor(theme.color(AppTheme.Element.menuText));
        // Placeholder texts, replaced by updateFromData.
        titleTextView.setText(new String("A boolean setting"));


        subTitleTextView = new TextView(context);
        subTitleTextView.setId(Utils.generateViewId());
        subTitleTextView.setTextColor(theme.color(AppTheme.Element.settingsDescText));
        subTitleTextView.setText(new String("Hope there is enough room with the switch and everything"));

        textViewLayout = new LinearLayout(context);
        final ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textViewLayout.setLayoutParams(params);
        textViewLayout.setOrientation(LinearLayout.VERTICAL);
        textViewLayout.addView(titleTextView);
        textViewLayout.addView(subTitleTextView);
        textViewLayout.setGravity(Gravity.CENTER_VERTICAL);

        addView(textViewLayout);

        // semi-transparent overlay that swallows clicks while the cell is disabled
        overlayView = new View(context);
        overlayView.setBackgroundColor(Color.WHITE);
        overlayView.setAlpha((float) 0.7);
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        calculateTextSizes();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxWidth = 2000;
        // Height defaults to 60 dp, and width to 2000 px when UNSPECIFIED, with the same clamping
        // as PremiumCell.
        int maxHeight = desiredCellHeight;


        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            maxHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            maxHeight = Math.min(maxHeight, heightSize);
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            maxWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            maxWidth = Math.min(maxWidth, widthSize);
        }

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int textHeight = height - (verticalPadding * 2);
        final int textTop = verticalPadding;
        final int textWidth;
        final int textLeft = padding;


        // The control is laid out first because its returned width decides the text width.
        final int settingWidth = layoutSetting(width, height);

        // Example at density 2: width 1080 and a 96 px switch give 1080 - 80 - 96 - 10 = 894.
        textWidth = width - (padding * 2) - settingWidth - textEdgePadding;


        // Re-adding the overlay makes it the last child, so it draws above the control that the
        // subclass added after init, and it is hit first by touches.
        removeView(overlayView);
        addView(overlayView);
        overlayView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        overlayView.layout(0, 0, width, height);

        if (isEnabled) overlayView.setVisibility(INVISIBLE);
        else overlayView.setVisibility(VISIBLE);


        textViewLayout.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY)
        );
        textViewLayout.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight);

    }

    private void calculateTextSizes() {

        // Example at density 2: (120 - 20) / 3 = 33 px, which at scaledDensity 2 is 16.5 sp for
        // the title and about 11.55 sp for the subtitle.
        final int maxTextHeight = (desiredCellHeight - (verticalPadding * 2)) / 3;

        float textSize = 1f * maxTextHeight / getResources().getDisplayMetrics().scaledDensity;
        titleTextView.setTextSize(textSize);
        subTitleTextView.setTextSize(0.7f * textSize);
    }

    public void updateFromData() {
        titleTextView.setText(titleText);
        subTitleTextView.setText(descText);

        // Triggers onLayout again, which also refreshes the overlay's visibility from isEnabled.
        requestLayout();
    }

    //returns width of setting
    protected abstract int layoutSetting(int maxWidth, int maxHeight);

}
