/*
 * Keeps Hardware Connector settings in a Prefs store: BTLE connection tuning and the firmware
 * server address. Each getter reads its stored value and falls back to a default, and two defaults
 * are chosen from the device's manufacturer or model string. Setters log the new value and write
 * it. reset empties the store, so every getter returns its default again. The class implements
 * BTLEGattCfg, so BTLE code reads these values through that interface.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg;

/**
 * Contains global configuration settings for the Hardware Connector subsystem.
 */
public class HardwareConnectorCfg implements BTLEGattCfg {

	@NonNull
	private static final Logger L = new Logger("HardwareConnectorCfg");

	@NonNull
	private final Prefs mPrefs;

	public HardwareConnectorCfg(@NonNull Context systemContext) {
		// The store is named after the simple class name, so renaming the class would start from
		// an empty store.
		mPrefs = new Prefs(systemContext, HardwareConnectorCfg.class.getSimpleName());
	}

	@Override
	public int getBtleConnectionEventDelayMs() {
		int defValue;

		// The default is 0 ms for one manufacturer string and 2000 ms for others. It is worked out
		// on each call, and any stored value overrides it.
		switch (Build.MANUFACTURER) {
		case "RalreVio":
			defValue = 0;
			break;

		default:
			defValue = 2000;
			break;
		}

		return mPrefs.getInt("btleConnectionEventDelayMs", defValue);
	}

	public void setBtleConnectionEventDelayMs(int btleConnectionEventDelayMs) {
		L.i("setBtleConnectionEventDelayMs", btleConnectionEventDelayMs);
		mPrefs.putInt("btleConnectionEventDelayMs", btleConnectionEventDelayMs);
	}

	@Override
	@NonNull
	public BTLEGattCfgGattRefreshMode getBtleGattRefreshMode() {
		final BTLEGattCfgGattRefreshMode defValue = BTLEGattCfgGattRefreshMode.REFRESH_ON_DFU_IMMINENT_DISCONNECT;
		// The mode is stored as its int code; the default serves as the Prefs fallback and is also
		// passed to fromCode.
		int code = mPrefs.getInt("btleGattRefreshMode", defValue.getCode());
		return BTLEGattCfgGattRefreshMode.fromCode(code, defValue);
	}

	public void setBtleGattRefreshMode(@NonNull BTLEGattCfgGattRefreshMode btleGattRefreshMode) {
		L.i("setBtleGattRefreshMode", btleGattRefreshMode);
		mPrefs.putInt("btleGattRefreshMode", btleGattRefreshMode.getCode());
	}

	@Override
	public int getBtleLargeMtuPacketSize() {
		int defValue;

		// The five listed models default to 0 and every other model to 253. A value stored through
		// the setter wins on any model.
		switch (Build.MODEL) {
		case "Lenovo X3a40":
		case "Mi-4c":
		case "ONE A2003":
		case "ONE A2005":
		case "XT1575":
			defValue = 0;
			break;

		default:
			defValue = 253;
			break;
		}

		return mPrefs.getInt("btleLargeMtuPacketSize", defValue);
	}

	public void setBtleLargeMtuPacketSize(int btleLargeMtuPacketSize) {
		L.i("setBtleLargeMtuPacketSize", btleLargeMtuPacketSize);
		mPrefs.putInt("btleLargeMtuPacketSize", btleLargeMtuPacketSize);
	}

	@Override
	public boolean isBtleAutoConnect() {
		return mPrefs.getBoolean("isBtleAutoConnect", false);
	}

	public void setBtleAutoConnect(boolean isBtleAutoConnect) {
		L.i("setBtleAutoConnect", isBtleAutoConnect);
		mPrefs.putBoolean("isBtleAutoConnect", isBtleAutoConnect);
	}

	@Override
	public boolean isBtlePreDiscoveryRequired() {
		// Unlike the other two flags, this one defaults to true.
		return mPrefs.getBoolean("isBtlePreDiscoveryRequired", true);
	}

	public void setBtlePreDiscoveryRequired(boolean isBtlePreDiscoveryRequired) {
		L.i("setBtlePreDiscoveryRequired", isBtlePreDiscoveryRequired);
		mPrefs.putBoolean("isBtlePreDiscoveryRequired", isBtlePreDiscoveryRequired);
	}

	@Override
	public boolean isBtleToggleOnCharChangeImminent() {
		return mPrefs.getBoolean("isBtleToggleOnCharChangeImminent", false);
	}

	public void setBtleToggleOnCharChangeImminent(boolean isBtleToggleOnCharChangeImminent) {
		L.i("setBtleToggleOnCharChangeImminent", isBtleToggleOnCharChangeImminent);
		mPrefs.putBoolean("isBtleToggleOnCharChangeImminent", isBtleToggleOnCharChangeImminent);
	}

	/**
	 * Base address of the firmware server, ending in '/': the version query (firmware.php) and the
	 * firmware files stand below it.
	 */
	@NonNull
	public String getFirmwareServer() {
		return mPrefs.getString("firmwareServer", "https://update.firmware.example/");
	}

	/**
	 * The value is stored as given; nothing checks for the trailing '/' the getter's contract
	 * expects.
	 */
	public void setFirmwareServer(@NonNull String firmwareServer) {
		L.i("setFirmwareServer", firmwareServer);
		mPrefs.putString("firmwareServer", firmwareServer);
	}

	/**
	 * Removes every key in this store, including values set for device-specific defaults, which
	 * are then worked out from Build again.
	 */
	public void reset() {
		L.i("reset");
		mPrefs.clearAll();
	}
}
