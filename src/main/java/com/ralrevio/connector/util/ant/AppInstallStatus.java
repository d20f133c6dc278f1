/*
 * Describes one app by display name and package ID, and answers install, version and store-link
 * questions about it by handing the ID to PackageUtils.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

public class AppInstallStatus {

    private final String displayName;

    private final String storeId;

    /**
     * Construction is limited to this package; the ID is required, while a null name is accepted.
     */
    AppInstallStatus(String name, String id) {
        if (null == id)
            throw new IllegalArgumentException("Must provide Store ID");
        displayName = name;
        storeId = id;
    }

    public final String getName(Context ctx) {
        return displayName;
    }

    public final String getStoreId() {
        return storeId;
    }

    public boolean isInstalled(Context ctx) {
        return PackageUtils.isPackageInstalled(ctx, storeId);
    }

    /**
     * Returns the placeholder text from PackageUtils instead of null when the app is not
     * installed.
     */
    public String getVersion(Context ctx) {
        return PackageUtils.getVersionName(ctx, storeId);
    }

    public void goToStore(Context ctx) {
        PackageUtils.openStore(ctx, storeId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((storeId == null) ? 0 : storeId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppInstallStatus other = (AppInstallStatus) obj;
        if (storeId != other.storeId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Produces the name followed by the ID in parentheses, e.g. ANT
        // Service(com.dsi.ant.service.socket).
        StringBuilder sb = new StringBuilder(displayName);
        sb.append("(").append(storeId).append(")");
        return sb.toString();
    }

}
