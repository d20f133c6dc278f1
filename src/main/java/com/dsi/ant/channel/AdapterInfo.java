package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;

import java.util.UUID;

/**
 * Class to provide information about an ANT Adapter
 */
public final class AdapterInfo implements Parcelable {
    
    private static final String TAG = AdapterInfo.class.getSimpleName();
    
    /** The UUID used for adapters that cannot provide their IDs.  Intended to be used for internal purposes. */
    private static final UUID DEFAULT_INVALID_ADAPTER_ID = new UUID(-1, -1);

    /**
     * Parcelling version which supports parsing of a Parcel that only includes
     * the AdapterInfo contents prior to version 2.
     */
    private static final int PARCEL_VERSION_INITIAL = 1;

    /**
     * Parcelling version which supports parsing of a Parcel that only includes
     * the AdapterInfo contents up to and including version 2.
     */
    private static final int PARCEL_VERSION_CONTINUOUS_SCAN = 2;

    private final int mCurrentParcelVersion;

    // Members
    private String mVersionString;
    private Capabilities mCapabilities;
    private boolean mIsBuiltIn;
    /**
     * Stays at the all-ones UUID until setAdapterId is called, since neither constructor assigns
     * it.
     */
    private UUID mAdapterId = DEFAULT_INVALID_ADAPTER_ID;
    private Boolean mContinuousScanSupported;

    /**
     * Constructor
     * 
     * @param versionString
     * @param capabilities
     * @param isBuiltIn
     * @param continuousScanSupported {@code true} if Continuous Scan functionality is supported by this adapter without interfering
     *          with that of existing {@link AntChannel}s, otherwise {@code false}.
     */
    public AdapterInfo(String versionString, Capabilities capabilities, boolean isBuiltIn, boolean continuousScanSupported) {
        mVersionString = versionString;
        mCapabilities = capabilities;
        mIsBuiltIn = isBuiltIn;
        mContinuousScanSupported = continuousScanSupported;
        // Objects built here always write the newest layout, version 2, including the continuous
        // scan field.
        mCurrentParcelVersion = PARCEL_VERSION_CONTINUOUS_SCAN;
    }

    /**
     * @return true if ANT is available as part of the base device functionality;
     *         false if implementation is available through accessory enumeration,
     *         for example, through an add-on device (eg. USB ANT Stick).
     */
    public boolean isBuiltIn() {
        return mIsBuiltIn;
    }
    
    /**
     * @return Returns a string describing the version of ANT-API/ANT-Radio-Service
     */
    public String getVersionString() {
        return mVersionString;
    }

    /**
     * @return Returns the list of capabilities supported by this adapter
     */
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
    
    /**
     * @return Returns a UUID associated with this ANT adapter.
     */
    public UUID getAdapterId() {
        return mAdapterId;
    }

    /**
     * Intended to be called internally, and should only be used for such. Not part of the public SDK interface
     * 
     * @param adapterId
     * @hide
     */
    void setAdapterId(UUID adapterId) {
        mAdapterId = adapterId;
    }

    /**
     * @return {@code true} if an ANT Adapter supports an AntContinuousScanController which only fails during initial
     *          AntContinuousScanController creation when an ANT Adapter is already in use by another client.
     *          {@code null} for pre-v2 Parcel recipients.  This value is only intended to be used internally.
     */
    public Boolean isContinuousScanSupported() {
        return mContinuousScanSupported;
    }

    // Other overrides
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Packed length and parcel version included so future versions can add
        // to but not otherwise change the contents of the parcel.
        final ParcelPacker packer = new ParcelPacker(p);
        // The write order here must match the read order in readFromParcel field for field,
        // because Parcel values carry no names.
        p.writeInt(mCurrentParcelVersion);
        p.writeString(mVersionString);
        p.writeValue(mIsBuiltIn);
        p.writeValue(mAdapterId);
        
        // The Capabilities parcelable gets its own packed block, nested inside the outer one.
        final ParcelPacker packer2 = new ParcelPacker(p);
        p.writeParcelable(mCapabilities, flags);
        packer2.finish();

        // An object read from a version 1 parcel keeps version 1, so writing it again leaves this
        // field out and stays readable by version 1 readers.
        if (mCurrentParcelVersion >= PARCEL_VERSION_CONTINUOUS_SCAN) {
            p.writeValue(mContinuousScanSupported);
        }
        
        packer.finish();
    }

    /**
     * Reads the contents of this object from the given Parcel.
     * 
     * @return the parcel version used to decode the contents
     */
    public int readFromParcel(Parcel source) {
        // Packed length and parcel version included so future versions can add
        // to but not otherwise change the contents of the parcel.
        // (Would need to add something smarter for a custom data types (eg. a
        // future Parcelable field embedded in this Parcel)
        final ParcelUnpacker unpacker = new ParcelUnpacker(source);
        int parcelVersion = source.readInt();
        // Newer parcels are read with the version 2 layout. Fields added after version 2 are left
        // for the outer unpacker to pass over. For example, an incoming version 3 is returned and
        // stored as 2.
        if (parcelVersion > PARCEL_VERSION_CONTINUOUS_SCAN) {
            Log.i(TAG, "Decoding version " + parcelVersion + " AntContinuousScanController parcel with version " +
                PARCEL_VERSION_CONTINUOUS_SCAN + " parser."
            );
            parcelVersion = PARCEL_VERSION_CONTINUOUS_SCAN;
        }

        mVersionString = source.readString();
        // The value is unboxed into a primitive, so a null here would throw. writeToParcel always
        // boxes a primitive, so it never writes null.
        mIsBuiltIn = (Boolean) source.readValue(Boolean.class.getClassLoader());
        mAdapterId = (UUID) source.readValue(UUID.class.getClassLoader());
        
        final ParcelUnpacker unpacker2 = new ParcelUnpacker(source);
        mCapabilities = source.readParcelable(Capabilities.class.getClassLoader());
        unpacker2.finish();

        switch (parcelVersion) {
            case PARCEL_VERSION_INITIAL:
                // A version 1 parcel has no such field, so null marks the support as unknown
                // rather than false.
                mContinuousScanSupported = null;
                break;

            default:
                mContinuousScanSupported = (Boolean) source.readValue(Boolean.class.getClassLoader());
                break;
        }
        
        unpacker.finish();
        return parcelVersion;
    }

    /**
     * Internal constructor used by Creator
     */
    private AdapterInfo(Parcel source) {
        // The decoded version, capped at 2, is kept so that writeToParcel writes the same layout
        // back.
        mCurrentParcelVersion = readFromParcel(source);
    }

    /**
     * Required field for a Parcelable object
     */
    public static final Parcelable.Creator<AdapterInfo> CREATOR =
    new Parcelable.Creator<AdapterInfo>() {
        @Override
        public AdapterInfo createFromParcel(Parcel p) {
            return new AdapterInfo(p);
        }

        @Override
        public AdapterInfo[] newArray(int size) {
            return new AdapterInfo[size];
        }
    };

}
