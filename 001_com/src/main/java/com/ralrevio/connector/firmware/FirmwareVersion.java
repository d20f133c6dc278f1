/*
 * Describes one firmware build offered by the server, and turns a server JSON array into a list of
 * them sorted by version string. Each instance is immutable. The constructor trims the text
 * fields, normalizes the version and precomputes a download URL from directory, name, vendor and
 * version; the same four values name the local file under the app's data directory. Static helpers
 * search a parsed list by exact version or by the current flag.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {
	
	private static Logger logger = new Logger("FirmwareVersion");
	
	/**
	 * Chooses the suffix that getDownloadUrl and getDownloadFile append: .bin or .WFFirmware.
	 */
	public static enum FirmwareFileType {
		BIN,
		
		WFFIRMWARE;
	}

	private final String name;
	
	private final String directory;
	
	private final String vendor;
	
	private final String version;
	
	private final String comment;
	
	private final String url;
	
	private final boolean currentVersion;
	
	private final boolean betaVersion;
	
	/**
	 * The text arguments are trimmed, so a null one throws NullPointerException here.
	 */
	private FirmwareVersion(String mName, String mDirectory, String mVendor, String mVersion,
                            String mComment, boolean mIsCurrentVersion, boolean mIsBetaVersion,
                            String mPassword) {
		this.name = mName.trim();
		this.directory = mDirectory.trim();
		this.vendor = mVendor.trim();
		this.version = normalizeVersion(mVersion);
		this.comment = mComment.trim();
		this.currentVersion = mIsCurrentVersion;
		this.betaVersion = mIsBetaVersion;
		
		// Builds the URL without a file suffix. For directory d, name n, vendor v and version
		// 3.9.1, the path after the server base is d/n_v.3.9.1.
		StringBuilder s = new StringBuilder();
		s.append("https://update.firmware-vendor.example/");
		s.append(directory).append("/");
		s.append(name).append("_");
		s.append(vendor).append(".");
		// Uses the normalized field rather than the raw argument, so a four-part version appears
		// in three-part form.
		s.append(this.version);
		this.url = s.toString();
	}

	public String getComment() {
		return comment;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Only builds the path, for example d/n_v.3.9.1.bin under the data directory; it does not
	 * create the file or its folders.
	 */
	public File getDownloadFile(Context context, FirmwareFileType firmwareFileType) {
		final File baseDir = new File(context.getApplicationInfo().dataDir);
		StringBuilder s = new StringBuilder();
		s.append(directory).append("/");
		s.append(name).append("_");
		s.append(vendor).append(".");
		s.append(version);
		
		switch (firmwareFileType) {
		case BIN:
			s.append(".bin");
			break;
		case WFFIRMWARE:
			s.append(".WFFirmware");
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + firmwareFileType);
		}

		final String filePath = s.toString();
		
		final File file = new File(baseDir, filePath);
		// Directory and name come from the server, so a value such as ../x could resolve outside
		// the data directory; such a path throws IllegalStateException instead of being returned.
		if (!isInsideDir(baseDir, file)) {
			logger.e("getDownloadFile path outside data directory", filePath);
			throw new IllegalStateException("Invalid firmware file path " + filePath);
		}
		return file;
	}

	private static boolean isInsideDir(File baseDir, File file) {
		try {
			final String basePath = baseDir.getCanonicalPath();
			final String path = file.getCanonicalPath();
			// Canonical paths resolve .. and links first. The trailing separator stops a sibling
			// such as /data/app2 from matching base /data/app. An IOException counts as outside.
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public String getDownloadUrl(FirmwareFileType firmwareFileType) {
		switch (firmwareFileType) {
		case BIN:
			return url + ".bin";
		case WFFIRMWARE:
			return url + ".WFFirmware";
		default:
			throw new AssertionError("Unexpected enum constant " + firmwareFileType);
		}
	}

	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}
	
	private static String normalizeVersion(String version) {
		// Four-part version numbers such as "0.3.9.1" are reduced to "3.9.1".
		String[ ] bits = version.split("\\.");
		// Only exactly four parts are reduced; 3.9.1, 3.9 and 1.2.3.4.5 stay as given. The dot is
		// escaped because split takes a regular expression.
		if (bits.length == 4) {
			return bits[1] + "." + bits[2] + "." + bits[3];
		} else {
			return version;
		}
	}

	public boolean isBetaVersion() {
		return betaVersion;
	}

	public boolean isCurrentVersion() {
		return currentVersion;
	}
	
	@Override
	public String toString() {
		return "FirmwareVersion [mName=" + name + 
				", mDirectory=" + directory + 
				", mVendor=" + vendor + 
				", mVersion=" + version + 
				", mComment=" + comment + 
				", mIsCurrentVersion=" + currentVersion + 
				", mIsBetaVersion=" + betaVersion +
				"]";
	}
	
	/**
	 * Finds the recommended / current version in a set of firmware version. 
	 * <p>
	 * Returns null if no versions in the supplied set are marked as recommended / current.
	 * 
	 * @param versions the set of firmware versions.
	 * @return a version or null
	 */
	public static FirmwareVersion findRecommendedVersion(Collection<FirmwareVersion> versions) {
		// Returns the first flagged entry in iteration order; for a list from fromJson, that is
		// the lowest version string.
		for (FirmwareVersion version : versions) {
			if (version.isCurrentVersion())
				return version;
		}
		
		return null;
	}

	/**
	 * 
	 * @param json
	 * @return null if the JSON array cannot be parsed
	 */
	public static List<FirmwareVersion> fromJson(String json) {
		// Remove trailing commas before closing braces and brackets
		json = json.replaceAll(",\\s*?\\}", "\\}") ;
		// Example: [{"a":1},] becomes [{"a":1}], which the JSONArray parser then accepts.
		json = json.replaceAll(",\\s*?\\]", "\\]") ;
		
		JSONArray jsonArray;
		try {
			// A body that is not a JSON array throws here and the method returns null; an empty
			// array gives an empty list.
			jsonArray = new JSONArray(json);
			List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				// An entry that is not an object, or lacks any of the five required strings, is
				// logged and skipped while the rest are kept. The current and beta flags default
				// to false when absent.
				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					
					String name = jsonObj.getString("firmware_name");
					String directory = jsonObj.getString("firmware_directory");
					String vendor = jsonObj.getString("firmware_vendor");
					String version = jsonObj.getString("firmware_version");
					String comment = jsonObj.getString("firmware_comment");
					boolean current = jsonObj.has("firmware_current_version") ? jsonObj.getBoolean("firmware_current_version") : false;
					boolean beta = jsonObj.has("firmware_beta_version") ? jsonObj.getBoolean("firmware_beta_version") : false;
					String password = jsonObj.has("firmware_password") ? jsonObj.getString("firmware_password") : null;
					
					versions.add(new FirmwareVersion(name, directory, vendor, version, comment, current, beta, password));
					
				} catch (JSONException e) {
					logger.e("fromJson failed to parse JSON element", e.getMessage());
					e.printStackTrace();
				}
			}
			
			// Sorts by plain string comparison, not numeric order, so 10.0.0 comes before 9.0.0.
			// This order decides which flagged entry findRecommendedVersion returns.
			Collections.sort(versions, new Comparator<FirmwareVersion>() {
				@Override
				public int compare(FirmwareVersion a, FirmwareVersion b) {
					return a.getVersion().compareTo(b.getVersion());
				} 
			});
			
			return versions;
			
		} catch (JSONException e) {
			logger.e("fromJson failed to parse JSON array", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds a specific version in a set of firmwares.
	 * <p>
	 * Returns null if the supplied version is invalid - does not appear in the set of firmwares.
	 * 
	 * @param version the version to search for
	 * @param versions the set of firmwares in which to search
	 * @return a version or null
	 */
	public static FirmwareVersion findVersion(String version, Collection<FirmwareVersion> versions) {
		// Exact, case-sensitive match against normalized versions; with duplicates, the first one
		// wins.
		for (FirmwareVersion v : versions) {
			if (v.getVersion().equals(version))
				return v;
		}
		
		return null;
	}
}
