package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the same space, given in dp, around each cell of a grid. */
final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    SpacingDecoration(Context context, float spacingDp) {
        // Converts dp to pixels. For example, 4 dp at density 2.0 gives 8 px.
        spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every side gets the spacing, so two neighbouring cells are 2 × spacing apart, and the
        // outer edges get one spacing.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
