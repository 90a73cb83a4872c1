package com.torritix.myetraining.v2.settings.holders;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.R;

/**
 * Class that holds a setting item view
 */
public class SettingHolder extends AbstractSettingHolder implements View.OnClickListener {

    public View divider;
    public TextView valueView;
    public TextView titleView;
    public View infoButton;
    // margins of the title view as inflated, recorded on the first fixup
    private Rect titleMargins;

    public SettingHolder(View itemView) {
        super(itemView);
        this.divider = itemView.findViewById(R.id.setting_item_divider);
        this.valueView = itemView.findViewById(R.id.setting_item_value_view);
        this.titleView = itemView.findViewById(R.id.setting_item_title_view);
        this.infoButton = itemView.findViewById(R.id.info_button);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SettingItemSelectedListener listener = getListener();
        if(listener != null) {
            listener.onItemSelected(getSettingPosition());
        }
    }

    /**
        Sets the margins of the info button and, when the title is too wide
        to fit next to the info button, a right margin on the title view.
    */
    public void fixup() {
        // The cast assumes infoButton sits in a RelativeLayout; any other parent makes it throw
        // ClassCastException.
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) this.infoButton.getLayoutParams();
        // measure the width of the text in the view.
        String text = this.titleView.getText().toString();
        float textSize = this.titleView.getTextSize();
        Typeface face = this.titleView.getTypeface();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(face);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // This is the pixel width of the text's bounds, measured with a fresh Paint using the
        // title's size and typeface. An empty title gives 0.
        int width = bounds.width();

        int infoMargin;
        if(this.infoButton.getVisibility() == View.VISIBLE) {
            // A visible info button is pushed right past the title: a 200 px title gives a left
            // margin of 210.
            infoMargin = width + 10;
        } else {
            infoMargin = 0;
        }

        // the available width is the screen width minus fixed offsets
        MyETraining app = MyETraining.getInstance();
        Context context = app.getApplicationContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The limit follows the whole default display, not the width of the list that holds this
        // row.
        int displayWidth = metrics.widthPixels;

        // get orientation: if it's is in landscape mode
        final int orientation = context.getResources().getConfiguration().orientation;
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        // compute screen size
        int screenSizeBecauseLegacySucks = 50;
        int maximumTextWidth;
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

        // On a landscape tablet the height is used instead of the width. A 1920x1200 screen gives
        // 1200 - 50 = 1150.
        if(isTablet && isLandscape)
            maximumTextWidth = metrics.heightPixels - screenSizeBecauseLegacySucks;
        else
            maximumTextWidth = displayWidth - screenSizeBecauseLegacySucks;

        int titleWidth = 50;
        int imageWidth = 50;
        int interTextSeparation = 50;
        int padding = 40;
        // Subtracts 190 px of fixed space, so a maximumTextWidth of 1150 leaves 960.
        int maximumWidth = maximumTextWidth - (titleWidth + imageWidth + interTextSeparation + padding);

        int margin = 0;
        // A title wider than maximumWidth caps the info button's margin at maximumWidth. A hidden
        // info button always gets margin 0.
        if(width > maximumWidth && (this.infoButton.getVisibility() == View.VISIBLE)) {
            margin = maximumWidth;
        } else {
            margin = infoMargin;
        }
        // Top and bottom margins of 15 are set on every call, replacing any from the layout.
        infoParams.setMargins(margin, 15, 0, 15);
        this.infoButton.setLayoutParams(infoParams);

        // if the text is too big, the title view gets a right margin too.
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.titleView.getLayoutParams();
        if(this.titleMargins == null) {
            this.titleMargins = new Rect(titleParams.leftMargin, titleParams.topMargin,
                    titleParams.rightMargin, titleParams.bottomMargin);
        }
        if(width > maximumWidth && (this.infoButton.getVisibility() == View.VISIBLE)) {
            titleParams.setMargins(0, 15, 30, 15);
        } else {
            titleParams.setMargins(this.titleMargins.left, this.titleMargins.top,
                    this.titleMargins.right, this.titleMargins.bottom);
        }
        this.titleView.setLayoutParams(titleParams);

    }
}
