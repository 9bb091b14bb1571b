/*
 * Stand-in for the device's GPU-backed TextureView, a Robolectric shadow: once the view is laid
 * out it gets a SurfaceTexture (onSurfaceTextureAvailable with the view's size, then isAvailable()
 * is true), and getBitmap() returns a blank frame of the view's size, as the decoder stand-in
 * draws nothing.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class ShadowTextureView extends ShadowView {

    @RealObject
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
        if (surfaceTexture == null && width > 0 && height > 0) {
            surfaceTexture = new SurfaceTexture(false);
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surfaceTexture, width, height);
            }
        } else if (surfaceTexture != null && listener != null) {
            listener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Implementation
    protected boolean isAvailable() {
        return surfaceTexture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Implementation
    protected Bitmap getBitmap() {
        return Bitmap.createBitmap(textureView.getWidth(), textureView.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
