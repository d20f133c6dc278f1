package com.ralrevio.crux.plan.editor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;

/**
 * CruxPlanStreamEditor represents an editor for the corresponding Crux Plan stream.
 */
public class CruxPlanStreamEditor extends CruxObject {

    /**
     * Logger shared by all stream editors; L() hands it to the base class.
     */
    @NonNull
    private static final Logger L = new Logger("CruxPlanStreamEditor");

    /**
     * Array that is returned when we have a problem/error.
     */
    @NonNull
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    //#########################################################################
    // CTOR
    
    public CruxPlanStreamEditor(long cObj) {
        // cObj is the stream handle from the plan editor. create_cpp_obj builds this editor's own
        // handle from it, and that handle is the one released in onDestroyCppObj.
        initCppObj(create_cpp_obj(cObj));
    }

    //#########################################################################
    // PUBLIC

    /**
     * Adds a new interval to this stream.
     * 
     * @return the new interval, or NULL if it could not be added
     */
    @Nullable
    public CruxPlanIntervalEditor addInterval() {
        // A handle of 0 means no interval was added. Any other value is wrapped in a new editor.
        final long cObj = add_new_interval(mCppObj);
        if (cObj == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cObj);
        }
    }

    /**
     * Deletes the interval at the given index from the stream
     * @param intervalIdx the index of the interval to remove.
     * @return true if deleted and false if not
     */
    public boolean deleteInterval(int intervalIdx) {
        return delete_interval(mCppObj, intervalIdx);
    }

    /**
     * Gets the interval specified by the index.
     * 
     * @return the interval, or null if there is none at the index
     */
    @Nullable
    public CruxPlanIntervalEditor getInterval(int index) {
        // Each call builds a new wrapper, so two calls for the same index give distinct Java
        // objects.
        final long cObj = get_interval(mCppObj, index);
        if (cObj == 0) {
            return null;
        }

        return new CruxPlanIntervalEditor(cObj);
    }

    /**
     * @return count of the intervals in this stream
     */
    public int getIntervalCount() {
        return get_interval_count(mCppObj);
    }

    /**
     * @return the intervals of this stream or an empty array
     */
    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getIntervals() {
        // The id links the native get_intervals call to the response read below. The native call
        // must run first.
        final int requestId = nextRequestId();

        if (!get_intervals(mCppObj, requestId)) {
            L.e("getIntervals get_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        final CruxResponse cruxResponse = getCruxResponse(requestId);

        if (cruxResponse == null) {
            L.e("getIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        // The key must match the name the native side uses when filling the response.
        final CruxResponseArray c_intervals = cruxResponse.getArray("get_intervals");
        if (c_intervals == null) {
            L.e("getIntervals no intervals");
            return EMPTY_INTERVALS;
        }

        Array<CruxPlanIntervalEditor> j_intervals = new Array<>();
        for (Object o : c_intervals) {
            // Entries that are not Long handles are logged and skipped, so the result can be
            // shorter than getIntervalCount.
            if (!(o instanceof Long)) {
                L.e("getIntervals not a long", o);
            } else {
                final long nativeIntervalObj = (Long)o;
                final CruxPlanIntervalEditor j_interval = new CruxPlanIntervalEditor(nativeIntervalObj);
                j_intervals.add(j_interval);
            }
        }
        return new ReadOnlyArray<>(j_intervals);
    }

    /**
     * Moves an interval at the specified source index to the specified target index.
     */
    public boolean moveInterval(int fromIndex, int toIndex) {

        // Index checks are left to the native call; false is returned when the move is not made.
        L.v("moveInterval", fromIndex, toIndex);

        return move_interval(mCppObj, fromIndex, toIndex);
    }

    //#########################################################################
    // PROTECTED

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the handle created in the constructor.
        destroy_cpp_obj(cppObj);
    }

    //#########################################################################
    // JNI

    private native long create_cpp_obj(long cObj);

    private native boolean delete_interval(long cppObj, int index);
    private native long add_new_interval(long cppObj);

    private native long get_interval(long cppObj, int index);
    private native int get_interval_count(long cppObj);
    private native boolean get_intervals(long cppObj, int requestId);

    private native boolean move_interval(long cppObj, int fromIndex, int toIndex);

    private native void destroy_cpp_obj(long cppObj);
}
