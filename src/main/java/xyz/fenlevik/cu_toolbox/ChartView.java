/*
 * Draws a line chart of two integer series, red and blue, over a shared time axis. The grid has
 * value labels, arrow-tipped axes and a legend. A caller hands over the labels and data through
 * SetInfo, and onDraw then lays out the chart from the canvas size on every draw. YCoord maps data
 * values to pixels, using the second label as the value of one grid step.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {
    /**
     * Number of points drawn from each series; Data0 and Data1 need at least this many entries.
     */
    public int item_num = 0;
    public int[] Data0;
    public int[] Data1;
    public String[] YLabel;
    public int XPoint = 0;
    public int YPoint = 0;
    public float XScale = 0;
    public int YScale = 0;
    public int XLength = 0;
    public int YLength = 0;
    public String Title0;
    public String Title1;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the array references as given, and no redraw is requested here.
     */
    public void SetInfo(String[] labels, int[] data0, int[] data1, int itemCount, String title0, String title1) {
        YLabel = labels;
        Data0 = data0;
        Data1 = data1;
        Title0 = title0;
        Title1 = title1;
        item_num = itemCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Leaves a 90 px margin on the left and right and a 60 px margin at the top and bottom.
        // Example: on a 1080x600 canvas, YPoint is 540, XLength is 900 and YLength is 480.
        XPoint = 90;
        YPoint = h - 60;
        XLength = w - 180;
        YLength = h - 120;
        // The axis is divided into item_num + 1 slots, so the last point stops before the arrow.
        // Example: 900 / (9 + 1) = 90 px per point.
        XScale = (float)XLength / (item_num + 1);
        // Integer division; with YLength 485, YScale is 48, and ten grid lines fit because 10 × 48
        // = 480 is less than 485.
        YScale = YLength / 10;
        // The font is loaded from the assets again on every draw.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/app_typeface.ttf");
        Paint psGrid = new Paint();
        psGrid.setStyle(Paint.Style.STROKE);
        psGrid.setAntiAlias(true);
        psGrid.setColor(Color.GRAY);
        psGrid.setStrokeWidth(1);
        psGrid.setAlpha(80);
        Paint psData0 = new Paint();
        psData0.setStyle(Paint.Style.FILL_AND_STROKE);
        psData0.setAntiAlias(true);
        psData0.setColor(Color.RED);
        psData0.setStrokeWidth(2);
        psData0.setDither(true);
        psData0.setStrokeJoin(Paint.Join.ROUND);
        psData0.setStrokeCap(Paint.Cap.ROUND);
        psData0.setTextSize(20);
        psData0.setTypeface(typeface);
        Paint psData1 = new Paint();
        psData1.setStyle(Paint.Style.FILL_AND_STROKE);
        psData1.setAntiAlias(true);
        psData1.setColor(Color.BLUE);
        psData1.setStrokeWidth(2);
        psData1.setDither(true);
        psData1.setStrokeJoin(Paint.Join.ROUND);
        psData1.setStrokeCap(Paint.Cap.ROUND);
        psData1.setTextSize(20);
        psData1.setTypeface(typeface);
        Paint psLine = new Paint();
        psLine.setStyle(Paint.Style.FILL_AND_STROKE);
        psLine.setAntiAlias(true);
        psLine.setColor(Color.BLACK);
        psLine.setStrokeWidth(2);
        psLine.setTextSize(20);
        psLine.setTypeface(typeface);
        canvas.drawLine(XPoint, YPoint - YLength, XPoint, YPoint, psLine);
        int t = 1;
        // Draws grid lines from t = 1 while they are below the top; with YLength 480 and YScale 48
        // that is t = 1 to 9, so YLabel needs entries up to the last t.
        while(t * YScale < YLength) {
            canvas.drawLine(XPoint, YPoint - t * YScale, XPoint + XLength, YPoint - t * YScale, psGrid);
            canvas.drawText(YLabel[t], XPoint - 50, YPoint - t * YScale + 5, psLine);
            t++;
        }
        canvas.drawLine(XPoint, YPoint - YLength, XPoint - 3, YPoint - YLength + 6, psLine);
        canvas.drawLine(XPoint, YPoint - YLength, XPoint + 3, YPoint - YLength + 6, psLine);
        canvas.drawLine(XPoint, YPoint, XPoint + XLength, YPoint, psLine);
        // Joins point i - 1 to point i starting at i = 2, so index 0 is never plotted. Example:
        // with item_num 5, the segments are 1-2, 2-3 and 3-4.
        for(int i = 2; i < item_num; i++) {
            if(YCoord(Data0[i - 1]) != -999 && YCoord(Data0[i]) != -999) {
                canvas.drawLine(XPoint + (i - 1) * XScale, YCoord(Data0[i - 1]), XPoint + i * XScale, YCoord(Data0[i]), psData0);
            }
        }
        for(int i = 2; i < item_num; i++) {
            if(YCoord(Data1[i - 1]) != -999 && YCoord(Data1[i]) != -999) {
                canvas.drawLine(XPoint + (i - 1) * XScale, YCoord(Data1[i - 1]), XPoint + i * XScale, YCoord(Data1[i]), psData1);
            }
        }
        canvas.drawLine(XPoint + XLength, YPoint, XPoint + XLength - 6, YPoint - 3, psLine);
        canvas.drawLine(XPoint + XLength, YPoint, XPoint + XLength - 6, YPoint + 3, psLine);
        // The legend titles sit at fixed pixel positions and are drawn in their series' colours.
        canvas.drawText(Title0, 110, 40, psData0);
        canvas.drawText(Title1, 210, 40, psData1);
        canvas.drawText("TIME", XLength + 20, YPoint + 30, psLine);
    }

    // YLabel[1] is the value of one grid step; on failure the raw value is returned
    private int YCoord(int num) {
        try {
            // Integer math, done left to right. Example: with YLabel[1] "100", YScale 48 and
            // YPoint 540, a value of 250 gives 250 × 48 / 100 = 120, so y = 420.
            return (YPoint - num * YScale / Integer.parseInt(YLabel[1]));
        } catch (Exception e) {
            return num;
        }
    }
}
