/*
 * Runs as a Robolectric JUnit method with native graphics on a 360dp by 640dp mdpi screen, where
 * one dp is one pixel. It launches the screen named by the screen system property, default
 * "songs", and waits until no image view still awaits its image. It then prints the visible texts
 * and images in view-tree order, draws the window's decor view into a bitmap and writes it as a
 * PNG under target.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the screen whose launcher label -Dscreen names (songs or wallpapers) as the
 * launcher would, prints what it shows and writes a picture of it to target/&lt;screen&gt;.png.
 * Not a test; surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "songs");
        Host host = new Host();
        Activity activity = host.launch(screen);
        // Drawing earlier could capture image views before their images arrive.
        host.await(() -> loaded(activity.getWindow().getDecorView()));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root, "  ");

        // The bitmap matches the decor view's laid-out size, so the picture covers the whole
        // window.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /** Whether every image view that awaits an image has it. */
    private static boolean loaded(View view) {
        // A tag still set on an ImageView marks it as awaiting its image; the first one found ends
        // the search with false.
        if (view instanceof ImageView && view.getTag() != null) {
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!loaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            CharSequence name = view.getContentDescription();
            // The content description is printed when set; otherwise the drawable's intrinsic size
            // is, as in "[image 48x48]".
            System.out.println(indent + "[" + (name != null ? name : "image "
                    + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The same indent is passed down, so all lines share one indent whatever the
                // depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
