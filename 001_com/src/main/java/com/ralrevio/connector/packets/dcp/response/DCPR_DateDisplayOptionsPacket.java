/*
 * Encodes get and set requests for the display's date and time options and decodes the reply into
 * four enums: date format, 12- or 24-hour time, first day of the week, and watch-face style. Each
 * enum maps its one-byte wire code through a SparseArray built in a static block, and its fromCode
 * returns null for a code it does not know. All four fields are null whenever the response code is
 * not success.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {
	
	private static final Logger log = new Logger("DCPR_DateDisplayOptionsPacket");

	
  /**
   * Constants are listed alphabetically, not by code. The numbers are the wire codes, so changing
   * one changes both what is sent and how replies decode.
   */
  public enum DisplayDateFormat {
    DD_MM_YYYY   (2),
    DD_MM_YYYY_2 (3),
    MM_DD_YYYY   (1),
    YYYY_MM_DD   (0),
    ;
    
    private final byte code;
    
    DisplayDateFormat(int value) {
      this.code = (byte) value;
    }
    
    public byte getCode() {
      return code;
    }
    
    /**
     * Keyed by the byte code widened to int. Since fromCode takes an int, -1 or any unlisted value
     * looks up null.
     */
    private static final SparseArray<DisplayDateFormat> codeLookup = new SparseArray<DisplayDateFormat>();
    static {
      for (DisplayDateFormat value : DisplayDateFormat.values()) {
        codeLookup.put(value.getCode(), value);
      }
    }

    public static DisplayDateFormat fromCode(int code) {
      return codeLookup.get(code);
    }
  }
  
  public enum DisplayTimeFormat {
    TWELVE_HOUR        (0),
    TWENTY_FOUR_HOUR   (1),
    ;
    
    private final byte code;
    
    DisplayTimeFormat(int value) {
      this.code = (byte) value;
    }
    
    public byte getCode() {
      return code;
    }
    
    private static final SparseArray<DisplayTimeFormat> codeLookup = new SparseArray<DisplayTimeFormat>();
    static {
      for (DisplayTimeFormat value : DisplayTimeFormat.values()) {
        codeLookup.put(value.getCode(), value);
      }
    }

    public static DisplayTimeFormat fromCode(int code) {
      return codeLookup.get(code);
    }
  }
  
  /**
   * Codes run from Sunday at 0 to Saturday at 6.
   */
  public enum DisplayDayOfWeek {
    FRIDAY    (0x05),
    MONDAY    (0x01),
    SATURDAY  (0x06),
    SUNDAY    (0x00),
    THURSDAY  (0x04),
    TUESDAY   (0x02),
    WEDNESDAY (0x03),
    ;
    
    private final byte code;
    
    DisplayDayOfWeek(int value) {
      this.code = (byte) value;
    }
    
    public byte getCode() {
      return code;
    }
    
    private static final SparseArray<DisplayDayOfWeek> codeLookup = new SparseArray<DisplayDayOfWeek>();
    static {
      for (DisplayDayOfWeek value : DisplayDayOfWeek.values()) {
        codeLookup.put(value.getCode(), value);
      }
    }

    public static DisplayDayOfWeek fromCode(int code) {
      return codeLookup.get(code);
    }
  }
  
  public enum DisplayWatchFaceStyle {
    ANALOG      (0x01),
    DIGITAL     (0x00),
    TRADITIONAL (0x02),
    ;
    
    private final byte code;
    
    DisplayWatchFaceStyle(int value) {
      this.code = (byte) value;
    }
    
    public byte getCode() {
      return code;
    }
    
    private static final SparseArray<DisplayWatchFaceStyle> codeLookup = new SparseArray<DisplayWatchFaceStyle>();
    static {
      for (DisplayWatchFaceStyle value : DisplayWatchFaceStyle.values()) {
        codeLookup.put(value.getCode(), value);
      }
    }

    public static DisplayWatchFaceStyle fromCode(int code) {
      return codeLookup.get(code);
    }
  }
  

  /**
   * Each of these may be null: after a failed response, a short payload, or a code with no
   * matching constant.
   */
  private final DisplayDateFormat    dateFormat;
  private final DisplayTimeFormat    timeFormat;
  private final DisplayDayOfWeek     startDayOfWeek;
  private final DisplayWatchFaceStyle watchfaceStyle;
  
  
	public DCPR_DateDisplayOptionsPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_DateDisplayOptionsPacket, rspCode);
		
		if (successfull()) {
			int i = 2;
      
			// Starting at -1 means any code not read before an exception falls through to
			// fromCode(-1). That matches no constant and leaves the field null, while codes
			// already read still decode.
			int dateFormatCode = -1;
			int timeFormatCode = -1;
			int dayOfWeekCode  = -1;
			int watchfaceStyleCode = -1;
			
			// The four codes are read in order from index 2. A 4-byte payload, for example, yields
			// date and time formats but throws on the day-of-week read; the exception is logged
			// rather than rethrown, so day and watch-face end up null.
			try {
	      dateFormatCode    = Decode.uint8(pData[i++]);
	      timeFormatCode    = Decode.uint8(pData[i++]);
	      dayOfWeekCode     = Decode.uint8(pData[i++]);
	      watchfaceStyleCode = Decode.uint8(pData[i++]);
			} catch (ArrayIndexOutOfBoundsException e) {
				log.e(e.getMessage());
			}
      
      dateFormat    = DisplayDateFormat.fromCode(dateFormatCode);
      timeFormat    = DisplayTimeFormat.fromCode(timeFormatCode);
      startDayOfWeek = DisplayDayOfWeek.fromCode(dayOfWeekCode);
      watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchfaceStyleCode);
		} else {
	    dateFormat     = null;
	    timeFormat     = null;
	    startDayOfWeek = null;
	    watchfaceStyle = null;
		}
	}
	

	public DisplayDateFormat getDateFormat() {
    return dateFormat;
  }

  public DisplayDayOfWeek getStartDayOfWeek() {
    return startDayOfWeek;
  }

  public DisplayTimeFormat getTimeFormat() {
    return timeFormat;
  }
  
  public DisplayWatchFaceStyle getWatchfaceStyle() {
    return watchfaceStyle;
  }
	

	@Override
	public String toString() {
		return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat +
		                                     ", startDayOfWeek=" + startDayOfWeek +
		                                     ", timeFormat=" + timeFormat +
		                                     ", watchfaceStyle=" + watchfaceStyle +
		                                     ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeGetRequest() {
    byte[] req = new byte[1];
    req[0] = DCP_Packet.DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode();
    return req;
	}
	
	/**
	 * Writes the op code, then the four codes in the same order the reply is decoded. Any null
	 * argument throws NullPointerException.
	 */
	public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
			DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchfaceStyle) {
		byte[] req = new byte[5];
		int i = 0;
    req[i++] = DCP_Packet.DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode();
    req[i++] = dateFormat.getCode();
    req[i++] = timeFormat.getCode();
    req[i++] = startDayOfWeek.getCode();
    req[i++] = watchfaceStyle.getCode();
    
    return req;
	}
	
}
