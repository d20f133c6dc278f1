/*
 * Identifies one period of workout data as a period type plus an integer index code, with shared
 * constants for the current, last, lowest and highest lap or interval and for the whole workout or
 * total. Instances compare by value through equals and hashCode, so they can serve as map keys.
 * The same pair is written and read in two forms: a binary layout through encode and
 * createStdPeriod(Decoder), and a JSON object through toJson and createStdPeriod(JSONObject). Each
 * writer and its reader must stay in step field for field.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import org.json.JSONException;
import org.json.JSONObject;

// Defines a period, immutable object
public class CruxPeriodDefn {

    /**
     * LOWEST and HIGHEST sit at the top of the int range, so a code equal to either is read as a
     * marker rather than a position. Both are non-negative, so getIndex returns them unchanged and
     * callers must test for them first.
     */
    public static final int LOWEST = Integer.MAX_VALUE;
    public static final int HIGHEST = Integer.MAX_VALUE - 1;

    /**
     * Negative codes count back from the end through getIndex: -1 resolves to total - 1 and -2 to
     * total - 2. WORKOUT and TOTAL use 0, which toString ignores.
     */
    public static final CruxPeriodDefn CURRENT_INTERVAL = new CruxPeriodDefn(CruxPeriodType.INTERVAL, -1);
    public static final CruxPeriodDefn CURRENT_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -1);
    public static final CruxPeriodDefn LAST_INTERVAL = new CruxPeriodDefn(CruxPeriodType.INTERVAL, -2);
    public static final CruxPeriodDefn LAST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -2);
    public static final CruxPeriodDefn WORKOUT = new CruxPeriodDefn(CruxPeriodType.WORKOUT, 0);
    public static final CruxPeriodDefn TOTAL = new CruxPeriodDefn(CruxPeriodType.TOTAL, 0);

    public static final CruxPeriodDefn LOWEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, LOWEST);
    public static final CruxPeriodDefn HIGHEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, HIGHEST);

    public static final CruxPeriodDefn LOWEST_INTERVAL = new CruxPeriodDefn(CruxPeriodType.INTERVAL, LOWEST);
    public static final CruxPeriodDefn HIGHEST_INTERVAL = new CruxPeriodDefn(CruxPeriodType.INTERVAL, HIGHEST);

    @NonNull
    private final CruxPeriodType periodType;

    private final int indexCode; // multi use field - index (negative counts from the end), HIGHEST or LOWEST

    public CruxPeriodDefn(@NonNull CruxPeriodType periodType, int indexCode) {
        this.periodType = periodType;
        this.indexCode = indexCode;
    }

    /**
     * Equality needs the same runtime class as well as the same type and code. hashCode combines
     * the same two fields, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        CruxPeriodDefn other = (CruxPeriodDefn) obj;

        return indexCode == other.indexCode && periodType == other.periodType;
    }

    /**
     * Index relates to period number
     * 
     * @param total total number of periods of the same type
     * @return the index code if not negative, otherwise the index counted back from total
     */
    public int getIndex(int total) {
        // With 5 laps, CURRENT_LAP gives 5 - 1 = 4 and LAST_LAP gives 3. No range check is made,
        // so a code of -7 gives -2.
        return indexCode >= 0 ? indexCode : total + indexCode;
    }

    @NonNull
    public CruxPeriodType getStdPeriodType() {
        return periodType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + indexCode;
        // An enum's hashCode is its identity hash, which can differ between process runs, so these
        // hash values should not be stored.
        result = prime * result + periodType.hashCode();

        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The period type is stored by its numeric code rather than its enum name, so renaming a
        // constant keeps stored JSON readable.
        json.put("periodType", periodType.getCode());
        json.put("indexCode", indexCode);
        return json;
    }

    @Override
    public String toString() {
        // WORKOUT and TOTAL print without the index code. The default branch is reached only by a
        // CruxPeriodType value that has no case here.
        switch (periodType) {
            case TOTAL:
                return "StdPeriod [" + periodType + "]";

            case LAP:
            case INTERVAL:
                if (indexCode == HIGHEST) {
                    return "StdPeriod [" + periodType + " HIGHEST]";
                } else if (indexCode == LOWEST) {
                    return "StdPeriod [" + periodType + " LOWEST]";
                } else if (indexCode >= 0) {
                    return "StdPeriod [" + periodType + " " + indexCode + "]";
                } else {
                    return "StdPeriod [" + periodType + " " + (-indexCode) + " from end]";
                }

            case WORKOUT:
                return "StdPeriod [" + periodType + "]";

            default:
                throw new AssertionError();
        }
    }

    public static CruxPeriodDefn createStdPeriod(@NonNull Decoder decoder) throws Exception {
        // The binary layout, in order, is: a format byte that must be 0, the period type code
        // byte, a sign flag, then the unsigned 32-bit magnitude of the index code. encode writes
        // the same sequence.
        int format = decoder.uint8();
        if (format == 0) {
            final int periodTypeCode = decoder.uint8();
            final CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
            if (periodType == null) {
                throw new Exception("Invalid periodTypeCode " + periodTypeCode);
            }
            boolean pos = decoder.bool();
            long indexCode = decoder.uint32();

            if (!pos) {
                // A false flag means negative, so a stored 2 with false becomes -2. A zero
                // magnitude stays 0 whatever the flag.
                indexCode *= -1;
            }

            return new CruxPeriodDefn(periodType, (int) indexCode);
        } else {
            throw new Exception("Invalid format " + format);
        }
    }

    public int getIndexCode() {
        return indexCode;
    }

    /**
     * Create a period defn from json data
     * 
     * @param json json encoding - get from toJson()
     * @return new object
     * @throws JSONException if decoding fails
     */
    public static CruxPeriodDefn createStdPeriod(@NonNull JSONObject json) throws JSONException {
        final int periodTypeCode = json.getInt("periodType");
        final CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
        if (periodType == null) {
            throw new JSONException("Invalid periodTypeCode " + periodTypeCode);
        }
        final int indexCode = json.getInt("indexCode");
        return new CruxPeriodDefn(periodType, indexCode);
    }

    public void encode(@NonNull Encoder encoder) {
        final int format = 0;
        encoder.uint8(format);
        encoder.uint8(periodType.getCode());
        // Zero is written with the flag false, and decoding still gives 0. LAST_LAP writes false
        // and 2; HIGHEST_LAP writes true and Integer.MAX_VALUE - 1.
        boolean pos = indexCode > 0;
        encoder.bool(pos);
        encoder.uint32(Math.abs(indexCode));
    }

}
