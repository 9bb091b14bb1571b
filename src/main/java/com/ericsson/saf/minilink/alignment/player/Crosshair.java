package com.ericsson.saf.minilink.alignment.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.Locale;

/**
 * Draws a crosshair on our video player to help users align the camera.
 */

public class Crosshair {

    private static String TAG = "Crosshair";
    /**
     * Draws a cross of four arms, each made of a black and a white line drawn side by side,
     * a circle around it and a degree label next to the circle.
     *
     * @param canvas Used to draw the lines
     * @param crossDegree Fraction of the screen size used as the circle diameter, also shown as label
     */
    public static void drawCrosshair(Canvas canvas,float crossDegree) {

        Log.d(TAG,"Drawing...");
        Log.d(TAG,String.format("Resolution is %dx%d",
                canvas.getWidth(), canvas.getHeight()));

        int canvasX = canvas.getWidth();
        int canvasY = canvas.getHeight();

        // A square canvas counts as landscape.
        boolean isLandscape = (canvasX >= canvasY);
        int centerX = canvasX / 2;
        int centerY = canvasY / 2;
        // After this, canvasX always holds the longer side, so the circle scales the same way in
        // both orientations.
        if (!isLandscape) { // portrait orientation
            canvasX = canvasY;
        }
        // Example: 1920 px long side and crossDegree 0.25 give a diameter of 480, radius 240, gap
        // 36, margin 48 and arms 156 px long.
        int oneDegreeForVertical = Math.round(canvasX * crossDegree);
        final int radius = (int) (oneDegreeForVertical * 0.5f);
        Log.d(TAG,"Radius for 1 degree is " + radius + " pixels.");
        int centerGap = (int) (radius * 0.15f); // empty gap around the center
        int labelMargin = (int) (radius * 0.2f); // space for label.
        // Each arm runs from the gap to labelMargin short of the circle.
        int crosshairLen = radius - centerGap - labelMargin;




        Paint blackPaint = new Paint();
        blackPaint.setStrokeWidth(3);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setTextSize(40);


        Paint whitePaint = new Paint();
        whitePaint.setStrokeWidth(3);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setTextSize(40);

        // Black and white lines are drawn 2 pixels apart,
        // giving the effect of a white line with a black outline.

        // Draw the cross arms
        canvas.drawLine(centerX, centerY - centerGap, centerX, centerY - centerGap - crosshairLen, blackPaint);
        // The upper and lower arms put the black line on opposite sides, and the left and right
        // arms do the same.
        canvas.drawLine(centerX + 2, centerY + centerGap, centerX + 2, centerY + centerGap + crosshairLen, blackPaint);
        canvas.drawLine(centerX - centerGap, centerY, centerX - centerGap - crosshairLen, centerY, blackPaint);
        canvas.drawLine(centerX + centerGap, centerY + 2, centerX + centerGap + crosshairLen, centerY + 2, blackPaint);
        canvas.drawLine(centerX + 2, centerY - centerGap, centerX + 2, centerY - centerGap - crosshairLen, whitePaint);
        canvas.drawLine(centerX, centerY + centerGap, centerX, centerY + centerGap + crosshairLen, whitePaint);
        canvas.drawLine(centerX - centerGap, centerY + 2, centerX - centerGap - crosshairLen, centerY + 2, whitePaint);
        canvas.drawLine(centerX + centerGap, centerY, centerX + centerGap + crosshairLen, centerY, whitePaint);
        // Draws a radius circle (where the degrees are shown)
        canvas.drawCircle(centerX,centerY,radius,blackPaint);
        // The white circle sits 2 px outside the black one, giving the same outlined look as the
        // arms.
        canvas.drawCircle(centerX,centerY,radius+2, whitePaint);

        // Now draw degree label
        whitePaint.setStyle(Paint.Style.FILL);
        // Text must be filled. With STROKE the glyphs would be drawn only as outlines.
        blackPaint.setStyle(Paint.Style.FILL);
        // Locale.US keeps a decimal point in the label. The black copy sits 2 px left of and above
        // the white one as a shadow.
        canvas.drawText(String.format(Locale.US, "%.2f%c", crossDegree, '\u00B0'), centerX + radius + labelMargin - 2, centerY + 11, blackPaint);
        canvas.drawText(String.format(Locale.US, "%.2f%c", crossDegree, '\u00B0'), centerX + radius + labelMargin, centerY + 13, whitePaint);

    }
}
