package com.mivevo.lagumaskmasterwallpaperoffline;

/** Receives a tap on a photo of the grid. */
public interface PhotoClickListener {
    void onItemSelected(int position);
}
