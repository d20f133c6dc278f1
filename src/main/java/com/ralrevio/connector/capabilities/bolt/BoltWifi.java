/*
 * Declares the WiFi side of a Bolt capability. It has commands to query status, start and stop
 * scans, connect to a listed or hidden network, forget a network and allow or disallow WiFi, each
 * sent through a send method that returns a boolean. Replies and updates come back through
 * Listener callbacks registered with addListener, carrying the read-only BWifiStatus and
 * BWifiNetwork views and byte-coded result enums. Each result enum decodes a wire code with
 * fromCode, which returns null for any code it does not list, so callers must null-check the
 * decoded value.
 */
package com.ralrevio.connector.capabilities.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Map;

// Bolt capability for scanning, connecting to and forgetting WiFi networks.
//
public interface BoltWifi extends Capability {

	/**
	 * Read-only status view; getSsid is nullable, so a status is representable with no SSID at
	 * all.
	 */
	interface BWifiStatus {
		@NonNull
		public WifiIntentListener.WifiState getState() ;

		public boolean isScanning() ;
		public boolean isAllowed() ;

		@NonNull
		public WifiIntentListener.WifiConnectionState getConnectionState() ;

		public int getSignalLevel() ;

		@Nullable
		public String getSsid() ;
	}

	/**
	 * Read-only view of one network, passed to sendConnectWifi and sendForgetWifi; the connect and
	 * forget responses also carry a BWifiNetwork alongside their result.
	 */
	interface BWifiNetwork {
		public int getId() ;

		@NonNull
		public BSecurityType getSecurityType() ;

		public int getSignalLevel() ;

		public boolean isSaved() ;
		public boolean isAvailable() ;
		public boolean isConnected() ;
		public boolean hasAuthError() ;

		@NonNull
		public String getSsid();

		public byte[] getBssid();
	}

	/**
	 * Result of a connect request; codes 0x4 and anything above 0x7 are unlisted, so fromCode(3)
	 * gives FAILED but fromCode(4) gives null.
	 */
	public enum BConnectResult {
		DECODING_ERROR(0x5), //
		FAILED(3), //
		NOT_FOUND(0x2), //
		NOT_SCANNING(0x1), //
		OK(0), //
		OUT_OF_SEQUENCE(0x7), //
		PACKET_RCVD(0x6), //
		;
		@NonNull
		public static final BConnectResult[] VALUES = BConnectResult.values();
		private final byte code;
		private BConnectResult(int code) {
			// The narrowing cast keeps only the low 8 bits, and fromCode compares the
			// sign-extended byte with the full int argument, so fromCode(0x106) does not match
			// PACKET_RCVD.
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}

		@Nullable
		public static BConnectResult fromCode(int code) {
			// Linear scan over the cached VALUES copy, so a lookup does not allocate the fresh
			// array that values() returns on every call.
			for (BConnectResult val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	/**
	 * Only four codes are listed, so fromCode(0x5) returns null here even though 0x5 decodes in
	 * BConnectResult.
	 */
	public enum BForgetResult {
		FAILED(0x3),
		NOT_FOUND(0x2),
		NOT_SCANNING(0x1),
		OK(0x0),
		;

		@NonNull
		public static final BForgetResult[] VALUES = BForgetResult.values();
		private final byte code;
		private BForgetResult(int code) {
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}

		@Nullable
		public static BForgetResult fromCode(int code) {
			for (BForgetResult val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	/**
	 * Each of isOpen, isWep and isWpa is true for exactly one constant.
	 */
	public enum BSecurityType {
		OPEN(0x0), //
		WEP(0x1), //
		WPA(0x2), //
		;

		@NonNull
		private static final BSecurityType[] VALUES = BSecurityType.values();

		private final byte code;
		private BSecurityType(int code) {
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}

		public boolean isOpen() {
			return this == OPEN;
		}

		public boolean isWep() {
			return this == WEP;
		}

		public boolean isWpa() {
			return this == WPA;
		}

		@Nullable
		public static BSecurityType fromCode(int code) {
			for (BSecurityType val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	public enum BStartScanResult {
		FAILED(0x1),
		OK(0x0),
		;

		@NonNull
		private static final BStartScanResult[] VALUES = BStartScanResult.values();
		private final byte code;
		private BStartScanResult(int code) {
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}

		/**
		 * True only for OK; FAILED gives false.
		 */
		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStartScanResult fromCode(int code) {
			for (BStartScanResult val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	/**
	 * With OK as the only constant, success() is true for every non-null value; any non-zero code
	 * comes back from fromCode as null instead.
	 */
	public enum BStopScanResult {
		OK(0x0),
		;

		@NonNull
		private static final BStopScanResult[] VALUES = BStopScanResult.values();
		private final byte code;
		private BStopScanResult(int code) {
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStopScanResult fromCode(int code) {
			for (BStopScanResult val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	public static interface Listener {

		public void onWifiStatus(@NonNull BWifiStatus wifiStatus) ;

		public void onWifiScanResult(@NonNull BWifiNetwork wifiNetwork) ;

		/** Result from Start Wifi Scan command */
		public void onStartWifiScanRsp(@NonNull BStartScanResult startWifiScanResult) ;

		/** Result of Stop Wifi Scan command */
		public void onStopWifiScanRsp(@NonNull BStopScanResult stopWifiScanResult) ;

		/** Response to Connect to Wifi Network request */
		public void onConnectWifiRsp(@NonNull BWifiNetwork wifiNetwork, @NonNull BConnectResult connectWifiResult) ;

		/** Response to Connect to Hidden Wifi Network request */
		public void onConnectHiddenWifiRsp(int passwordType, @NonNull String SSID, @NonNull BConnectResult connectWifiResult) ;

		/** Response to Forget Wifi Network request */
		public void onForgetWifiRsp(@NonNull BWifiNetwork wifiNetwork, @NonNull BForgetResult forgetWifiResult) ;

		/** Response to Allow Wifi Network request */
		public void onAllowWifiRsp(boolean allowWifi) ;

	}

	public boolean sendGetWifiStatus();

	public boolean sendStartWifiScan();

	public boolean sendStopWifiScan();

	public boolean sendConnectWifi(@NonNull BWifiNetwork wifiNetwork, @NonNull String password) ;

	/**
	 * The hidden-network variant takes the password type as a raw int, not a BSecurityType, and
	 * onConnectHiddenWifiRsp reports back the same int and SSID with the result.
	 */
	public boolean sendConnectHiddenWifi(int passwordType, @NonNull String SSID, @NonNull String password) ;

	public boolean sendForgetWifi(@NonNull BWifiNetwork wifiNetwork) ;

	public boolean sendAllowWifi(boolean allowWifi) ;

	public void addListener(@NonNull Listener listener) ;
	public void removeListener(@NonNull Listener listener) ;

	/**
	 * Nullable, unlike getWifiNetworks, so callers must check before reading status fields.
	 */
	@Nullable
	public BWifiStatus getWifiStatus() ;

	/**
	 * Declared non-null, so an empty map rather than null stands for no known networks.
	 */
	@NonNull
	public Map<Integer, BWifiNetwork> getWifiNetworks() ;
	
}
