/*
 * Checks where a VERTICAL RecyclerViewDivider draws against the item offsets it reserves. A real
 * RecyclerView is laid out under Robolectric and the divider's drawRect calls are caught on a
 * recording Canvas. The list must be measured and laid out before onDraw so that it has children
 * to draw beside. The caught rectangle is then compared with the list's bounds and with the second
 * row's top.
 */
package com.ot.common.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewDividerTest {

    /** A VERTICAL divider draws right of each row, so that is where its space must be. */
    @Test
    public void verticalDividerIsDrawnInTheSpaceItReserves() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected strip is 4 wide and ends at the list's right edge, so it starts at 200 - 4
        // = 196, which matches the 4 given here.
        RecyclerViewDivider divider = new RecyclerViewDivider(context, LinearLayoutManager.VERTICAL, 4, Color.GRAY);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(divider);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Each row is 50 px high and as wide as the list, so row 1 starts at 50 unless the
                // divider adds space above or below rows.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Two rows are enough to see whether the divider shifts a later row's top.
                return 2;
            }
        });
        // Measure and layout are done by hand at 200 x 200 because no window attaches the list;
        // without them getChildAt(1) is null and onDraw has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 200);

        Rect strip = new Rect();
        // The Canvas keeps only the last drawRect and ignores other drawing, so strip ends as the
        // rectangle drawn for the last child.
        divider.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, @NonNull Paint paint) {
                strip.set((int) left, (int) top, (int) right, (int) bottom);
            }
        }, list, new RecyclerView.State());
        // The last row's strip lies inside the list, in the space the offsets leave beside it.
        assertEquals(new Rect(196, 0, 200, 200), strip);
        // A top of 50 is exactly row 0's height, so the divider reserved no vertical space between
        // rows.
        assertEquals(50, list.getChildAt(1).getTop());
    }
}
