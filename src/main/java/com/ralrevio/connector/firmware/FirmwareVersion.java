/*
 * Turns a JSON array of firmware entries into value objects, each able to give its remote download
 * URL and a local file path in the app's data directory. fromJson drops trailing commas, parses
 * each element separately so one bad entry is skipped rather than failing the whole list, and
 * sorts the result by version string. The constructor trims the text fields, shortens four-part
 * version strings, and fixes a base URL once; getDownloadUrl and getDownloadFile only add the
 * extension chosen by FirmwareFileType. matches accepts either the version name or the numeric
 * version code.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.util.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {
    
    @NonNull
    private static final String TAG = "FirmwareVersion";
    
    @NonNull
    private static Logger L = new Logger(TAG);
    
    @NonNull
    private final String mName;     // e.g. KICKR

    @NonNull
    private final String mDirectory;   // e.g. KICKR

    @NonNull
    private final String mVendor;   // e.g. Echo

    @NonNull
    private final String mVersionName;  // e.g. 1.5.8.0.2 or 1.18.0.0

    /**
     * Is -1 when the JSON entry has no firmware_version_simple; matches then compares by name
     * only.
     */
    private final int mVersionCode;  // e.g. 1005 or 1018?

    @NonNull
    private final String mComment;
    
    private final boolean mIsCurrentVersion; // Is this version the currently recommended version?
    
    private final boolean mIsBetaVersion;    // Is this version the beta test version?

    @Nullable
    private final String mPassword;  // Optional password required to access this version

    /**
     * Base URL without extension, built from the server, directory, an extra private segment when
     * a password is set, then name_vendor.version. The server string is joined with no separator,
     * so any slash between it and the directory must come from the server value.
     */
    private final String mDownloadUrl;
    
    /**
     * Every string argument except the password is trimmed or split here, so each must be non-null
     * or construction throws.
     */
    private FirmwareVersion(@NonNull String firmwareServer,
                            @NonNull String firmware_name, 
                            @NonNull String firmware_directory, 
                            @NonNull String firmware_vendor, 
                            @NonNull String firmware_version, 
                            int firmware_version_simple, 
                            String firmware_comment, 
                            boolean firmware_current_version, 
                            boolean firmware_beta_version, 
                            @Nullable String firmware_password) {
        
        mName = firmware_name.trim();
        mDirectory = firmware_directory.trim();
        mVendor = firmware_vendor.trim();
        mVersionName = fixVersionString(firmware_version);
        mVersionCode = firmware_version_simple;
        mComment = firmware_comment.trim();
        mIsCurrentVersion = firmware_current_version;
        mIsBetaVersion = firmware_beta_version;
        mPassword = firmware_password;
        
        mDownloadUrl = firmwareServer
                + mDirectory + "/"
                + (firmware_password != null ? "/private/" : "")
                + mName + "_" + mVendor + "." + mVersionName;
    }
    
    @NonNull
    public String getComment() {
        return mComment;
    }
    
    @NonNull
    public String getDirectory() {
        return mDirectory;
    }

    /**
     * Picks the extension for both the URL and the local file: ".bin" or ".WFFirmware".
     */
    public enum FirmwareFileType {
        BIN,
        WFFIRMWARE
    }
    
    /**
     * Builds dataDir/directory/name_vendor.version plus extension. The parts come from the parsed
     * JSON, so the path is checked before use.
     */
    @NonNull
    public File getDownloadFile(@NonNull Context context, @NonNull FirmwareFileType firmwareFileType) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir).append("/");
        sb.append(mDirectory).append("/");
        sb.append(mName).append("_");
        sb.append(mVendor).append(".");
        sb.append(mVersionName);
        switch (firmwareFileType) {
        case BIN:
            sb.append(".bin");
            break;
        case WFFIRMWARE:
            sb.append(".WFFirmware");
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + firmwareFileType);
        }
        File file = new File(sb.toString());
        // A directory or name holding ".." segments could resolve outside the data directory; such
        // a path throws instead of returning a File.
        if (!isWithinDirectory(new File(context.getApplicationInfo().dataDir), file)) {
            throw new IllegalArgumentException("Firmware file outside data directory: " + sb);
        }
        return file;
    }

    /**
     * Canonical paths resolve "..", "." and links before comparing. Adding the separator to the
     * prefix keeps "/data/app2/x" from passing for base "/data/app". If either path cannot be
     * resolved the answer is false, so getDownloadFile throws.
     */
    private static boolean isWithinDirectory(@NonNull File baseDir, @NonNull File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    @NonNull
    public String getDownloadUrl(@NonNull FirmwareFileType firmwareFileType) {
        switch (firmwareFileType) {
        case BIN:
            return mDownloadUrl + ".bin";
        case WFFIRMWARE:
            return  mDownloadUrl + ".WFFirmware";
        default:
            throw new AssertionError("Unexpected enum constant " + firmwareFileType);
        }
    }
    
    @NonNull
    public String getName() {
        return mName;
    }
    
    @NonNull
    public String getVendor() {
        return mVendor;
    }

    @NonNull
    public String getVersion() {
        return mVersionName;
    }
    
    public int getVersionCode() {
        return mVersionCode;
    }
    
    /**
     * An exact name match wins first. Otherwise the argument counts only as a code: it must
     * convert to something other than -1 and equal mVersionCode, e.g. with code 1018, "1018"
     * matches.
     */
    public boolean matches(@NonNull String versionNameOrCode) {
        if (mVersionName.equals(versionNameOrCode)) {
            return true;
        } else if (mVersionCode == -1) {
            return false;
        }else {
            int versionCode = Convert.toInt(versionNameOrCode, -1);
            if (versionCode != -1) {
                return  (versionCode == mVersionCode);
            } else {
                return false;
            }
        }
    }    
    
    @NonNull
    private static String fixVersionString(@NonNull String fs) {
        String[] els = fs.split("\\.");
        if (els.length == 4) {
            return els[1] + "." + els[2] + "." + els[3];
        } else {
            return fs;
        }
    }

    public boolean isBetaVersion() {
        return mIsBetaVersion;
    }
    
    @Nullable
    public String getPassword() {
        return mPassword;
    }

    public boolean isCurrentVersion() {
        return mIsCurrentVersion;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory + ", mVendor=" + mVendor + ", mVersionName=" + mVersionName + "," + " "
                + "mComment=" + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion + ", mIsBetaVersion=" + mIsBetaVersion + "]";
    }

    /**
     * Returns null only when the whole text is not a JSON array; bad elements inside it are logged
     * and left out. The regexes remove a comma followed only by whitespace before "}" or "]", so
     * {"a":1,} becomes {"a":1} before parsing.
     */
    @Nullable
    public static List<FirmwareVersion> fromJson(@NonNull Context context, String json) {
        // The files stand on the firmware server that HardwareConnectorCfg names.
        final String firmwareServer = new HardwareConnectorCfg(context).getFirmwareServer();

        // Remove trailing commas before closing braces and brackets
        String jsonFixed = json.replaceAll(",\\s*?\\}", "\\}")
                .replaceAll(",\\s*?\\]", "\\]")
                ;
        
        try {
            JSONArray jarr = new JSONArray(jsonFixed);
            
            List<FirmwareVersion> firmwareVersions = new ArrayList<FirmwareVersion>();
            
            int length = jarr.length();
            for (int i = 0; i < length; i++){
                try {
                    JSONObject job = jarr.getJSONObject(i);
                    assert (job != null);
                    
                    // getString throws JSONException for any missing required key; the catch below
                    // logs it and moves to the next element.
                    String name = job.getString("firmware_name");
                    String directory = job.getString("firmware_directory");
                    String vendor = job.getString("firmware_vendor");
                    String version = job.getString("firmware_version");
                    String comment = job.getString("firmware_comment");
                    
                    // Optional keys fall back to code -1, both flags false and no password. A
                    // present flag that is not a boolean throws and skips the element.
                    int versionSimple = job.optInt("firmware_version_simple", -1);
                    boolean currentVersion = job.has("firmware_current_version") ? job.getBoolean("firmware_current_version") : false;
                    boolean betaVersion    = job.has("firmware_beta_version")    ? job.getBoolean("firmware_beta_version") : false;
                    String password        = job.has("firmware_password")        ? job.getString("firmware_password") : null;
                    
                    assert (name != null);
                    assert (directory != null);
                    assert (vendor != null);
                    assert (version != null);
                    assert (comment != null);

                    FirmwareVersion firmwareVersion = new FirmwareVersion(firmwareServer, name, directory, vendor, version, versionSimple, comment, 
                            currentVersion, betaVersion, password);
                    
                    firmwareVersions.add(firmwareVersion);
                } catch (JSONException e) {
                    L.e("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();
                }
            }
            
            // Sort firmwareVersions in ascending version string order lowest first
            Collections.sort(firmwareVersions, new Comparator<FirmwareVersion>() {
                @Override
                public int compare(@NonNull FirmwareVersion lhs, @NonNull FirmwareVersion rhs) {
                    // Compares the shortened version strings character by character, so "1.10.0"
                    // sorts before "1.9.0".
                    return lhs.getVersion().compareTo(rhs.getVersion());
                }
            });
            
            return firmwareVersions;
        } catch (JSONException e) {
            L.e("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
