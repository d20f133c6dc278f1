package com.ralrevio.connector.pages.antplus;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 *	Common Data Page - Product Information
 */
public class ANTDataPageCommonProductInfo extends ANTDataPageCommon {

	private long mSerialNumber;
	
	private int mSoftwareRevisionMain;
	
	private int mSoftwareRevisionSupplemental;

// -----------------------------------------------------------------------------------------------	

	public ANTDataPageCommonProductInfo(@NonNull byte[] payload) {
		// Byte 1 is not read. Byte 2 holds the supplemental revision and byte 3 the main one.
		mSoftwareRevisionSupplemental = (int) MessageUtils.numberFromBytes(payload, 2, 1);
		mSoftwareRevisionMain = (int) MessageUtils.numberFromBytes(payload, 3, 1);		
		// Four bytes can exceed Integer.MAX_VALUE, so the serial is kept as a long rather than
		// cast to int.
		mSerialNumber = MessageUtils.numberFromBytes(payload, 4, 4);
	}
	
	/**
	 * Gets the serial number
	 * @return the serial number
	 */
	public long getSerialNumber() {
		return mSerialNumber;
	}
	
	/**
	 * Gets the main software revision
	 * @return the main software revision
	 */
	public int getSoftwareRevisionMain() {
		return mSoftwareRevisionMain;
	}
	
	/**
	 * Gets the supplemental software revision
	 * @return the supplemental software revision
	 */
	public int getSoftwareRevisionSupplemental() {
		return mSoftwareRevisionSupplemental;
	}
	
	@Override
	public String toString() {
		return "ANTDataPageCommonProductInfo [swSup=" + mSoftwareRevisionSupplemental
				+ " swMain=" + mSoftwareRevisionMain
				+ " " + "serial=" + mSerialNumber + ']';
	}
}
