/*
 * Draws either a picture scaled into its bounds or a filled circle with a centred capital letter;
 * a later setBitmap switches it to the picture and asks for a redraw. One Paint serves both
 * drawing paths as well as setAlpha and setColorFilter.
 */
package com.ixbeto.glideapp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * A user's or thread's avatar: its picture, or a coloured circle (blue unless a contact's key
 * gives another) with the name's first letter while there is none.
 */
public class BasicAvatarDrawable extends Drawable {
    private final String name;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The default fill, used unless the three-argument constructor derives a colour from a key.
     */
    private int color = 0xFF003CFF;

    public interface onLoadingCompleteListener {
        void onLoadingComplete(BasicAvatarDrawable avatar);
    }

    public BasicAvatarDrawable(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    /**
     * A contact's avatar, shown in the view: its colour comes from the contact's avatar key.
     */
    public BasicAvatarDrawable(String name, ImageView view, String avatarKey) {
        this(name, null);
        if (avatarKey != null) {
            // The hue comes from the key's hash, 0 to 359, at a fixed saturation of 0.8 and value
            // of 0.7; a hash of -725 gives 725 % 360 = hue 5. The same key always gives the same
            // colour.
            color = Color.HSVToColor(new float[]{Math.abs(avatarKey.hashCode()) % 360, 0.8f, 0.7f});
        }
        // Asks the view that shows this drawable to redraw.
        view.invalidate();
    }

    /**
     * The picture; null when there is none.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Asks the host to redraw, so the picture replaces the circle.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap != null) {
            // With a null source rect, the whole bitmap is stretched to the bounds without keeping
            // its aspect ratio.
            canvas.drawBitmap(bitmap, null, bounds, paint);
            return;
        }
        // The colour is set on every draw because the letter step below leaves the paint white.
        paint.setColor(color);
        // The radius is half the shorter side: bounds of 100 by 80 give a circle of radius 40.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
        if (!TextUtils.isEmpty(name)) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The letter's size is half the bounds' height.
            paint.setTextSize(bounds.height() / 2f);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down to centre the glyph: an ascent of -40 and a descent of 10 put it 15 below the
            // centre.
            canvas.drawText(name.substring(0, 1).toUpperCase(), bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since the circle leaves the corners of the bounds empty.
        return PixelFormat.TRANSLUCENT;
    }
}
