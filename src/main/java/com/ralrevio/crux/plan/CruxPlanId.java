/*
 * Identifies a plan by its provider type plus a provider-specific id string. The object is
 * immutable, and equals and hashCode both use exactly these two fields. encode writes a format
 * marker, the provider code as one unsigned byte and the id as a null-terminated string. decode
 * reads the same fields in the same order and returns null instead of throwing. populateBundle and
 * fromBundle store those bytes in an Android Bundle under the caller's key with ".CruxPlanId"
 * appended.
 */
package com.ralrevio.crux.plan;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CruxPlanId {

    @NonNull
    private static final Logger L = new Logger("CruxPlanId");

    @NonNull
    private final CruxPlanProviderType mCruxPlanProviderType;

    @NonNull
    private final String mProviderId;

    public CruxPlanId(@NonNull CruxPlanProviderType cruxPlanProviderType,
                      @NonNull String providerId) {

        mCruxPlanProviderType = cruxPlanProviderType;
        mProviderId = providerId;
    }

    // -----------------------------------------------------------------------------------------
    // Serialization methods
    // -----------------------------------------------------------------------------------------

    @NonNull
    public byte[] encode() {
        Encoder e = new Encoder();

        // decode calls d.format(0) at the same point, so any change to this layout must be made in
        // both methods.
        e.format(0);
        e.uint8(mCruxPlanProviderType.getCode());
        e.stringWithNull(mProviderId);

        return e.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CruxPlanId that = (CruxPlanId) o;

        if (mCruxPlanProviderType != that.mCruxPlanProviderType) return false;
        if (!mProviderId.equals(that.mProviderId)) return false;

        return true;
    }

    @NonNull
    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public int hashCode() {
        // This is the usual 31-multiplier combination, and it is consistent with equals because it
        // uses the same two fields.
        int result = mCruxPlanProviderType.hashCode();
        result = 31 * result + mProviderId.hashCode();
        return result;
    }

    public void populateBundle(@NonNull Bundle bundle, @NonNull String key) {
        // The suffix lets several ids share one Bundle under different keys; fromBundle has to be
        // given the same key to find the bytes.
        bundle.putByteArray(key + ".CruxPlanId", encode());
    }

    @Override
    @NonNull
    public String toString() {
        return "CruxPlanId [" + mCruxPlanProviderType + ":" + mProviderId + ']';
    }

    @Nullable
    public static CruxPlanId decode(@NonNull Decoder d) {

        try {
            // A buffer with exactly one byte left is treated as carrying no id, and null is
            // returned without reading further.
            if (d.remaining() == 1) {
                return null;
            }

            d.format(0);
            int cruxPlanProviderTypeCode = d.uint8();
            CruxPlanProviderType cruxPlanProviderType = CruxPlanProviderType.fromCode(cruxPlanProviderTypeCode);
            // An unknown provider code is logged and yields null, so callers must handle a missing
            // id.
            if (cruxPlanProviderType == null) {
                L.e("decode invalid cruxPlanProviderTypeCode", cruxPlanProviderTypeCode);
                return null;
            }

            String providerId = d.stringWithNull();

            return new CruxPlanId(cruxPlanProviderType, providerId);

        } catch (Exception e) {
            // Any exception raised while decoding is logged and turned into null, so decode never
            // throws to its caller.
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static CruxPlanId fromBundle(@NonNull Bundle bundle, @NonNull String key) {
        byte[] bytes = bundle.getByteArray(key + ".CruxPlanId");
        // A Bundle with no bytes under this key yields null without attempting a decode.
        if (bytes == null) {
            return null;
        } else {
            return decode(new Decoder(bytes));
        }
    }
}
