package net.lanmenex.common.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.Random;

public class ColorUtils {

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness to 80%, so a V of 0.5 becomes 0.4. HSVToColor(float[]) returns an
        // opaque color, so any input alpha is lost.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Uses the perceived brightness of the color.
     */
    public static boolean isColorDark(int pColor) {
        // This value is darkness. Black gives 1 and white gives 0. Grey 128 gives about 0.498,
        // which counts as not dark.
        double perceivedBrightness = 1 - (0.299 * Color.red(pColor) + 0.587 * Color.green(pColor) + 0.114 * Color.blue(pColor)) / 255;
        return perceivedBrightness < 0.5 ? false : true;
    }

    public static int randomColor() {
		Random rnd = new Random();
		// nextInt(256) yields 0 to 255 for each channel, and alpha is always 255.
		return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    /**
     * Converts the color attribute defined by what to hex and
     * returns it as a String.
     */
    public static String resolveColorAttrToHexString(int what, Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(what, value, true);
        // No leading '#' and no zero padding, so 0x00112233 becomes "112233".
        return Integer.toHexString(value.data);
    }
}
