/*
 * Asks a firmware server which firmware a device should run and tells an observer when the
 * recommended version differs from the device's version. Each check builds a query URL, from
 * either a product name or hex-encoded device info. checkFirmwareVersion then answers at once from
 * a cached version list, or starts a single asynchronous download whose JSON is parsed by
 * FirmwareVersion.fromJson. downloadState is guarded by synchronizing on itself and holds the
 * running download and the cached list; once cached, the list is reused for every later check and
 * is never cleared. The getters read only this cache.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FirmwareChecker2 {
	
	/**
	 * Observer used to receive firmware version information.
	 */
	public static interface Observer1 {
		
		/**
		 * Callback used to request the mobile application to initiate a firmware update.
		 * <p>
		 * @param currentVersionNumber the current firmware version number
		 * @param requiredVersionNumber the version that should be downloaded/uploaded
		 */
		void onFirmwareUpdateRequired(String currentVersionNumber, String requiredVersionNumber);
	}
	
	/**
	 * download is non-null only while a request is running and serves as the in-progress flag.
	 * versions stays null until the first response that parses, then is kept for the life of the
	 * checker.
	 */
	private static class DownloadState {
		
		AsyncStringDownload download;
		
		Collection<FirmwareVersion> versions;
	}

	private static final Logger logger = new Logger("FirmwareChecker2");

	/**
	 * Both check methods reuse this one builder; each call resets the query first, so no
	 * parameters carry over from an earlier check.
	 */
	private final UrlBuilder urlBuilder = new UrlBuilder()
		.setUrl("https://update.firmware-vendor.example/firmware.php");
	
	private final Context context;
	
	private final DownloadState downloadState = new DownloadState();
	
	private final Observer1 observer;
    
	public FirmwareChecker2(Context context, Observer1 observer) {
		this.context = context;
		this.observer = observer;
	}
	
	/**
	 * Checks the firmware server for the latest firmware.
	 * <p>
	 * This method makes an async request to a server to fetch all available firmwares.
	 * <p>
	 * Once the server responds {@link Observer1#onFirmwareUpdateRequired(String, String)} will be called,
	 * informing the mobile application what firmware is available.
	 * <p>
	 * This method returns immediately.
	 * 
	 * @param productType the productType of the device that is to be checked
	 * @param currentFirmwareVersionNumber the current firmware version number
	 * @return true if the versions were already downloaded or the async download of the list of available
	 *         firmwares was initiated successfully
	 */
	public boolean checkFirmwareUsingName(ProductType productType, String currentFirmwareVersionNumber) {
		logger.i("checkFirmwareUsingName", productType, currentFirmwareVersionNumber);
		
		// Only the product types that getFirmwareName maps produce a name; any other type returns
		// false with no network request.
		final String firmwareName = getFirmwareName(productType);
		
		if (firmwareName != null) {
			final String url = urlBuilder
				.resetQuery()
				.addQuery("legacy", "1")
				.addQuery("device_name", firmwareName)
				.buildUrl();

			return checkFirmwareVersion(url, currentFirmwareVersionNumber);
		} else {
			logger.e("checkFirmwareUsingName failed to find firmware name for productType", productType);
			return false;
		}
	}
	
	/**
	 * Checks the firmware server for the latest firmware.
	 * <p>
	 * This method makes an async request to a server to fetch all available firmwares.
	 * <p>
	 * Once the server responds {@link Observer1#onFirmwareUpdateRequired(String, String)} will be called,
	 * informing the mobile application what firmware is available.
	 * <p>
	 * This method returns immediately.
	 * 
	 * @param data the device info packet containing data used to identify the device that is to be checked
	 * @param currentFirmwareVersionNumber the current firmware version number
	 * @return true if the versions were already downloaded or the async download of the list of available
	 *         firmwares was initiated successfully
	 */
	public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket data, String currentFirmwareVersionNumber) {
		logger.i("checkFirmwareUsingDeviceInfo", data, currentFirmwareVersionNumber);
		
		// Concatenates the hex strings of eight bytes into the single device_info value. Product
		// id is appended index 1 before index 0, while model number and capabilities go index 0
		// before 1, so reordering these lines changes the query.
		StringBuilder s = new StringBuilder();
		s.append(Convert.byteToHexString(data.getProductId(1)));
		s.append(Convert.byteToHexString(data.getProductId(0)));
		s.append(Convert.byteToHexString(data.getVendorId()));
		s.append(Convert.byteToHexString(data.getHardwareVersion()));
		s.append(Convert.byteToHexString(data.getModelNumber(0)));
		s.append(Convert.byteToHexString(data.getModelNumber(1)));
		s.append(Convert.byteToHexString(data.getDeviceCapabilities(0)));
		s.append(Convert.byteToHexString(data.getDeviceCapabilities(1)));
		
		final String url = urlBuilder
				.resetQuery()
				.addQuery("legacy", "0")
				.addQuery("device_info", s.toString())
				.buildUrl();
		
		return checkFirmwareVersion(url, currentFirmwareVersionNumber);
	}
	
	/**
	 * The default case logs and returns null, which checkFirmwareUsingName treats as failure.
	 */
	private static String getFirmwareName(ProductType productType) {
		switch (productType) {
		case STAGES_POWER:
			return "stages";
		case WAHOO_RFLKT:
			return "RFLKT";
		case WAHOO_RFLKT_PLUS:
			return "RFLKTPlus";
		case WAHOO_KICKR:
			return "KICKR";
		case WAHOO_RPM:
			return "CadencePod";
		case MAGELLAN_ECHO:
			return "Echo";
		case MAGELLAN_BOISE:
			return "Boise";
		default:
			logger.e("getFirmwareNameFromDeviceName Unexpected device", productType);
			return null;
		}
	}
	
	private boolean checkFirmwareVersion(final String url, final String currentVersionNumber) {
		
		logger.i("checkFirmware", url, currentVersionNumber);
		
		// A null or empty version is rejected before the cache or the network is touched, so the
		// observer is not called.
		if (currentVersionNumber == null || currentVersionNumber.isEmpty()) {
			logger.e("checkFirmware invalid arg currentFirmwareVersionNumber '", currentVersionNumber, "'");
			return false;
		}
		
		Collection<FirmwareVersion> downloadedVersions;
		synchronized (downloadState) {
			downloadedVersions = downloadState.versions;
		}
		
		// A cached list skips the network: the observer may be called before this method returns
		// true. The cache is used whatever URL was built, so a list fetched for one device is
		// reused for the next.
		if (downloadedVersions != null) {
			logger.w("checkFirmware versions have already been downloaded");
			String requiredUpgrade = getRequiredUpgradeVersion(currentVersionNumber, downloadedVersions);
			
			if (requiredUpgrade != null)
				observer.onFirmwareUpdateRequired(currentVersionNumber, requiredUpgrade);
			
			return true;
		}
		
		// The download is created before the in-progress test; if another request is running, this
		// one is dropped without begin being called.
		final AsyncStringDownload download = new AsyncStringDownload(url, context, new AsyncStringDownload.Observer() {
			
			@Override
			public void onDownloadFailed(final AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
				logger.e("checkFirmware onDownloadFailed", error);
				// Clearing download lets the next check start a new request; versions stays null,
				// so that check goes to the network again.
				synchronized (downloadState) {
					downloadState.download = null;
				}
			}
			
			@Override
			public void onDownloadProgressChanged(final AsyncStringDownload download, int progressPercent) {
				logger.d("checkFirmware onDownloadProgressChanged", progressPercent);
			}
			
			@Override
			public void onDownloadComplete(final AsyncStringDownload download, String json) {
				
				// fromJson returns null only when the body is not a JSON array. An array whose
				// entries all fail gives an empty list, which is cached and makes every later
				// check report no upgrade.
				List<FirmwareVersion> versions = FirmwareVersion.fromJson(json);
    			
    			if (versions != null) {
    				synchronized (downloadState) {
    					downloadState.versions = new ArrayList<FirmwareVersion>(versions);
					}
    				
    				final String requiredUpgrade = getRequiredUpgradeVersion(currentVersionNumber, versions);
    				
        			// The observer runs outside the lock and after the cache is set, so a callback
        			// that calls the getters sees the new list.
        			if (requiredUpgrade != null)
        				observer.onFirmwareUpdateRequired(currentVersionNumber, requiredUpgrade);
    			}
    			else
    				logger.e("checkFirmware onDownloadComplete failed to parse JSON '", json, "'");
    			
    			// download is cleared whether parsing succeeded or not; after a parse failure the
    			// next check downloads again.
    			synchronized (downloadState) {
					downloadState.download = null;
    			}

			}
		});

		boolean ok;
		
		// The test and the claim happen in one synchronized block, so two concurrent checks cannot
		// both start a request; the second one returns false.
		synchronized (downloadState) {
			if (downloadState.download == null) {
				downloadState.download = download;
				ok = true;
			} else {
				ok = false;
			}
		}
		
		if (ok) { 
			logger.i("checkFirmware starting download of versions", url);
			if (download.begin().success()) {
				logger.i("checkFirmware download started OK");
				return true;
			} else {
				logger.i("checkFirmware download start FAILED");
				return false;
			}
		} else {
			logger.e("checkFirmware download already in progress");
			return false;
		}
	}

	/**
	 * The list of available firmware versions.
	 * <p>
	 * Will be empty if the list of available firmare is still being downloaded.
	 * 
	 * @return the list of available firmware versions
	 */
	public Collection<FirmwareVersion> getAvailableVersions() {
		// Returns a fresh copy, which is empty before the first check, during a download and after
		// a failed one; callers cannot tell these cases apart.
		synchronized (downloadState) {
			if (downloadState.versions != null)
				return new ArrayList<FirmwareVersion>(downloadState.versions);
			else
				return new ArrayList<FirmwareVersion>();
		}
	}

	/**
	 * A specific version number.
	 * <p>
	 * Will be null if the version number is invalid or if the list of avaialble firmware is still being downloaded.
	 * 
	 * @param firmwareVersionNumber a version number
	 * @return the requested version or null
	 */
	public FirmwareVersion getFirmware(String firmwareVersionNumber) {
		
		for (FirmwareVersion version : getAvailableVersions()) {
			if (version.getVersion().equals(firmwareVersionNumber))
				return version;
		}
		
		return null;
	}
	
	/**
	 * The recommended firmware version number.
	 * <p>
	 * This is the "current" / "recommended" / "default" version number.
	 * <p>
	 * Will be null if the list of available firmare is still being downloaded.
	 * 
	 * @return a version number
	 */
	public String getRecommendedFirmwareVersionNumber() {
		FirmwareVersion current = getRecommendedFirmwareVersion();
		
		if (current != null)
			return current.getVersion();
		else
			return null;
	}

	/**
	 * The recommended firmware version.
	 * <p>
	 * This is the "current" / "recommended" / "default" version.
	 * <p>
	 * Will be null if the list of available firmare is still being downloaded.
	 * 
	 * @return a specific version
	 */
	public FirmwareVersion getRecommendedFirmwareVersion() {
		// The cache is sorted by version string, so when several entries carry the current flag,
		// the lowest-sorting one wins.
		for (FirmwareVersion version : getAvailableVersions()) {
			if (version.isCurrentVersion())
				return version;
		}
		
		return null;
	}

	/**
	 * A current version that appears in the list and is flagged beta never gets an upgrade.
	 * Otherwise the first recommended version is returned unless it equals currentVersionNumber,
	 * including when the current version is absent from the list. Example: current 3.9.0 with
	 * recommended 3.9.1 gives 3.9.1; current 3.9.1 gives null.
	 */
	private static String getRequiredUpgradeVersion(String currentVersionNumber, Collection<FirmwareVersion> versions) {
		
		FirmwareVersion currentVersion = FirmwareVersion.findVersion(currentVersionNumber, versions);
		
		if (currentVersion != null && currentVersion.isBetaVersion()) {
			logger.i("isFirmwareUpgradeRequired current version is BETA, no need to upgrade");
			return null;
		}
		
		FirmwareVersion current = FirmwareVersion.findRecommendedVersion(versions);
			
		if (current != null) {
			// currentVersionNumber is compared as passed against normalized list versions, so it
			// must already be in three-part form to count as equal.
			return current.getVersion().equals(currentVersionNumber) ? null : current.getVersion();
		} else {
			logger.e("isFirmwareUpgradeRequired no versions are marked as current/recommended");
			return null;
		}
	}
	
	/**
	 * <p>
	 * Checks if a device with the supplied firmware version should be upgraded.
	 * 
	 * @param currentVersionNumber
	 * @return true iff the current firmware should be upgraded
	 */
	public boolean isFirmwareUpgradeRequired(String currentVersionNumber) {
			
		// An empty cache, whether not yet downloaded or parsed with no usable entries, gives false
		// rather than waiting.
		Collection<FirmwareVersion> availableVersions = getAvailableVersions();
		
		if (!availableVersions.isEmpty()) {
			return getRequiredUpgradeVersion(currentVersionNumber, availableVersions) != null;
		}
				
		return false;
	}
}
