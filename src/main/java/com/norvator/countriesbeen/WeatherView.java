/*
 * A custom view that draws a twelve-month climate chart: a bar for each month's rain probability
 * behind a floating bar spanning that month's low to high temperature, with value labels and month
 * initials. setData copies the lists, converts precipitation units and computes the scaling
 * fields, and onDraw reads those fields. The chart draws nothing until setData has been given all
 * four lists.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WeatherView extends View {
    final static String TAG = "PB-WeatherView";
    private static String ANALYTICS_CATEGORY = "WeatherView";

    /**
     * Monthly values with -1000 marking a missing month; they are read as Fahrenheit and converted
     * only for labels.
     */
    private List<Long> maxTemp;
    private List<Long> minTemp;
    private List<Double> percipitation;
    private List<Long> precipProb;

    /**
     * Extremes from the last setData; the temperature pair yields centerTemp and rangeTemp, which
     * map temperatures to pixel heights.
     */
    private float maxTempThr, minTempThr, maxPercThr, maxPrecipProb;
    private float centerTemp, rangeTemp;
    private Context context;

    public WeatherView(Context context) {
        super(context);
        createView(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
    }

    protected void createView(Context context) {
        this.context = context;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        RLLogger.d(TAG, "onDraw 1");

        // Check that there is data to show
        if ((maxTemp == null) || (minTemp == null) || (percipitation == null))
            return;

        int xTop, xBot, xWidth;
        int rainHeight;
        int textHeight, sepMargin;

        // The canvas is split into 12 equal columns, one per month, and the loops below read
        // indices 0 to 11, so every list needs at least 12 entries.
        xWidth = canvas.getWidth() / 12;
        textHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        sepMargin = 5;
        xTop = textHeight + sepMargin;
        // xBot is the vertical span for the temperature bars. It starts at xTop and leaves three
        // text heights below it for the low label and the month row; textHeight is 10 dp in
        // pixels.
        xBot = canvas.getHeight() - xTop - textHeight - textHeight - textHeight;
        // The probability area runs from xTop to the bottom of the canvas.
        rainHeight = canvas.getHeight() - xTop;

        Paint tempScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempScalePaint.setColor(Color.BLUE);
        tempScalePaint.setStrokeWidth(5F);
        tempScalePaint.setTextSize(textHeight);
        tempScalePaint.setFakeBoldText(true);
        tempScalePaint.setAlpha(0x66);

        // Set up the paint for use with our Canvas
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(textHeight);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);

        Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        String[] mon = {"J","F","M","A","M","J","J","A","S","O","N","D"};

        // Probability bars are drawn only if some month has a probability above zero.
        if (maxPrecipProb > 0) {
            RLLogger.d(TAG, "onDraw 2: " + maxPrecipProb + " " + precipProb.size());
            for (int i = 0; i < 12; i++) {
                // Bar height is rainHeight times the percentage: 40 % on a 200 px area gives a bar
                // 80 px tall from the bottom. The translucent blue fill is drawn first and the
                // black outline over it.
                canvas.drawRect((float) i * xWidth, (xTop + rainHeight) - ((float) (rainHeight)) * (precipProb.get(i).floatValue() / 100F), (i + 1) * xWidth, xTop + rainHeight, tempScalePaint);
                canvas.drawRect((float) i * xWidth, (xTop + rainHeight) - ((float) (rainHeight)) * (precipProb.get(i).floatValue() / 100F), (i + 1) * xWidth, xTop + rainHeight, mBorderPaint);
            }

            tempScalePaint.setStrokeWidth(3F);
            // Draw the 100% indicator
            canvas.drawLine(canvas.getWidth()-30, xTop, canvas.getWidth(), xTop, tempScalePaint);
            // Short ticks at the right edge mark the top of the probability scale and a point 45
            // px above the bottom, with the "100 %" label right-aligned just above the top tick.
            canvas.drawLine(canvas.getWidth()-30, xTop + rainHeight - 45, canvas.getWidth(), xTop + rainHeight - 45, tempScalePaint);

            float strWidth = tempScalePaint.measureText("100 %");
            canvas.drawText("100 %", canvas.getWidth()-5 - strWidth, xTop - sepMargin, tempScalePaint);
            tempScalePaint.setStrokeWidth(5F);
        }

        String tempUint;
        int conversion;
        // A setting of "tempC" turns on Fahrenheit-to-Celsius conversion; any other value keeps
        // the raw numbers with an F label.
        if (SettingsUtils.getTempUnit(context).equals("tempC")) {
            tempUint = "C";
            conversion = 1;
        } else {
            tempUint = "F";
            conversion = 0;
        }

        RLLogger.d(TAG, "onDraw 2: " + centerTemp + " " + maxTemp.size());
        for (int i = 0; i < 12; i++) {
            // Only draw if the data exists (given that we know that maxTemp.size() == 12
            if ((maxTemp.get(i) == -1000) || (minTemp.get(i) == -1000))
                continue;

            Long tmax = maxTemp.get(i);
            Long tmin = minTemp.get(i);

            if (conversion == 1) {
                // Truncating conversion used only for label text: 86 becomes 30.
                tmax = new Long((int)((maxTemp.get(i) - 32) / 1.8));
                tmin = new Long((int)((minTemp.get(i) - 32) / 1.8));
            }

            // Bar edges use the raw values: y = xTop + xBot - ((t - center) / range + 0.5) * xBot.
            // With center 60 and range 50, 85 lands at xTop and 35 at xTop + xBot, so the unit
            // setting never moves the bars.
            canvas.drawRect(((float) i+0.2F) * xWidth, (xTop + xBot) - ((maxTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, (i + 1-0.2F) * xWidth, (xTop + xBot) - ((minTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, mTextPaint);

            String tmaxs = Long.toString(tmax) + " " + tempUint;
            float strLen = mTextPaint.measureText(tmaxs);
            strLen = (xWidth - strLen) / 2;
            // The high label is centered in the column and sits sepMargin above the bar top.
            canvas.drawText(tmaxs, i * xWidth + strLen, xTop - sepMargin + xBot - ((maxTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, mTextPaint);

            String tmins = Long.toString(tmin) + " " + tempUint;
            strLen = mTextPaint.measureText(tmins);
            // The low label sits one text height below the bar bottom so it does not overlap the
            // bar.
            canvas.drawText(tmins, i * xWidth + (xWidth - strLen) / 2, xTop + textHeight + xBot - ((minTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, mTextPaint);

            // Draw month label
            strLen = mTextPaint.measureText(mon[i]);
            canvas.drawText(mon[i],i*xWidth+(xWidth-strLen)/2,canvas.getHeight()-(textHeight/2),mTextPaint);

            // The outline is drawn after the labels so it sits on top of the white fill.
            canvas.drawRect((i+0.2F)*xWidth, (xTop + xBot) - ((maxTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, (i + 1-0.2F)*xWidth, (xTop + xBot) - ((minTemp.get(i) - centerTemp) / rangeTemp + 0.5F) * (float) xBot, mBorderPaint);
        }

    }

    /**
     * Copies the lists so later changes to the card data do not reach the chart. Returns and keeps
     * the old state if any list is null. The caller triggers the redraw.
     */
    public void setData(InfoListFragment.WeatherCardData weatherData) {

            if ((weatherData.maxTemp == null) || (weatherData.minTemp == null) || (weatherData.percipitation == null) || (weatherData.precipProb == null))
                return;

            // Extract and convert the data
            maxTemp = new ArrayList<>(weatherData.maxTemp);
            minTemp = new ArrayList<>(weatherData.minTemp);
            percipitation = new ArrayList<>(weatherData.percipitation);
            precipProb = new ArrayList<>(weatherData.precipProb);

            // Convert the precip units
            if (SettingsUtils.getPrecipUnit(context).equals("precipCM")) {
                // Mulitply by 2.54 to get cm
                double k2Cm = 2.54;
                // Values are taken as inches and scaled in place, so 2 becomes 5.08.
                for (int i = 0; i < percipitation.size(); i++) {
                    double val = percipitation.get(i) * k2Cm;
                    percipitation.set(i, val);
                }
            }

            maxTempThr = 0F;
            minTempThr = 1000F;
            maxPercThr = 0F;
            maxPrecipProb = 0F;
            // The -1000 markers are left out of the temperature extremes; starting at 0 and 1000
            // means a month above 1000 or all-negative highs are ignored.
            for (int i = 0; i < maxTemp.size(); i++) {
                if ((maxTemp.get(i) != -1000) && (maxTempThr < maxTemp.get(i)))
                    maxTempThr = maxTemp.get(i);
                if (minTemp.get(i) != -1000)
                    if (minTempThr > minTemp.get(i) )
                        minTempThr = minTemp.get(i);
                if (maxPercThr < percipitation.get(i))
                    maxPercThr = percipitation.get(i).floatValue();
                if (maxPrecipProb < precipProb.get(i))
                    maxPrecipProb = precipProb.get(i);
            }

            if (SettingsUtils.getPrecipUnit(context).equals("precipCM")) {
                // 16.51 cm is the 6.5 inch floor converted, so both units share the same minimum
                // scale.
                if (maxPercThr < 16.51F)
                    maxPercThr = 16.51F;
            } else { // inch
                if (maxPercThr < 6.5F)
                    maxPercThr = 6.5F;
            }

            // The scale is updated only when real highs and lows were found; otherwise the
            // previous center and range stay. A spread under 50 degrees is widened to 50, so mild
            // climates give short bars rather than filling the full height.
            if ((maxTempThr>0) && (minTempThr<1000F)) {
                centerTemp = (maxTempThr + minTempThr) / 2.0F;
                rangeTemp = maxTempThr - minTempThr;
                if (rangeTemp < 50F)
                    rangeTemp = 50F;
            }

            RLLogger.d(TAG, "setData: " + maxTempThr + " " + minTempThr + " " + maxPercThr);
    }

}
