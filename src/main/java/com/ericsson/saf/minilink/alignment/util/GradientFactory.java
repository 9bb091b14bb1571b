/*
 * Builds horizontal colour gradients from five colour resources. It can return either a
 * LinearGradient for given endpoints or a ShaderFactory that ShapeDrawable calls whenever its size
 * changes. Both paths share one lazily filled colour array, so the Resources object that first
 * reaches getFullGradientColors fixes the colours for the rest of the process.
 */
package com.ericsson.saf.minilink.alignment.util;

import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import com.ericsson.saf.minilink.alignment.R;

public class GradientFactory {
    
    public enum GradientMode {
        LEFT_TO_RIGHT
    }
    
    /**
     * Filled on the first request and reused afterwards; volatile makes the filled array visible
     * to other threads.
     */
    private volatile static int[] FULL_GRADIENT_COLORS;
    
    // null spreads the colors evenly along the gradient
    public final static float[] FULL_GRADIENT_POSITIONS = null;
    
    /**
     * Once the array is cached, later calls return it and ignore their resources argument.
     */
    public static int[] getFullGradientColors(Resources resources) {
        if (FULL_GRADIENT_COLORS == null) {
            FULL_GRADIENT_COLORS = new int[]{
                    resources.getColor(R.color.full_gradient_000),
                    resources.getColor(R.color.full_gradient_025),
                    resources.getColor(R.color.full_gradient_050),
                    resources.getColor(R.color.full_gradient_075),
                    resources.getColor(R.color.full_gradient_100)
            };
        }
        return FULL_GRADIENT_COLORS;
    }
    
    public static LinearGradient createFullGradient(Resources resources, float x0, float y0, float x1, float y1, Shader.TileMode tileMode) {
        
        // With five colours and null positions, the stops fall at 0, 0.25, 0.5, 0.75 and 1 along
        // the line from (x0,y0) to (x1,y1).
        return new LinearGradient(x0, y0, x1, y1, getFullGradientColors(resources), FULL_GRADIENT_POSITIONS, tileMode);
    }
    
    public static ShapeDrawable.ShaderFactory createFullGradientFactory(Resources resource, GradientMode gradientMode) {
        return new FullGradientFactory(resource, gradientMode);
    }
    
    private static class FullGradientFactory extends ShapeDrawable.ShaderFactory {

        final Resources resources;
        final GradientMode mode;
        
        public FullGradientFactory(Resources resources, GradientMode mode) {
            this.resources = resources;
            this.mode = mode;
        }
        
        /**
         * Runs whenever the drawable's bounds change. For LEFT_TO_RIGHT with width 200, the stops
         * land at x = 0, 50, 100, 150 and 200, and CLAMP extends the end colours beyond the line.
         */
        @Override
        public Shader resize(int width, int height) {
            
            float x0 = 0;
            float y0 = 0;
            float x1 = 0;
            float y1 = 0;
            
            switch (mode) {
            case LEFT_TO_RIGHT: {
                y0 = 0; y1 = 0;
                x0 = 0; x1 = width;
                break;
            }
            }
            
            return createFullGradient(resources, x0, y0, x1, y1, Shader.TileMode.CLAMP);
            
        }
        
    }
}
