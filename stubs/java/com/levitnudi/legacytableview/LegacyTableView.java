// Stand-in for LegacyTableView's com.levitnudi.legacytableview.LegacyTableView, written from this
// tree's callers: a table view inflatable from a layout. build() lays out the title row and then the
// content row-major, title.length cells to a row. Callers hand title and content through a static
// store: insert* fills it, read* hands it out (never null) and empties it.
package com.levitnudi.legacytableview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class LegacyTableView extends TableLayout {

    public static final int CUSTOM = 1;
    public static final int CENTER = Gravity.CENTER;

    private static String[] legacyTitle = new String[0];
    private static String[] legacyContent = new String[0];

    private String[] title = new String[0];
    private String[] content = new String[0];
    private int titleTextSize;
    private int contentTextSize;
    private int titleTextAlignment = Gravity.START;
    private int contentTextAlignment = Gravity.START;
    private String headerColorTop = "#FFFFFF";
    private String headerColorBottom = "#FFFFFF";
    private int tablePadding;

    public LegacyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStretchAllColumns(true);
    }

    public static void insertLegacyTitle(String... titles) {
        legacyTitle = titles;
    }

    public static void insertLegacyContent(String... contents) {
        legacyContent = contents;
    }

    public static String[] readLegacyTitle() {
        String[] titles = legacyTitle;
        legacyTitle = new String[0];
        return titles;
    }

    public static String[] readLegacyContent() {
        String[] contents = legacyContent;
        legacyContent = new String[0];
        return contents;
    }

    // Only the CUSTOM theme (the colours and sizes set below) is used.
    public void setTheme(int theme) {
    }

    public void setTitle(String[] title) {
        this.title = title;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    // Sizes are in pixels.
    public void setTitleTextSize(int size) {
        titleTextSize = size;
    }

    public void setContentTextSize(int size) {
        contentTextSize = size;
    }

    public void setTitleTextAlignment(int alignment) {
        titleTextAlignment = alignment;
    }

    public void setContentTextAlignment(int alignment) {
        contentTextAlignment = alignment;
    }

    public void setHeaderBackgroundLinearGradientTOP(String color) {
        headerColorTop = color;
    }

    public void setHeaderBackgroundLinearGradientBOTTOM(String color) {
        headerColorBottom = color;
    }

    public void setTablePadding(int padding) {
        tablePadding = padding;
    }

    public void build() {
        removeAllViews();
        TableRow header = new TableRow(getContext());
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(headerColorTop), Color.parseColor(headerColorBottom)}));
        for (String text : title) {
            header.addView(cell(text, titleTextSize, titleTextAlignment, Color.WHITE));
        }
        addView(header);
        TableRow row = null;
        for (int i = 0; i < content.length; i++) {
            if (i % title.length == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            row.addView(cell(content[i], contentTextSize, contentTextAlignment, Color.BLACK));
        }
    }

    private TextView cell(String text, int size, int alignment, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setGravity(alignment);
        textView.setPadding(tablePadding, tablePadding, tablePadding, tablePadding);
        return textView;
    }
}
