/*
 * Maps the firmware's built-in icon ids to names, to fixed Base64 pixel patterns and to Android
 * bitmaps. encode supplies the packed pattern for an id. toBitmap decodes it, unpacks 2-bit colour
 * codes at 18 pixels per row and paints a bitmap, and the sized overload scales that result.
 * ICON_HEIGHT and ICON_WIDTH share the id numbering but have no pattern, so encode returns null
 * for them and both toBitmap methods pass that null on.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *	Display Icons built in to the firmware.
 */
public class DisplayIcon {

    /**
     * Source-retention lint set only, with no runtime check; it lists the sixteen icon ids plus
     * ICON_HEIGHT and ICON_WIDTH, and NONE is not among them.
     */
    @IntDef({
            DisplayIcon.BATTERY,
            DisplayIcon.CLOCK,
            DisplayIcon.HEART,
            DisplayIcon.HILL,
            DisplayIcon.LAP,
            DisplayIcon.LIGHTNING,
            DisplayIcon.MAP_ARROW,
            DisplayIcon.MOUNTAIN,
            DisplayIcon.MUSIC,
            DisplayIcon.PEDAL,
            DisplayIcon.QUESTION_MARK,
            DisplayIcon.SPEEDO,
            DisplayIcon.THERMOSTAT,
            DisplayIcon.UP_ARROW,
            DisplayIcon.WORKOUT,
            DisplayIcon.EXCLIMATION,
            DisplayIcon.ICON_HEIGHT,
            DisplayIcon.ICON_WIDTH,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayIconEnum {}
    /**
     * Icon ids run contiguously from 0 to 15, and toString and encode switch on these exact
     * values.
     */
    public static final int BATTERY			=  0;
    public static final int CLOCK 			=  1;
    public static final int HEART 			=  2;
    public static final int HILL			=  3;
    public static final int LAP           	=  4;
    public static final int LIGHTNING		=  5;
    public static final int MAP_ARROW		=  6;
    public static final int MOUNTAIN		=  7;
    public static final int MUSIC			=  8;
    public static final int PEDAL           =  9;
    public static final int QUESTION_MARK	= 10;
    public static final int SPEEDO          = 11;
    public static final int THERMOSTAT		= 12;
    public static final int UP_ARROW		= 13;
    public static final int WORKOUT			= 14;
    public static final int EXCLIMATION     = 15;

    /**
     * NONE has a pattern in encode, so toBitmap produces a bitmap for it.
     */
    public static final int NONE        = 16;
    /**
     * toBitmap also uses ICON_WIDTH as the bitmap width, 18 pixels. encode has no
     * pattern for either, so toBitmap returns null for them.
     */
    public static final int ICON_HEIGHT = 17;
    public static final int ICON_WIDTH  = 18;

    /**
     * Holds all nineteen constants in ascending order, so each entry equals its own index.
     */
    public static int[] values = {
            BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING,
            MAP_ARROW, MOUNTAIN, MUSIC, PEDAL, QUESTION_MARK,
            SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLIMATION,
            NONE, ICON_HEIGHT, ICON_WIDTH
    };


	/**
	 *	Get string representation.
	 */
	public static String toString(@DisplayIconEnum int icon) {
		// Any int outside 0 to 18 reaches the default branch and throws AssertionError rather than
		// returning a string.
		switch (icon) { 
			case BATTERY: 			return "BATTERY";
			case CLOCK: 			return "CLOCK";
			case HEART: 			return "HEART";
			case HILL: 				return "HILL";
			case LAP: 				return "LAP";
			case LIGHTNING: 		return "LIGHTNING";
			case MAP_ARROW: 		return "MAP_ARROW";
			case MOUNTAIN: 			return "MOUNTAIN";
			case MUSIC: 			return "MUSIC";
			case PEDAL: 			return "PEDAL";
			case QUESTION_MARK: 	return "QUESTION_MARK";
			case SPEEDO: 			return "SPEEDO";
			case THERMOSTAT: 		return "THERMOSTAT";
			case UP_ARROW: 			return "UP_ARROW";
			case WORKOUT: 			return "WORKOUT";
			case EXCLIMATION: 		return "EXCLIMATION";
			case NONE: 				return "NONE";
			case ICON_HEIGHT: 		return "ICON_HEIGHT";
			case ICON_WIDTH: 		return "ICON_WIDTH";
			default : 				throw new AssertionError("Unexpected enum constant " + icon); 
		}
	}	
	
	/**
	* encode a particular display icon in BASE64, so it will be parsed
	* correctly into the galaxy display protocol
	*/
	@SuppressWarnings("SwitchStatementWithTooFewBranches")
    @Nullable
	public static String encode(@DisplayIconEnum int icon) {
		// Each returned string decodes to the packed 2-bit-per-pixel image that toBitmap unpacks,
		// four pixels to a byte.
		switch (icon) {

		case BATTERY:
			return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";

		case CLOCK:
			return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";

		case HEART:
			return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";

		case HILL:
			return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";

		case LAP:
			return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";

		case LIGHTNING:
			return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";

		case MAP_ARROW:
			return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";

		case MOUNTAIN:
			return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";

		case MUSIC:
			return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";

		case PEDAL:
			return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";

		case QUESTION_MARK:
			return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";

		case SPEEDO:
			return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";

		case THERMOSTAT:
			return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";

		case UP_ARROW:
			return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";

		case WORKOUT:
			return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";

		case EXCLIMATION:
			return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";

		case NONE:
			return "////////////////////////////////////////////////////////////////////////";

		case ICON_HEIGHT:
		case ICON_WIDTH:
		default:
			// The two size constants and any unknown value are passed to Logger.assert_ and yield
			// null, which toBitmap treats as no image.
			Logger.assert_(icon);
			return null;
			
		}
	}
	
	/**
	 *	Get image.
	 */
	@Nullable
	public static Bitmap toBitmap(@DisplayIconEnum int icon) {
        String encoded = encode(icon);
        if (encoded == null)
            return null;
        byte[] icon_data = Base64.decode(encoded, Base64.DEFAULT);
        // Empty data would give zero rows, and Bitmap.createBitmap rejects a zero height, so the
        // method returns null first.
        if (icon_data == null || icon_data.length == 0)
            return null;

        // The width comes from the ICON_WIDTH constant, 18 pixels; the height is the number of
        // whole rows of 2-bit pixels in the decoded data. The buffer is indexed [x][y].
        int w = ICON_WIDTH;
	    // Integer division drops any bits short of a full 36-bit row; e.g. 54 bytes give (54 * 8)
	    // / (18 * 2) = 12 rows.
	    int h = (icon_data.length * 8) / (w * 2);

	    int[][] buffer = new int[w][h];

		// convert to 2-bit per pixel color codes into 2D array[x][y]
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // locate the byte holding this pixel and the bit offset of its 2 bits within that byte
                int bitPos   =  (y * w * 2) + (x * 2);
                int bitMask  =  0x3 << (bitPos & 7);           // the 0x3 (b00000011) is bit-shifted to select the bits we require and also to allow us to do the bit test in the next step
                // Pixels fill each byte from the low bits up. E.g. x = 5, y = 1: bitPos = 36 + 10
                // = 46, byte index 46 >> 3 = 5, shift 46 & 7 = 6, mask 0xC0; masking the
                // sign-extended byte with 0xC0 and shifting right by 6 leaves a code from 0 to 3.
                int buttonId =  (icon_data[bitPos >> 3] & bitMask) >> (bitPos & 7);
                buffer[x][y] = buttonId;
            }
        }

        // A new ARGB_8888 bitmap starts with every pixel fully transparent, which the skip of code
        // 3 below relies on.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        assert b != null;

	    for (int x = 0; x < w; x++) 
	    	for (int y = 0; y < h; y++) {
			    int color_code = buffer[x][y];
				if (color_code == 3) continue; // transparent
				// Codes 0 to 2 are converted by DisplayColor.getAndroidColorCode, and code 3
				// pixels are left untouched.
				b.setPixel(x, y, DisplayColor.getAndroidColorCode(color_code));
			}
	    
	    return b;
	}

    @Nullable
	public static Bitmap toBitmap(@DisplayIconEnum int icon, int pixel_width, int pixel_height) {
	    // Unknown ids and the size constants return null here without any resizing.
	    Bitmap bm = toBitmap(icon);
	    if (bm == null)
	        return null;

	    // The resize helper receives the target height before the width.
	    return DisplayBitmapHelper.resize(bm, pixel_height, pixel_width);

	}
}
