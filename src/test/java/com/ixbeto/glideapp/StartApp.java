/*
 * Builds the launcher activity under Robolectric, runs the main looper until idle so posted work
 * is done, then forces the decor view to a fixed 480x800 layout and draws it into a bitmap saved
 * as a PNG. printTexts walks the same view tree depth-first and prints every shown, non-empty
 * TextView, so the console lists the screen's texts in tree order.
 */
package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (its host here): the launcher activity with GlideApplication,
 * the main looper run; writes target/screen.png and prints the texts on screen.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // setup() only takes the activity to resumed; idling runs what it posted, such as fragment
        // transactions, before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // No real display sizes the window here, so measure and layout are forced to exactly the
        // bitmap's size; without them the draw would cover a zero-sized view.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png. Texts on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown needs the view and every ancestor to be visible, so text inside hidden or gone
        // branches is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
