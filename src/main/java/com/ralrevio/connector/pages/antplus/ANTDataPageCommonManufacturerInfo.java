package com.ralrevio.connector.pages.antplus;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;

/**
 *	Common Data Page - Manufacturer's Information
 */
public class ANTDataPageCommonManufacturerInfo extends ANTDataPageCommon {
	
	/**
	 * Assigned only in the constructor.
	 */
	private int mHardwareRevision;
	
	private int mManufacturerId;
	
	private int mModelNumber;

// -----------------------------------------------------------------------------------------------

	public ANTDataPageCommonManufacturerInfo(@NonNull byte[] payload) {
		// Bytes 1 and 2 are not read. Byte 3 is the hardware revision, bytes 4-5 the manufacturer
		// ID and bytes 6-7 the model number.
		mHardwareRevision = (int) MessageUtils.numberFromBytes(payload, 3, 1);
		mManufacturerId = (int) MessageUtils.numberFromBytes(payload, 4, 2);
		mModelNumber = (int) MessageUtils.numberFromBytes(payload, 6, 2);
	}
	
	/**
	 * Convenience method to obtain manufacturer information as an ANTPlusManufacturer.
	 * 
	 * @return ANTPlusManufacturer object describing the manufacturer
	 */
	public ANTPlusManufacturer getAntPlusManufacturer() {
		// Looks up the raw ID on every call; nothing is cached in this page.
		return ANTPlusManufacturer.fromCode(mManufacturerId);
	}
	
	/**
	 * Gets the hardware revision
	 * @return hardware revision
	 */
	public int getHardwareRevision() {
		return mHardwareRevision;
	}
	
	/**
	 * Gets the manufacturer ID
	 * @return the manufacturer ID
	 */
	public int getManufacturerId() {
		return mManufacturerId;
	}
	
	/**
	 * Gets the model number
	 * @return the model number
	 */
	public int getModelNumber() {
		return mModelNumber;
	}

	@Override
	public String toString() {
		return "ANTDataPageCommonManufacturerInfo [hw=" + mHardwareRevision
				+ " manufacId=" + mManufacturerId + " model=" + mModelNumber
				+ ']';
	}
}
