package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongsScreenTest {

    @Test
    public void opensFromLauncherWithARowPerTrack() throws Exception {
        Host host = new Host();
        Activity screen = host.launch("Songs");
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Second Song", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
