/*
 * Base for objects that register one BroadcastReceiver for a set of actions and forward matching
 * intents to onReceive while running. start stores the context, lets the subclass fill an
 * IntentFilter, and asks the subclass to register with it. stop asks the subclass to unregister
 * and then clears the context. A non-null context acts as the running flag, and it is checked
 * again on every delivery, so intents that arrive after stop are only logged. The static helpers
 * store values of one type as extras keyed "value0", "value1" and so on, and the extract methods
 * read them back in order.
 */
package com.ralrevio.common.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A base class for listening for Android Intents.
 */
public abstract class IntentListener {

    private static final Logger logger = new Logger("IntentListener");

    /**
     * Prefix for the numbered extras; the decimal index is appended to it.
     */
    private static final String VALUE_KEY = "value";

    /**
     * Null means stopped; only start sets this field and only stop clears it.
     */
    @Nullable
    private Context context;

    /**
     * One receiver exists for the object's whole life; it is protected so subclass register and
     * unregister code can pass this same instance both times.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped without reaching dispatchOnReceive.
            if (action != null)
                dispatchOnReceive(action, intent);
        }
    };

    protected abstract void onReceive(@NonNull String action, @NonNull Intent intent);

    protected abstract void populateFilter(@NonNull IntentFilter filter);

    protected abstract void unregisterReceiver();

    protected abstract void registerReceiver(IntentFilter filter);

    /**
     * @return true if started successfully
     */
    public boolean start(Context inContext) {
        logger.d("start");
        // A second start while running is refused and keeps the first context.
        if (context == null) {
            // The context is stored before populateFilter and registerReceiver run, so subclasses
            // can call getContext during registration.
            context = inContext;
            IntentFilter intentFilter = new IntentFilter();
            populateFilter(intentFilter);
            registerReceiver(intentFilter);
            return true;
        } else {
            logger.d("start already started");
            return false;
        }
    }

    /**
     * @return true if stopped successfully.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean stop() {
        logger.d("stop");
        if (context != null) {
            // Unregistering happens before the context is cleared, so subclass unregister code can
            // still use getContext.
            unregisterReceiver();
            context = null;
            return true;
        } else {
            logger.d("stop already stopped");
            return false;
        }
    }

    public final boolean isRunning() {
        return (context != null);
    }

    @Nullable
    protected Context getContext() {
        return context;
    }

    private void dispatchOnReceive(@NonNull String action, @NonNull Intent intent) {
        logger.v("dispatchOnReceive", action);
        // Intents delivered after stop find the context null and are logged instead of dispatched.
        if (isRunning()) {
            onReceive(action, intent);
        } else {
            logger.w("dispatchOnReceive unexpected intent while stopped", action);
        }
    }

    // //////////////////////////////////////////////////////////
    // Static helpers to easily create / parse broadcast intents
    // carrying values of type bitmap / boolean / float / integer / string
    // //////////////////////////////////////////////////////////

    @NonNull
    public static Intent createBitmapIntent(@NonNull String action, @NonNull Bitmap... values) {
        Intent intent = new Intent(action);
        int valueCount = 0;
        for (Bitmap value : values) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; each bitmap is carried as
            // its PNG bytes.
            value.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] byteArray = stream.toByteArray();
            // For example, two bitmaps are stored under "value0" and "value1"; the numbering
            // starts at 0 in every intent.
            intent.putExtra(VALUE_KEY + valueCount, byteArray);
            valueCount++;
        }
        return intent;
    }

    @NonNull
    public static Intent createBooleanIntent(@NonNull String action, @NonNull boolean... values) {
        Intent intent = new Intent(action);
        int valueCount = 0;
        for (boolean value : values) {
            intent.putExtra(VALUE_KEY + valueCount, value);
            valueCount++;
        }
        return intent;
    }

    @NonNull
    public static Intent createFloatIntent(@NonNull String action, @NonNull float... values) {
        Intent intent = new Intent(action);
        int valueCount = 0;
        for (float value : values) {
            intent.putExtra(VALUE_KEY + valueCount, value);
            valueCount++;
        }
        return intent;
    }

    @NonNull
    public static Intent createIntegerIntent(@NonNull String action, @NonNull int... values) {
        Intent intent = new Intent(action);
        int valueCount = 0;
        for (int value : values) {
            intent.putExtra(VALUE_KEY + valueCount, value);
            valueCount++;
        }
        return intent;
    }

    @NonNull
    public static Intent createStringIntent(@NonNull String action, @NonNull String... values) {
        Intent intent = new Intent(action);
        int valueCount = 0;
        for (String value : values) {
            intent.putExtra(VALUE_KEY + valueCount, value);
            valueCount++;
        }
        return intent;
    }

    @NonNull
    protected static Bitmap[] extractBitmaps(@NonNull Intent intent) {
        List<Bitmap> tmp = new ArrayList<>();

        int i = 0;
        // Reading stops at the first missing index, so values must be numbered from 0 with no
        // gaps; an intent without "value0" gives an empty array.
        while (intent.hasExtra(VALUE_KEY + i)) {
            byte[] byteArray = intent.getByteArrayExtra(VALUE_KEY + i);
            // decodeByteArray returns null for bytes it cannot decode, and that null is stored in
            // the result.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            tmp.add(bitmap);
            i++;
        }

        Bitmap[] bitmapArray = new Bitmap[tmp.size()];
        for (i = 0; i < tmp.size(); i++) {
            bitmapArray[i] = tmp.get(i);
        }

        return bitmapArray;
    }

    protected static @NonNull
    boolean[] extractBooleans(@NonNull Intent intent) {
        List<Boolean> tmp = new ArrayList<>();

        int i = 0;
        while (intent.hasExtra(VALUE_KEY + i)) {
            // The key is known to exist, so the false default applies only when the extra has
            // another type.
            tmp.add(intent.getBooleanExtra(VALUE_KEY + i, false));
            i++;
        }

        boolean[] booleans = new boolean[tmp.size()];
        for (i = 0; i < tmp.size(); i++) {
            booleans[i] = tmp.get(i);
        }

        return booleans;
    }

    @NonNull
    protected static float[] extractFloats(@NonNull Intent intent) {
        List<Float> tmp = new ArrayList<>();

        int i = 0;
        while (intent.hasExtra(VALUE_KEY + i)) {
            // As with booleans, 0 appears only when the extra under this key is not a float.
            tmp.add(intent.getFloatExtra(VALUE_KEY + i, 0));
            i++;
        }

        float[] floats = new float[tmp.size()];
        for (i = 0; i < tmp.size(); i++) {
            floats[i] = tmp.get(i);
        }

        return floats;
    }

    protected static @NonNull
    int[] extractIntegers(@NonNull Intent intent) {
        List<Integer> tmp = new ArrayList<>();

        int i = 0;
        while (intent.hasExtra(VALUE_KEY + i)) {
            tmp.add(intent.getIntExtra(VALUE_KEY + i, 0));
            i++;
        }

        int[] ints = new int[tmp.size()];
        for (i = 0; i < tmp.size(); i++) {
            ints[i] = tmp.get(i);
        }

        return ints;
    }

    @NonNull
    protected static String[] extractStrings(@NonNull Intent intent) {
        List<String> tmp = new ArrayList<>();

        int i = 0;
        while (intent.hasExtra(VALUE_KEY + i)) {
            // getStringExtra gives null when the extra under this key is not a String.
            tmp.add(intent.getStringExtra(VALUE_KEY + i));
            i++;
        }

        String[] Strings = new String[tmp.size()];
        for (i = 0; i < tmp.size(); i++) {
            Strings[i] = tmp.get(i);
        }

        return Strings;
    }
}
