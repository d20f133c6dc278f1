package com.ralrevio.connector.capabilities.deprecated;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

@Deprecated
public interface RflktControl extends Capability {

	/**
	 * Receives button state changes and device settings as they are reported.
	 */
	public static interface Listener {

		public void onButtonStateChanged(DisplayButtonPosition buttonPosition, boolean pressed);

		public void onSleepOnDisconnectReceived(boolean sleepOnDisconnect);

		public void onPageIndexReceived(int pageIndex);

		/**
		 * Unlike the other callbacks, this one carries no value.
		 */
		public void onAutoPageScrollRecieved();

		public void onBacklightPercentReceived(int percent);

		/**
		 * When true, the pixel colors are inverted.
		 */
		public void onColorInvertedReceived(boolean colorInverted);
		
		public void onDateReceived(Calendar date);

		/**
		 * One entry per configuration version reported by the device.
		 */
		public void onConfigVersionsReceived(int configVersions[]);

		/**
		 * The parameters match setDisplayOptions in order and type.
		 */
		public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
											 DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, 
											 DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDay,
											 DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle style);
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public boolean isButtonPressed(DisplayButtonPosition buttonPosition);

	/**
	 * Enable/disable the sleep on disconnect behavior.
	 */
	public boolean setSleepOnDisconnect(boolean sleepOnDisconnect);
	
	public boolean isSleepOnDisconnect();
	
	/**
	 * Sets the display page.
	 */
	public void setPageIndex(int pageIndex);

	public int getPageIndex();

	/**
	 * The request methods below pair by name with the Listener's Received callbacks.
	 */
	public void requestPageIndex();

	/**
	 * Delay is in seconds.
	 */
	public void setAutoPageScrollDelay(int sec);

	public void requestBacklightPercent();

	public int getBacklightPercent();

	/**
	 * Sets the display backlightPercent.
	 * 
	 * @return true if the backlightPercent was changed succesfully
	 */
	public boolean setBacklightPercent(int backlightPercent);

	public void requestIsColorInverted();

	public boolean isColorInverted();

	/**
	 * Inverts the colors of the pixels when true.
	 * 
	 * @return true if the setting was changed succesfully
	 */
	public boolean setColorInverted(boolean colorInverted);
	
    public Calendar getDate();

    /**
     * Sets the device's clock to the provided date.
     */
    public void setDate(Calendar date);

    public int[] getConfigVersions();

    /**
     * The display options are date format, time format, start day of week and watch face style.
     * They share the enum types of DCPR_DateDisplayOptionsPacket.
     */
    public void requestDisplayOptions();
    
    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();
    
    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();
    
    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();
    
    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();
    
    /**
     * Sets the display options to the provided values.
     */
    public void setDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
    							  DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, 
    							  DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDay,
    							  DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle style);

    public void requestConfigVersions();

}
