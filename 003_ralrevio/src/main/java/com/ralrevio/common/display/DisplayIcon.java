/*
 * Maps icon ids to names and to fixed base64 pixel data, and turns that data into Android Bitmaps.
 * toBitmap gets the text from encode and decodes it. It unpacks two-bit pixels, 18 per row, into a
 * column-first buffer, then paints each value other than 0x03 with a colour from DisplayColor. The
 * sized overload scales that result. ICON_HEIGHT and ICON_WIDTH are part of the same id sequence
 * but have no pixel data, so encode and toBitmap return null for them.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayIcon {

    /**
     * Ids run from 0x00 to 0x12 with no gaps; the last two, ICON_HEIGHT and ICON_WIDTH, share the
     * sequence with the pictures but encode has no data for them.
     */
    public static final int
            BATTERY = 0x00,
            CLOCK = 0x01,
            HEART = 0x02,
            HILL = 0x03,
            LAP = 0x04,
            LIGHTNING = 0x05,
            MAP_ARROW = 0x06,
            MOUNTAIN = 0x07,
            MUSIC = 0x08,
            PEDAL = 0x09,
            QUESTION_MARK = 0x0A,
            SPEEDO = 0x0B,
            THERMOSTAT = 0x0C,
            UP_ARROW = 0x0D,
            WORKOUT = 0x0E,
            EXCLIMATION = 0x0F,
            NONE = 0x10,
            ICON_HEIGHT = 0x11,
            ICON_WIDTH = 0x12;

    /**
     * Source-only lint annotation that limits int parameters to the nineteen constants above; it
     * has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            BATTERY,
            CLOCK,
            HEART,
            HILL,
            LAP,
            LIGHTNING,
            MAP_ARROW,
            MOUNTAIN,
            MUSIC,
            PEDAL,
            QUESTION_MARK,
            SPEEDO,
            THERMOSTAT,
            UP_ARROW,
            WORKOUT,
            EXCLIMATION,
            NONE,
            ICON_HEIGHT,
            ICON_WIDTH
    })
    public @interface DisplayIconEnum {
    }

    /**
     * Every id in ascending order, including the two that have no bitmap, so callers iterating
     * this array must expect null from encode and toBitmap.
     */
    public static int[] values = {
            BATTERY,
            CLOCK,
            HEART,
            HILL,
            LAP,
            LIGHTNING,
            MAP_ARROW,
            MOUNTAIN,
            MUSIC,
            PEDAL,
            QUESTION_MARK,
            SPEEDO,
            THERMOSTAT,
            UP_ARROW,
            WORKOUT,
            EXCLIMATION,
            NONE,
            ICON_HEIGHT,
            ICON_WIDTH
    };

    /**
     * Returns the constant's own name; any other int throws AssertionError instead of returning a
     * placeholder.
     */
    public static String toString(@DisplayIcon.DisplayIconEnum int icon) {
        switch (icon) {
            case DisplayIcon.BATTERY:
                return "BATTERY";
            case DisplayIcon.CLOCK:
                return "CLOCK";
            case DisplayIcon.HEART:
                return "HEART";
            case DisplayIcon.HILL:
                return "HILL";
            case DisplayIcon.LAP:
                return "LAP";
            case DisplayIcon.LIGHTNING:
                return "LIGHTNING";
            case DisplayIcon.MAP_ARROW:
                return "MAP_ARROW";
            case DisplayIcon.MOUNTAIN:
                return "MOUNTAIN";
            case DisplayIcon.MUSIC:
                return "MUSIC";
            case DisplayIcon.PEDAL:
                return "PEDAL";
            case DisplayIcon.QUESTION_MARK:
                return "QUESTION_MARK";
            case DisplayIcon.SPEEDO:
                return "SPEEDO";
            case DisplayIcon.THERMOSTAT:
                return "THERMOSTAT";
            case DisplayIcon.UP_ARROW:
                return "UP_ARROW";
            case DisplayIcon.WORKOUT:
                return "WORKOUT";
            case DisplayIcon.EXCLIMATION:
                return "EXCLIMATION";
            case DisplayIcon.NONE:
                return "NONE";
            case DisplayIcon.ICON_HEIGHT:
                return "ICON_HEIGHT";
            case DisplayIcon.ICON_WIDTH:
                return "ICON_WIDTH";
            default:
                throw new AssertionError("Unexpected enum constant " + icon);
        }
    }

    /**
     * Returns the packed pixel data as base64 text, two bits per pixel, for toBitmap to decode.
     * ICON_HEIGHT, ICON_WIDTH and unknown ids are passed to Logger.assert_ and yield null, which
     * callers must handle.
     */
    @Nullable
    public static String encode(@DisplayIcon.DisplayIconEnum int icon) {
        switch (icon) {
            case DisplayIcon.BATTERY:
                return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";
            case DisplayIcon.CLOCK:
                return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
            case DisplayIcon.HEART:
                return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
            case DisplayIcon.HILL:
                return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
            case DisplayIcon.LAP:
                return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
            case DisplayIcon.LIGHTNING:
                return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
            case DisplayIcon.MAP_ARROW:
                return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
            case DisplayIcon.MOUNTAIN:
                return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
            case DisplayIcon.MUSIC:
                return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
            case DisplayIcon.PEDAL:
                return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
            case DisplayIcon.QUESTION_MARK:
                return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
            case DisplayIcon.SPEEDO:
                return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
            case DisplayIcon.THERMOSTAT:
                return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
            case DisplayIcon.UP_ARROW:
                return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
            case DisplayIcon.WORKOUT:
                return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
            case DisplayIcon.EXCLIMATION:
                return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";
            case DisplayIcon.NONE:
                return "////////////////////////////////////////////////////////////////////////";
            case DisplayIcon.ICON_HEIGHT:
            case DisplayIcon.ICON_WIDTH:
                Logger.assert_(icon);
                return null;
            default:
                Logger.assert_(icon);
                return null;
        }
    }

    /**
     * Builds an unscaled Bitmap. A null from encode or empty decoded data gives null; otherwise
     * each pixel's two-bit value is read from the packed data and painted unless it is 0x03.
     */
    @Nullable
    public static Bitmap toBitmap(@DisplayIcon.DisplayIconEnum int icon) {
        String encoded = encode(icon);
        if (encoded == null) {
            return null;
        }
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        if (data == null || data.length == 0) {
            return null;
        }

        // 18 columns, with as many full rows as the data holds (four pixels per byte)

        int w = 18;
        // Integer division drops any trailing partial row; for example, 45 bytes hold 180 pixels,
        // giving h = 10.
        int h = (data.length * 4) / w;
        // Indexed [x][y], column first, to match the painting loop below.
        int[][] buffer = new int[w][h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {

                // Bit offset of the pixel in the packed stream, two bits per pixel with rows laid
                // end to end; for x=5, y=1 it is 36 + 10 = 46.
                int shiftAmount = (y * w * 2) + (x * 2);

                // The low three bits give the position inside the byte and are always even, so the
                // two-bit mask never crosses a byte; for offset 46 the mask is 0x03 << 6 = 0xC0.
                int c = 0x03 << (shiftAmount & 0x07);

                // shiftAmount >> 3 is the byte index, 5 for offset 46; the byte is sign-extended
                // to int, but the mask keeps only the two selected bits.
                c &= data[shiftAmount >> 3];

                // Moves the pair down so that c is in the range 0 to 3.
                c >>= (shiftAmount & 0x07);

                buffer[x][y] = c;
            }
        }

        // Pixels skipped below keep whatever contents createBitmap gives them.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        assert (bitmap != null);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int c = buffer[x][y];
                if (c != 0x03) {
                    // 0x03 is transparent
                    int androidColor = DisplayColor.getAndroidColorCode(c);
                    bitmap.setPixel(x, y, androidColor);
                }
            }
        }

        return bitmap;
    }

    /**
     * Renders at native size and hands the result to DisplayBitmapHelper.resize; a null base
     * bitmap returns null before any scaling.
     */
    @Nullable
    public static Bitmap toBitmap(@DisplayIcon.DisplayIconEnum int icon, int width, int height) {
        Bitmap bm = toBitmap(icon);
        if (bm == null) return null;
        return DisplayBitmapHelper.resize(bm, height, width);
    }
}
