package com.dsi.ant.message.fromhost;

/**
 * Message: Load or Store encryption keys from NVM.
 */
public abstract class LoadOrStoreEncryptionKeyMessage extends AntMessageFromHost
{
    /** Operation code message offset. */
    public static final int OFFSET_OPERATION = 0;
    /** NVM key index message offset. */
    public static final int OFFSET_NVM_KEY_INDEX = OFFSET_OPERATION + 1;

    /** Max key index. */
    public static final int MAX_KEY_INDEX = 4;

    /**
     * Operation to be performed. Load or store.
     */
    public enum Operation
    {
        /**
         * Only LOAD (0) and STORE (1) have real raw values.
         */
        LOAD(0),
        STORE(1),
        /**
         * Sentinel returned by create() for any raw value that is neither 0 nor 1.
         */
        UNKNOWN(0xFFFF);

        private final int rawValue;

        private Operation(int rawValue)
        {
            this.rawValue = rawValue;
        }

        /** @return The raw value of this setting. */
        public int getRawValue()
        {
            return this.rawValue;
        }

        /**
         * Private helper so create() compares raw values in one place.
         */
        private boolean matchesRawValue(int rawValue)
        {
            return (rawValue == this.rawValue);
        }

        /** Returns the setting represented by the given raw value. */
        public static Operation create(int rawValue)
        {
            // Unmatched raw values resolve to UNKNOWN, never to null.
            Operation returnValue = UNKNOWN;
            for (int i = 0; i < allOperations.length; i++)
            {
                if (allOperations[i].matchesRawValue(rawValue))
                {
                    returnValue = allOperations[i];
                    break;
                }
            }
            return returnValue;
        }

        /**
         * Enum constants are initialized before this static field, so the array already holds all
         * three constants by the time create() can be called from outside.
         */
        private final static Operation[] allOperations = values();
    }

    /**
     * This class never assigns the field. It stays 0 unless a subclass sets it.
     */
    protected int mNvmKeyIndex;

    public int getNvmKeyIndex()
    {
        return mNvmKeyIndex;
    }
}
