/*
 * RecyclerView decoration that draws the line_divider drawable on top of the list after the
 * children are drawn. It draws one line under every attached child and an extra line above the
 * first attached child, each spanning the width inside the parent's padding.
 */
package com.talvilor.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {


    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Child 0 is the first attached view, not always adapter position 0, so a scrolled
            // list also gets a top line.
            if(i == 0) {
                int top = child.getTop() - params.topMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            // Example: bottom 200, bottomMargin 4, intrinsic height 2 give bounds 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
