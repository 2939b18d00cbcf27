package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the colour picker view of com.flask.colorpicker (see
 * builder.ColorPickerDialogBuilder). Instead of a colour wheel it shows a bar in the chosen colour
 * over a grid of density × density swatches: hues across (the last column greys), paler to
 * deeper downwards. Tapping a swatch chooses its colour.
 */
public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { FLOWER }

    private final View preview;
    private int selectedColor;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context, int density, int initialColor) {
        super(context);
        setOrientation(VERTICAL);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        for (int row = 0; row < density; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < density; col++) {
                final int color = swatch(row, col, density);
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(v -> select(color));
                line.addView(swatch, new LayoutParams(0, size, 1));
            }
            addView(line);
        }
        selectedColor = initialColor;
        preview.setBackgroundColor(initialColor);
    }

    private static int swatch(int row, int col, int density) {
        int steps = Math.max(1, density - 1);
        if (col == density - 1) return Color.HSVToColor(new float[]{0, 0, 1 - row / (float) steps});
        return Color.HSVToColor(new float[]{col * 360f / steps, (row + 1f) / density, 1 - row * 0.5f / density});
    }

    private void select(int color) {
        selectedColor = color;
        preview.setBackgroundColor(color);
        if (listener != null) listener.onColorSelected(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }
}
