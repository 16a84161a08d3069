/*
 * Draws a premium banner row as a custom ViewGroup: a vertical text column on the left and a
 * square, colour-tinted image on the right. Dimensions are given in dp and turned into pixels from
 * the display metrics. onMeasure asks for 100 dp of height unless the parent constrains it, and
 * onLayout places both children by hand. The title's text size starts at the size that fits a
 * third of the content height and shrinks by 1 sp until the measured title fits; the subtitle is
 * then set to 70% of it.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public class PremiumCell extends ViewGroup {

    /**
     * Field initializers run after the ViewGroup constructor, so getResources() is already usable
     * here.
     */
    final int verticalPadding = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
    final int padding = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    final int desiredCellHeight = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));


    ImageView imageView = null;
    TextView titleTextView = null;
    TextView subTitleTextView = null;
    LinearLayout textViewLayout = null;
    protected AppTheme theme;

    private int contentColor;

    public PremiumCell(AppTheme theme, Context context) {
        super(context, null, 0);
        this.theme = theme;
        // contentColor is set before init, because init uses it for the texts and the image tint.
        this.contentColor = theme.color(AppTheme.Element.lightText);

        init(context);
    }

    protected void init(Context context) {

        setBackgroundColor(theme.color(AppTheme.Element.premiumBackground));

        titleTextView = new TextView(context);
        titleTextView.setId(Utils.generateViewId());
        titleTextView.setTextColor(contentColor);
        // Default texts, which the adapters replace when they are given non-empty strings.
        titleTextView.setText(new String("Upgrade to Premium"));

        subTitleTextView = new TextView(context);
        subTitleTextView.setId(Utils.generateViewId());
        subTitleTextView.setTextColor(contentColor);
        subTitleTextView.setText(new String("Remove ads, unlock features, professional precision"));

        textViewLayout = new LinearLayout(context);
        final ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textViewLayout.setLayoutParams(params);
        textViewLayout.setOrientation(LinearLayout.VERTICAL);
        textViewLayout.addView(titleTextView);
        textViewLayout.addView(subTitleTextView);
        textViewLayout.setGravity(Gravity.CENTER_VERTICAL);

        addView(textViewLayout);

        // Must run after both text views exist, because it sizes them.
        calculateTextSizes();


        imageView = new ImageView(context);
        imageView.setId(Utils.generateViewId());
        imageView.setImageResource(theme.imageRes(AppTheme.ImageRes.premium));
        // SRC_IN paints the image's opaque pixels in the content colour.
        imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        addView(imageView);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Used when the width is UNSPECIFIED; the height then falls back to 100 dp.
        int maxWidth = 2000;
        int maxHeight = desiredCellHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            maxHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Example at density 2: the desired height is 200 px, so AT_MOST 150 gives 150 and
            // AT_MOST 300 keeps 200.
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
        // The image square's side is half the row height. Example: height 200 px and width 1080 px
        // at density 2 give imageEdge 100 and padding 40, so textWidth = 1080 - 120 - 100 = 860
        // and textHeight = 200 - 40 = 160.
        final float imageEdge = ((float)height / 2f);
        final int textWidth = Math.round(width - (padding *3) - imageEdge);
        final int textHeight = height - (verticalPadding * 2);
        final int textLeft = padding;
        final int textTop = verticalPadding;

        // Children are measured here because onMeasure never measures them; layout alone would
        // leave their contents unsized.
        textViewLayout.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY)
        );
        textViewLayout.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight);

        final int imageRight = width - padding;
        final int imageLeft = Math.round(imageRight - imageEdge);
        // Dividing by 2.5 instead of 2 lifts the image above centre. With height 200, imageTop is
        // 40 rather than 50.
        final int imageTop = Math.round((height - imageEdge) / 2.5f);
        final int imageBottom = Math.round(imageTop + imageEdge);


        imageView.layout(imageLeft, imageTop, Math.round(imageLeft + imageEdge), imageBottom);
        imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);

    }

    private void calculateTextSizes() {

        // A third of the content height in px. Example at density 2: (200 - 2*20) / 3 = 53.
        final int maxHeight = (desiredCellHeight - (verticalPadding * 2)) / 3;

        // Converts px to sp, the unit setTextSize(float) uses, so 53 px at scaledDensity 2 gives
        // 26.5 sp.
        float textSize = 1f * (float)maxHeight / getResources().getDisplayMetrics().scaledDensity;

        titleTextView.setTextSize(textSize); //initial value
        // measure(0, 0) is UNSPECIFIED in both directions and yields the title's natural height.
        titleTextView.measure(0, 0);
        int measuredHeight = titleTextView.getMeasuredHeight();

        // shrink the title until it fits into a third of the content height
        while (measuredHeight > 1 && measuredHeight > maxHeight) {
            textSize -= 1f;
            titleTextView.setTextSize(textSize);
            titleTextView.measure(0, 0);
            measuredHeight = titleTextView.getMeasuredHeight();
        }


        // The subtitle follows the final title size, so with a title of 26.5 sp it gets about
        // 18.55 sp.
        subTitleTextView.setTextSize(0.7f * textSize);

    }


}
