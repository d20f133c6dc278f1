package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;

import java.util.UUID;

/**
 * A class that encapsulates information about an ANT Adapter.
 */
public final class AdapterInfo implements Parcelable
{
    private static final String TAG = AdapterInfo.class.getSimpleName();

    /**
     * Token used to mark an unknown adapter
     */
    private static final UUID DEFAULT_ADAPTER_ID = new UUID(-1L, -1L);

    private final int version;
    private String versionString;
    private Capabilities capabilities;
    private boolean builtIn;
    private UUID adapterId = DEFAULT_ADAPTER_ID;
    private Boolean continuousScanSupported;

    public AdapterInfo(String versionString, Capabilities capabilities, boolean isBuiltIn, boolean isContinuousScanSupported)
    {
        this.versionString = versionString;
        this.capabilities = capabilities;
        builtIn = isBuiltIn;
        continuousScanSupported = isContinuousScanSupported;
        // Version 2 makes writeToParcel append continuousScanSupported after the capabilities.
        version = 2;
    }

    /**
     * @return whether this is the built-in adapter or not.
     */
    public boolean isBuiltIn() {
        return builtIn;
    }

    /**
     * @return The version string for the adapter when this information was
     * captured.
     */
    public String getVersionString() {
        return versionString;
    }

    /**
     * @return The capabilities of the adapter
     */
    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @return The identifier of this ANT Adapter, used to infer the specific
     * transport in use
     */
    public UUID getAdapterId()
    {
    	return adapterId;
    }

    /**
     * @return the support of ANT Continuous scan mode
     * true = supported, false = not supported, unknown = null.
     */
    public Boolean isContinuousScanSupported()
    {
    	return continuousScanSupported;
    }

    private AdapterInfo(Parcel in)
    {
        // The version kept is the decoded one capped at 2, so a version 1 object is written back
        // out without the continuous scan field.
        this.version = readFromParcel(in);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here must match readFromParcel field for field, including the nested
        // packer around the capabilities.
        ParcelPacker basePack = new ParcelPacker(out);

        out.writeInt(version);
        out.writeString(versionString);
        out.writeValue(builtIn);
        out.writeValue(adapterId);
        ParcelPacker capabilitiesPack = new ParcelPacker(out);
        out.writeParcelable(capabilities, flags);
        capabilitiesPack.finish();
        if (version >= 2) {
            // Kept in step with the switch in readFromParcel.
            out.writeValue(continuousScanSupported); // Introduced in v2
        }
        basePack.finish();
    }

    /**
     * Reads the fields of this object from the given parcel.
     *
     * @return the parcel version used for decoding
     */
    public int readFromParcel(Parcel in)
    {
        ParcelUnpacker base = new ParcelUnpacker(in);

        int data_version = in.readInt();

        // Data from a newer writer is read with the version 2 layout, and 2 is what gets returned
        // and stored.
        if(data_version > 2) {
            Log.i(TAG, "Decoding version " + data_version + " AntContinuousScanController parcel with version " + 2 + " parser.");
            data_version = 2;
        }

        this.versionString = in.readString();
        this.builtIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.adapterId = (UUID) in.readValue(UUID.class.getClassLoader());
        ParcelUnpacker capabilitiesUnpacker = new ParcelUnpacker(in);
        this.capabilities = (Capabilities) in.readParcelable(Capabilities.class.getClassLoader());
        capabilitiesUnpacker.finish();
        // Only version 1 lacks the field and leaves it null, meaning unknown. Every other version,
        // including 0 or negative values, reads it.
        switch(data_version) {
            case 1:
                this.continuousScanSupported = null;
                break;
            default:
                // Added in v2
                this.continuousScanSupported = (Boolean) in.readValue(Boolean.class.getClassLoader());
                break;
        }
        base.finish();
        return data_version;
    }

    /** Creator used to unparcel instances. */
    public static final Parcelable.Creator<AdapterInfo> CREATOR = new Parcelable.Creator<AdapterInfo>() {
        @Override
        public AdapterInfo createFromParcel(Parcel in) {
            return new AdapterInfo(in);
        }

        @Override
        public AdapterInfo[] newArray(int size) {
            return new AdapterInfo[size];
        }
    };
}
