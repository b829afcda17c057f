/*
 * Launches the "Wallpapers" launcher activity through Host and checks that its grid shows each
 * thumbnail decoded from the app's own assets. It also checks that tapping a cell opens the
 * matching photo, and it measures AspectRatioImageView built from attribute sets. Bitmaps are
 * compared with sameAs, so the checks are pixel by pixel. measured builds each view in a new
 * activity, with a 200 by 100 bitmap, inside a 400 px FrameLayout whose id is scrollview.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import java.io.InputStream;

/** The wallpaper grid, the photo view and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The asset folder holding thumb_N.jpg and photo_N.jpg.
     */
    static final String FOLDER = "Gallery224575/gallery_1061337_898768_224575/";

    private final Host host = new Host();

    /**
     * Reads the same asset files the app reads; try-with-resources closes the stream.
     */
    static Bitmap asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static View cell(Activity screen, int index) {
        // The index counts the grid's attached children, which match positions here because all
        // three cells are shown.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static Bitmap shown(View view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
        // Null until an image has been set, which the tests wait for.
        return drawable != null ? drawable.getBitmap() : null;
    }

    @Test
    public void theGridShowsEachThumbnail() throws Exception {
        Activity screen = host.launch("Wallpapers");
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < 3; i++) {
            View thumbnail = cell(screen, i).findViewById(R.id.thumbnail);
            // Thumbnails load asynchronously, so each one is awaited before it is compared.
            host.await(() -> shown(thumbnail) != null);
            // Cell i shows thumb_(i+1), so cell 0 shows thumb_1.jpg.
            assertTrue(shown(thumbnail).sameAs(asset("thumb_" + (i + 1) + ".jpg")));
        }
    }

    @Test
    public void aTapOpensThatPhoto() throws Exception {
        Activity screen = host.launch("Wallpapers");
        cell(screen, 1).performClick();
        // Robolectric only records the started intent, so the test builds the photo activity from
        // it. Cell 1 leads to photo_2.jpg.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Gallery224575_Content.class.getName(), opened.getComponent().getClassName());
        Activity photo = Robolectric.buildActivity(Gallery224575_Content.class, opened).setup().get();
        assertTrue(shown(photo.findViewById(R.id.photo)).sameAs(asset("photo_2.jpg")));
    }

    /** Measures the view in a 400 px frame with the id scrollview, shown in an activity's window. */
    private static View measured(String adjust, String reference, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reference case also sets widthRatio to 0.5.
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (reference != null) {
            attributes.addAttribute(R.attr.referenceView, reference).addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        // A 200 by 100 bitmap gives the 2:1 ratio that the expected sizes follow.
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.scrollview);
        activity.setContentView(parent, new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        // Measured directly, with no layout pass.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsAttributes() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int upTo1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        View view = measured("heightFromWidth", null, exactly300, upTo1000);
        // An exact width of 300 at 2:1 gives a height of 150.
        assertEquals(150, view.getMeasuredHeight());
        view = measured("widthFromHeight", null, upTo1000, View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        // An exact height of 150 gives a width of 300.
        assertEquals(300, view.getMeasuredWidth());
        view = measured("heightFromWidth|widthFromHeight", null, exactly300, exactly300);
        // With both flags and both sides exact at 300, the view measures 300 by 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // half the 400 px reference view's width limits the width the height comes from
        view = measured("heightFromWidth", "@id/scrollview", exactly300, upTo1000);
        assertEquals(100, view.getMeasuredHeight());
        // a reference view that no ancestor is limits nothing
        view = measured("heightFromWidth", "@id/recycler", exactly300, upTo1000);
        assertEquals(150, view.getMeasuredHeight());
    }
}
