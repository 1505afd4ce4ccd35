/*
 * Progress bar that draws a title at the left and an information text at the right, both
 * vertically centred over the normal bar. XML attributes fill the fields through the
 * TextProgressBar styleable. Each setter stores its value and calls postInvalidate, so the setters
 * can be called from any thread. They are synchronized with onDraw, so a redraw never sees a
 * half-applied change.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

    private String title = "";
    private String information = "";
    private int textColor = Color.BLACK;
    private float textSize = 15;
    private float informationMargin = 15;
    private float titleMargin = 15;

    /**
     * Only the constructors that receive attributes read them; missing attributes default to 15
     * and black, and missing strings become empty through the setters. recycle returns the
     * TypedArray once all values are read.
     */
    private void setAttrs(AttributeSet attrs){
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);
            setTitle(typedArray.getString(R.styleable.TextProgressBar_title));
            setInformation(typedArray.getString(R.styleable.TextProgressBar_information));
            setTextColor(typedArray.getColor(R.styleable.TextProgressBar_textColor, Color.BLACK));
            // getDimension converts the XML unit to pixels, while the fallback 15 is used as
            // pixels directly.
            setTextSize(typedArray.getDimension(R.styleable.TextProgressBar_textSize, 15));
            setTitleMargin(typedArray.getDimension(R.styleable.TextProgressBar_titleMargin, 15));
            setInformationMargin(typedArray.getDimension(R.styleable.TextProgressBar_informationMargin, 15));
            typedArray.recycle();
        }
    }

    public TextProgressBar(Context context){
        super(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
        setAttrs(attrs);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
    }

    public String getInformation() {
        return information;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getTitle() {
        return title;
    }

    synchronized
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint();

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        Rect bounds = new Rect();

        textPaint.getTextBounds(title, 0, title.length(), bounds);
        // Text bounds are measured from the baseline, so centerY is negative for text above it:
        // height 40 with bounds top -11, bottom 1 gives centerY -5 and baseline y = 25, centring
        // the glyphs.
        int y = getHeight() / 2 - bounds.centerY();
        int x = (int) titleMargin;
        canvas.drawText(title, x, y, textPaint);

        textPaint.getTextBounds(information, 0, information.length(), bounds);
        y = getHeight() / 2 - bounds.centerY();
        // Right-aligned against the margin: width 300, margin 15 and text width 60 give x = 225.
        x = getWidth() - (int) informationMargin - bounds.width();
        canvas.drawText(information, x, y, textPaint);

    }

    synchronized
    public void setInformation(String information) {
        // Null becomes an empty string so onDraw can measure and draw it without a null check.
        if(information != null) {
            this.information = information;
        } else {
            this.information = "";
        }
        postInvalidate();
    }

    synchronized
    public void setInformationMargin(float informationMargin){
        this.informationMargin = informationMargin;
        postInvalidate();
    }

    synchronized
    public void setTextColor(int color) {
        textColor = color;
        postInvalidate();
    }

    synchronized
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        postInvalidate();
    }

    synchronized
    public void setTitle(String title) {
        if(title != null) {
            this.title = title;
        } else {
            this.title = "";
        }
        postInvalidate();
    }

    synchronized
    public void setTitleMargin(float titleMargin){
        this.titleMargin = titleMargin;
        postInvalidate();
    }
}
