/*
 * Shows the camera preview in a TextureView and corrects its geometry with a transform matrix. The
 * view registers itself as its own surface listener and forwards surface availability, destruction
 * and size changes to an optional CameraViewListener. Whenever the preview size is set or the
 * surface size changes, updateTransformMatrix rebuilds the matrix from the preview size, the view
 * size and the display rotation. With rotation ignored or at ROTATION_0, applyPreviewMatrix either
 * letterboxes the preview at its own aspect ratio or stretches and crops it to fill the view. No
 * transform is set while the preview size is null.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import renlario.client.application.Utils;
import renlario.client.media.CameraSize;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String logTag = CameraView.class.getSimpleName();
    /**
     * When true, the display rotation is not used and applyPreviewMatrix handles every rotation.
     */
    private boolean ignoreRotation = false;
    private CameraSize previewSize;
    private CameraViewListener listener;
    /**
     * Left margin in pixels for the letterboxed preview; updateTransformMatrix computes it before
     * applyPreviewMatrix reads it.
     */
    private int previewOffsetX = 0;

    public CameraView(Context context) {
        super(context, null);
        registerSurfaceListener();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        final int width = View.MeasureSpec.getSize(widthSpec);
        final int height = View.MeasureSpec.getSize(heightSpec);
        Log.v(logTag, "onMeasure() " + widthSpec + ", " + heightSpec +" width=" + width+" height=" + height
                + " ignoreRotation=" + ignoreRotation);
        // The view takes exactly the sizes its parent offers and does not match the preview aspect
        // ratio.
        setMeasuredDimension(width, height);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.v(logTag, "onSurfaceTextureAvailable() " + surface + " width=" + width + " height=" + height);
        if (listener != null) {
            listener.onSurfaceAvailable(this);
        }
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(logTag, "onSurfaceTextureDestroyed() " + surface);
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.v(logTag, "onSurfaceTextureSizeChanged() " + surface + " width=" + width + " height=" + height+ " getWidth()=" + getWidth()+" getHeight()=" + getHeight());
        updateTransformMatrix();
        if (listener != null) {
            listener.onSurfaceSizeChanged(this, width, height);
        }
    }

    private void updateTransformMatrix() {
        if (previewSize != null) {
            Log.v(logTag, "setTransformMatrix() - previewSize != null(" + previewSize + "), adjusting aspect ratio (ignoreRotation="+ignoreRotation+")");

            final WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            final int rotation = windowManager.getDefaultDisplay().getRotation();
            int cameraPreviewWidth = previewSize.getWidth();
            int cameraPreviewHeight = previewSize.getHeight();
            Matrix matrix = new Matrix();
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            // horizontal offset that centers the preview scaled to the view height
            previewOffsetX = (int) Math.ceil((double)viewHeight * cameraPreviewWidth / cameraPreviewHeight);
            // A 1920x1080 view and a 640x480 preview give a scaled width of ceil(1080*640/480) =
            // 1440, so the offset is (1920-1440)/2 = 240; a scaled width that reaches the view
            // width gives 0.
            if (previewOffsetX < viewWidth) {
                previewOffsetX = (viewWidth - previewOffsetX) / 2;
            }
            else
                previewOffsetX = 0;

            float aspectX = viewWidth;
            float aspectY = viewHeight;
            RectF viewRect = new RectF(0, 0, aspectX, aspectY);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            // Width and height are swapped so that the rect matches the preview turned a quarter
            // turn.
            aspectX = cameraPreviewHeight;
            aspectY = cameraPreviewWidth;
            RectF previewRect = new RectF(0, 0, aspectX, aspectY);
            float centerXCamera = previewRect.centerX();
            float centerYCamera = previewRect.centerY();

            final boolean mirror = false;
            Log.v(logTag, String.format("adjustAspectRatio viewWidth = %d, viewHeight = %d, previewWidth = %d, previewHeight = %d, rotation = %d, offsetX = %d, scaledWidth = %d, mirror = %b)",
                    viewWidth, viewHeight, cameraPreviewWidth, cameraPreviewHeight, rotation, previewOffsetX, (int)Math.ceil((double)viewHeight * cameraPreviewWidth / cameraPreviewHeight),mirror));

            if (ignoreRotation) {
                applyPreviewMatrix(matrix, viewWidth, viewHeight);
            }
            else {
                // The swapped preview rect is centered on the view, the view is mapped onto it,
                // the result is shrunk by the smaller size ratio and then turned: ROTATION_90 (1)
                // gives 90*(1-2) = -90 degrees and ROTATION_270 (3) gives +90.
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                    previewRect.offset(centerX - centerXCamera, centerY - centerYCamera);
                    matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
                    float scale = Math.min((float) viewHeight / cameraPreviewHeight, (float) viewWidth / cameraPreviewWidth);
                    matrix.postScale(scale, scale, centerX, centerY);
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                } else if (Surface.ROTATION_180 == rotation) {
                    // Only turned, with no aspect correction.
                    matrix.postRotate(180, centerX, centerY);
                } else if (Surface.ROTATION_0 == rotation) {
                    applyPreviewMatrix(matrix, viewWidth, viewHeight);
                } else {
                    // The identity matrix is still set below.
                    Log.e(logTag, "Got unsupported rotation! " + rotation);
                }
            }
            setTransform(matrix);
        }
        else {
            Log.d(logTag, "setTransformMatrix() - previewSize == null, can't adjust aspect ratio");
        }
    }

    public void setPreviewSize(CameraSize cameraSize) {
        Log.v(logTag, "setPreviewSize() " + cameraSize);
        previewSize = cameraSize;
        // The matrix is rebuilt from the current view size, and requestLayout then asks for a new
        // measure pass.
        updateTransformMatrix();
        requestLayout();
    }

    public void setListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public void setIgnoreRotation(boolean ignoreRotation) {
        this.ignoreRotation = ignoreRotation;
    }

    private void registerSurfaceListener() {
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Receives the surface events that the view forwards; each callback gets the view itself.
     */
    public interface CameraViewListener {
        void onSurfaceAvailable(CameraView cameraView);

        void onSurfaceDestroyed(CameraView cameraView);

        void onSurfaceSizeChanged(CameraView cameraView, int width, int height);
    }

    private void applyPreviewMatrix(Matrix matrix, int viewWidth, int viewHeight) {
        // This setting chooses between letterboxing and fill-and-crop.
        final boolean stretchVideo = Utils.shouldStretchVideo(getContext().getApplicationContext());
        if (!stretchVideo) {
            float scaleX = 1;
            float scaleY = 1;
            // The preview is scaled to the view height at its own aspect ratio; with the numbers
            // above, 1440/1920 gives scaleX 0.75, and the shift of 240 centers the 1440-pixel
            // image.
            int scaledWidth = (int) Math.ceil((double) viewHeight * previewSize.getWidth() / previewSize.getHeight());
            scaleX = (float) scaledWidth/ viewWidth;
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(previewOffsetX, 0);
        }
        else {
            float scaleX = 1f;
            float scaleY = 1f;
            float widthRatio = 0f;
            float overflowX = 0f;
            float heightRatio = 0f;
            float overflowY = 0f;
            float previewWidth = previewSize.getWidth();
            float previewHeight = previewSize.getHeight();

            // With 1920x1080 and 640x480, widthRatio = 3 and heightRatio = 2.25, so scaleY = 3 /
            // 2.25, about 1.333, and overflowY = 360.
            widthRatio = (viewWidth / previewWidth);
            heightRatio = (viewHeight / previewHeight);

            // scale up the shorter side to fill the view and crop the overflow evenly on both sides
            if (heightRatio > widthRatio) {
                // A 1080x1920 view and a 640x480 preview give widthRatio 1.6875 and heightRatio 4,
                // so scaleX is about 2.37 and overflowX = 2560 - 1080 = 1480, which shifts the
                // image left by 740.
                scaleX = heightRatio/widthRatio;
                scaleY = 1f;
                overflowX = ((viewWidth * scaleX) - viewWidth);
                overflowY = 0;
            } else {
                overflowX = 0;
                scaleX = 1f;
                scaleY = widthRatio/heightRatio;
                overflowY = (viewHeight * scaleY) - viewHeight;
            }

            matrix.setScale(scaleX, scaleY);
            // Half the overflow is cut from each side, rounded half up, e.g. overflowY = 360 moves
            // the image up by 180.
            matrix.postTranslate(-(int)((.5f * overflowX) + .5f), -(int)((.5f * overflowY) + .5f));
        }
    }

}
