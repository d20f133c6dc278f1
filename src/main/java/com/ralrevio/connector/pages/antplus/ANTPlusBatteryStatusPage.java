package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ANTPlusBatteryStatusPage extends ANTPlusDataPage {
    
    /**
     * A value of 0xFF in byte 2 indicates that the battery identifier is not present.
     */
    public static final int NO_BATTERY_IDENTIFIER = 0xFF;
    
    /**
     * The 1/256th fractional element is contained in byte [6] of the data page. This value may be appended to the
     * coarse voltage field to represent a fractional battery voltage. The maximum value for byte [6] is 0xFF and
     * represents 255/256th of a Volt and will increment to the next whole Volt Count every increase of 1/256 Volts (or
     * 3.90625 mVolts) above 255/256 of a Volt. (Calculation is Battery Voltage = Coarse Voltage + Fractional
     * Voltage)
     */
    public static final double FRACTIONAL_VOLTAGE_DIVISOR = 256;

	/**
	 * The raw 24-bit cumulative operating time in bytes 3-5 of the data page, in units of the resolution
	 * determined by bit 7 of the status byte [7].
	 */
	private final int cumulativeOperatingTime;
	
	/**
	 * The value is the step size in seconds of one count of the raw cumulative operating time.
	 */
	public enum CumulativeOperatingTimeResolution {
		
    	/**
     	 * 0 - resolution of 16 seconds. 
     	 */    	
		SIXTEEN_SECONDS(0x10),
		
    	/**
         * 1 - resolution of 2 (i.e. (4, 6, 8, ...) seconds;
         */
    	TWO_SECONDS(0x02);
    	
    	private final int resolutionSeconds;
    	
    	private CumulativeOperatingTimeResolution(int resSeconds) {
    		resolutionSeconds = resSeconds;
    	}
    	
    	/**
    	 * True means bit 7 of byte 7 is set.
    	 */
    	public static CumulativeOperatingTimeResolution fromRaw(boolean twoSecondResolution) {
    		if (twoSecondResolution) {
    			return TWO_SECONDS;	
    		}
    		else {
    			return SIXTEEN_SECONDS;
    		}
    	}
    	
    	public int getResolutionSeconds() {
    		return resolutionSeconds;
    	}
    	
	}
	
	private final CumulativeOperatingTimeResolution cumulativeOperatingTimeResolution;
	
	/**
     * Related to the battery the device is using.
     * 
     *   Bits 0-3    : The number of batteries.
     *   Bits 4-7    : The battery identifier.
     */
	private final boolean batteryIdentifierPresent;    
	private final int identifier;
	private final int numberOfBatteries; 

	private final int fractionalBatteryVoltage;
	
	/**
	 * A 4-bit value representing the coarse voltage of the battery:
	 * <ul>
	 * 	<li>0x0F - Coarse Battery Voltage ID is Invalid.</li>
	 *	<li> 0x00-0x0E - Coarse Battery Voltage valid, in Volts.</li>
	 * </ul>

	 */
	private final int coarseBatteryVoltage;
	
	private final BatteryStatus batteryStatus;

	public ANTPlusBatteryStatusPage(byte[] antDataMessagePayload) {
		super(antDataMessagePayload);	
		
		// Byte 2 holds the battery count in the low nibble and the identifier in the high nibble.
		// 0xFF means neither is present, and both are then -1.
		int bits = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 2, 1);
		if (bits != NO_BATTERY_IDENTIFIER) {
			batteryIdentifierPresent = true;
			// For example, 0x21 gives 1 battery with identifier 2.
			numberOfBatteries = MessageUtils.numberFromBits(bits, 0xF, 0);
			identifier = MessageUtils.numberFromBits(bits, 0xF0, 4);
		}
		else {
			batteryIdentifierPresent = false;
			numberOfBatteries = -1;
			identifier = -1;
		}
		
		// Three bytes give 0 to 16777215. Even at 16 s resolution that is at most 268435440
		// seconds, which fits in an int.
		cumulativeOperatingTime = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 3, 3);
		
		fractionalBatteryVoltage = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 6, 1);
        
		// Byte 7 holds the coarse voltage in bits 0-3, the status in bits 4-6 and the resolution
		// flag in bit 7. For example, 0xB3 gives coarse 3 V, status 3 and 2 s resolution.
		bits = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 7, 1);
		coarseBatteryVoltage = MessageUtils.numberFromBits(bits, 0xF, 0);
		batteryStatus = BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(bits, 0x70, 4));
		cumulativeOperatingTimeResolution = CumulativeOperatingTimeResolution.fromRaw(MessageUtils.booleanFromNumber(MessageUtils.numberFromBits(bits, 0x80, 7)));		
	}
	
    /**
     *  Whether there is a battery identifier included in the data.
     * 
     * @return true if the {@link #getIdentifier()} and {@link #getNumberOfBatteries()} are valid, false if the battery identifier should be ignored.
     * <p>
     */
	public boolean hasBatteryIdentifier(){
	    return batteryIdentifierPresent;
	}
	
	/**
	 * The number of batteries, only valid if {@link #hasBatteryIdentifier()} is true. 
	 * @return<br>
     *         The number of batteries identified in byte 2 (bits 0-3), or -1.<br>
	 */
	public int getNumberOfBatteries() {		 
		return numberOfBatteries;
	}
	
	/**
	 * The individual battery identifier (byte 2, bits 4-7), only valid if {@link #hasBatteryIdentifier()} is true.
	 */
	public int getIdentifier() {	
		return identifier;
	}	

	/**	
	 * @return The raw 24-bit Cumulative Operating Time, in units of
	 *         {@link #getCumulativeOperatingTimeResolutionSeconds()}.
	 */
	public int getCumulativeOperatingTime() {
		return cumulativeOperatingTime;
	}
	
	
	/**
	 * @return The raw value from the battery status page, a value from 0 to 255 representing 256 parts of a battery voltage.
	 */
	public int getFractionalBatteryVoltage() {
		return fractionalBatteryVoltage;
	}
	
	/**
	 * @return false if the battery voltage has been set to invalid, otherwise true
	 */
	public boolean hasValidBatteryVoltage() {
		// 0xF is the invalid marker for the coarse voltage nibble.
		return coarseBatteryVoltage != 0xF;
	}
	
	/**
	 * @return The voltage of the battery as reported, returns -1 if there is no voltage reported.
	 */
	public double getBatteryVoltage() {
		if (hasValidBatteryVoltage()) {
			double value = coarseBatteryVoltage;
			// For example, coarse 3 with fractional 128 gives 3 + 128/256 = 3.5 V.
			value += (fractionalBatteryVoltage / FRACTIONAL_VOLTAGE_DIVISOR);
			return value;
		}
		else {
			return -1;
		}
	}	
	
	/**
	 * Only the coarse value of the battery voltage, if one is reported.	 
	 * @return The coarse value of the battery voltage, where if returns {@link #hasValidBatteryVoltage()} is true the value will be from 0 to 14, otherwise the Coarse Battery Voltage ID is Invalid.
	 */
	public int getCoarseBatteryVoltage() {
		return coarseBatteryVoltage;
	}
	
	/**
	 * @return The battery status.
	 */
	public BatteryStatus getBatteryStatus() {
		return batteryStatus;
	}
	
	/**
	 * @return Seconds representing the resolution of the cumulative operating time, which is either 2 (2,4,6,8...) or 16 (16, 32, 48...).
	 */
	public int getCumulativeOperatingTimeResolutionSeconds() {
		return cumulativeOperatingTimeResolution.getResolutionSeconds();
	}
	
	/**
	 * @return The cumulative operating time in seconds.
	 */
	public int getCumulativeOperatingTimeSeconds() {
		// For example, raw 1000 at 16 s resolution gives 16000 s.
		return cumulativeOperatingTime * getCumulativeOperatingTimeResolutionSeconds();
	}
	
	public String getCumulativeOperatingTimeString() {
		long totalSeconds = getCumulativeOperatingTimeSeconds();
		if (totalSeconds < 0) {
			return "<Invalid>";
		}
		else {
			// Days, hours and minutes are peeled off in order, each subtracted before the next
			// unit is taken. For example, 16000 s gives "0 days, 4:26:40".
			long days = TimeUnit.SECONDS.toDays(totalSeconds);
			totalSeconds -= TimeUnit.DAYS.toSeconds(days);
			long hours = TimeUnit.SECONDS.toHours(totalSeconds);
			totalSeconds -= TimeUnit.HOURS.toSeconds(hours);
			long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds);
			totalSeconds -= TimeUnit.MINUTES.toSeconds(minutes);
			long seconds = totalSeconds;
			// Locale.US keeps the digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d days, %d:%2d:%2d", days, hours, minutes, seconds);	
		}
	}
	
	@Override
	public String toString() 
	{
		StringBuilder value = new StringBuilder("ANT+ Battery Status Page: ");
		
		if (batteryIdentifierPresent) {
			value.append(" Battery ");
			value.append(identifier);
			value.append("/");
			value.append(numberOfBatteries);
			value.append(" ");
		}
		
		if (hasValidBatteryVoltage()) {
			value.append(getBatteryVoltage());
			value.append("V ");
		}
		
		// INVALID and UNRECOGNIZED are left out of the text.
		if (batteryStatus != BatteryStatus.INVALID && batteryStatus != BatteryStatus.UNRECOGNIZED) {
			value.append("(");
			value.append(batteryStatus);
			value.append(") ");
		}
		
		value.append(getCumulativeOperatingTimeString());

		return value.toString();
	}

}
