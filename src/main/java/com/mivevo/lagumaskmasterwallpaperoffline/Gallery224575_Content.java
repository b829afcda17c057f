/*
 * Shows one gallery photo full screen. It reads the position from the launching intent, looks that
 * position up in the photo-files array, and decodes the asset into the photo view.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of the gallery, the one at the intent's "index_position". */
public class Gallery224575_Content extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_content);

        String[] photoFiles = getResources().getStringArray(R.array.Gallery224575_photo_files);
        // A missing extra means position 0, the first photo. A position outside the array leaves
        // the view empty.
        int position = getIntent().getIntExtra("index_position", 0);
        if (position >= 0 && position < photoFiles.length) {
            try {
                InputStream in = getAssets().open("Gallery224575/gallery_1061337_898768_224575/" + photoFiles[position]);
                try {
                    ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A failed read is only logged, and the view stays blank.
                e.printStackTrace();
            }
        }
    }
}
