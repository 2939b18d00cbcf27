package net.brivovia.selftalking;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The colour rules of a new icon: the dominant colour of its picture and the balloon's lighter shade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorUtilsTest {

    /** A 10x10 picture whose pixels take the colours in turn: colours[i] for counts[i] pixels. */
    static int dominant(int[] colors, int[] counts) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        int p = 0;
        for (int i = 0; i < colors.length; i++) {
            for (int n = 0; n < counts[i]; n++, p++) b.setPixel(p % 10, p / 10, colors[i]);
        }
        final int[] result = new int[1];
        ColorUtils u = new ColorUtils();
        u.setCallbacks(c -> result[0] = c);
        u.getDominantColor1(b);
        return result[0];
    }

    @Test
    public void dominantColourTakesEachChannelsMostFrequentValue() {
        assertEquals(Color.GREEN, dominant(new int[]{Color.GREEN, Color.RED}, new int[]{60, 40}));
        // Each channel counts apart: yellow, magenta and cyan give white, which no pixel has.
        assertEquals(Color.WHITE, dominant(new int[]{Color.YELLOW, Color.MAGENTA, Color.CYAN}, new int[]{40, 30, 30}));
        // Nearby shades count together: 0x81 and 0x82 both fall into 0x88 and outnumber 0x20.
        assertEquals(0xff880000, dominant(new int[]{0xff810000, 0xff820000, 0xff200000}, new int[]{30, 30, 40}));
        // Alpha is dropped: half-transparent blue gives opaque blue.
        assertEquals(Color.BLUE, dominant(new int[]{0x800000ff}, new int[]{100}));
    }

    @Test
    public void lighterKeepsHueAndSaturationAtValue095() {
        assertEquals(0xfff20000, ColorUtils.lighter2(Color.RED, 2f));
        assertEquals(0xfff27979, ColorUtils.lighter2(0xff804040, 2f));
        assertEquals(0xfff2f2f2, ColorUtils.lighter2(Color.BLACK, 2f));
    }

    @Test
    public void lighter3GoesHalfWayToWhite() {
        assertEquals(0x80c0a090, ColorUtils.lighter3(0x80804020, 0f));
    }

    @Test
    public void averageColourCountsOnlyTheAcceptedSamples() {
        // 100x100 gives a 50x50 grid; the transparent half is rejected.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 50; x++) b.setPixel(x, y, Color.BLUE);
        final int[] result = new int[1];
        ColorUtils u = new ColorUtils();
        u.setCallbacks(c -> result[0] = c);
        u.getAverageColor(b);
        assertEquals(Color.BLUE, result[0]);
    }
}
