package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

/**
 * Display device capability. Most settings come as a send request, a getter, and a Listener
 * callback that reports the device's answer.
 */
public interface Rflkt extends Capability {

    /**
     * Represents the result of a request to load a configuration.
     * <ul>
     * <li>SUCCESS indicates that the configuration was successfully loaded into the RFLKT device.
     * <li>LOAD_ALREADY_IN_PROGRESS indicates that an existing configuration load is in progress,
     * so this load request was likely initiated by a different facade.
     * <li>DEVICE_ERROR indicates that the RFLKT device has reported an error while loading the
     * configuration.
     * <li>TIMEOUT indicates that the device did not finish loading the configuration within the
     * allotted time. The RFLKT device may or may not have received some or all of the configuration
     * and visually indicated it's error state. At this point, the connection to the device is no
     * longer in a known state and should be reset.
     * <li>BUSY indicates that the RFLKT device currently can't accept a configuration load.
     * <li>CONNECTION_ERROR indicates that there was a bluetooth error while loading the
     * configuration. At this point, the connection to the device is no longer in a known state and
     * should be reset.
     * <li>CONFIG_ERROR indicates that the sdk was unable to finish loading the configuration. This
     * usually means that the configuration data is not valid.
     */
    public enum LoadConfigResult {
        /**
         * The constants are in name order, so ordinal() carries no meaning. Compare constants
         * directly or call success().
         */
        BUSY,

        CONFIG_ERROR,

        CONNECTION_ERROR,

        DEVICE_ERROR,

        LOAD_ALREADY_IN_PROGRESS,

        SUCCESS,

        TIMEOUT;

        /**
         * Only SUCCESS returns true. BUSY and LOAD_ALREADY_IN_PROGRESS also count as failures
         * here.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Different kinds of button presses
     */
    public enum ButtonPressType {
        DOUBLE,
        LONG,
        SINGLE;
    }

    /**
     * These callbacks report answers to the send requests below, as well as device events such as
     * button presses.
     */
    public interface Listener {

        public void onBacklightPercentReceived(int percent);

        public void onColorInvertedReceived(boolean inverted);

        /**
         * Called when configuration versions are determined to be mismatched between the client
         * and device.
         */
        public void onConfigVersionsReceived(int[] versions);

        /**
         * Sets the response of the current date
         */
        @Deprecated
        public void onDateReceived(Calendar date);

        /**
         * sendSetDisplayOptions takes the same four option types, and the four getters return
         * them.
         */
        public void onDisplayOptionsReceived(
                DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
                DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

        /**
         * Sets the response of the load progress percent
         */
        public void onLoadProgressChanged(int progress);

        /**
         * Tells the load progress has been completed.
         */
        public void onLoadComplete();

        /**
         * Tells the load progress has failed
         */
        public void onLoadFailed(LoadConfigResult result);

        /**
         * Sets the page index received
         */
        public void onPageIndexReceived(int pageIndex);

        /**
         * sets the enabled status
         */
        public void onNotificationDisplayReceived(boolean enabled);

        public void onButtonPressed(int position, ButtonPressType type);

        public void onAutoPageScrollRecieved();

    }

    // listener
    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    // ====================================================================================================
    // Date
    // ====================================================================================================

    /**
     * Sends a query to get the current date
     */
    public boolean sendGetDate();

    /**
     * Sets the date on the device
     */
    @Deprecated
    public boolean sendSetDate(Calendar date);

    // ====================================================================================================
    // Date Display Options
    // ====================================================================================================

    public boolean sendGetDisplayOptions();

    /**
     * Sets all four options in one request. No setter exists for a single option.
     */
    public boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                                         DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                                         DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
                                         DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

    // ====================================================================================================
    // Notification
    // ====================================================================================================

    /**
     * Sends plays sound
     */
    boolean sendPlaySound(String resourceName);

    /**
     * Sends a request to supress notification.
     *
     * @param enabled True to Show notifications for this RFLKT
     */
    boolean sendSetNotificationDisplay(boolean enabled);

    /**
     * Sends a request for the current notification RFLKT options.
     */
    boolean sendGetNotificationDisplay();

    // ====================================================================================================
    // Backlight
    // ====================================================================================================

    /**
     * Sends the backlight level to the RFLKT as a percentage
     *
     * @param percent Percentage for the backlight level.
     */
    public boolean sendSetBacklightPercent(int percent);

    /**
     * Sends a request to get the backlight setting
     */
    public boolean sendGetBacklightPercent();

    // ====================================================================================================
    // Page index
    // ====================================================================================================

    public boolean sendGetPageIndex();

    /**
     * Shows the page at pageIndex. The overload below also takes a pageTime.
     */
    public boolean sendSetPageIndex(int pageIndex);

    public boolean sendSetPageIndex(int pageIndex, int pageTime);

    /**
     * Moves relative to the current page, so no index is needed.
     */
    public boolean sendShowNextPage();

    public boolean sendShowPreviousPage();

    // ====================================================================================================
    // Invert Colors
    // ====================================================================================================

    public boolean sendGetColorInverted();

    public boolean sendSetColorInverted(boolean inverted);

    // ====================================================================================================
    // True if the config screen is in the process of being loaded or removed.
    // ====================================================================================================

    public boolean isLoading();

    // ====================================================================================================
    // Loading config
    // ====================================================================================================

    /**
     * Blocking call to load the configuration onto the RFLKT. This sets up all the elements on the user's
     * configured page. Loading the configuration is a blocking operation and tries to do a few
     * different things to verify the command packets sent to the RFLKT.
     *
     * @param displayConfiguration Configuration data for the RFLKT. This includes all the pages and
     *                             elements in the configuration, platform as well as device
     *                             configuration versions.
     * @return LoadConfigResult
     */
    @Nullable
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

    // ====================================================================================================
    // Button pressing
    // ====================================================================================================

    /**
     * Returns a boolean indicating whether a certain button is pressed
     */
    public boolean isButtonPressed(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition);

    // ====================================================================================================
    // Misc capabilities
    // ====================================================================================================

    @Deprecated
    public Calendar getDate();

    public DisplayConfiguration getDisplayConfiguration();

    public DisplayPage getPage();

    /**
     * loadConfig blocks, so progress is read from another thread or through onLoadProgressChanged.
     */
    public int getLoadProgressPercent();

    /**
     * These four getters mirror the arguments of sendSetDisplayOptions.
     */
    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();

    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();

    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();

    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();

    public int getBacklightPercent();

    public boolean isColorInverted();

    /**
     * This index counts pages the same way as sendSetPageIndex and setPageHiddenProperty.
     */
    public int getPageIndex();

    /**
     * Gets the configuration versions that this device, based on the most recent connection.
     */
    public int[] getConfigVersions();

    /**
     * Gets the last result of loadConfig
     */
    @Nullable
    public LoadConfigResult getLastLoadConfigResult();

    /**
     * elementName names an element of the loaded DisplayConfiguration.
     */
    public boolean setValue(String elementName, String value);

    /**
     * Elements are named the same way as for setValue.
     */
    public boolean setVisisble(String elementName, boolean visible);

    /**
     * pageIndex counts pages the same way as sendSetPageIndex.
     */
    public boolean setPageHiddenProperty(int pageIndex, boolean property);

    /**
     * The delay is in milliseconds, and getAutoPageScrollDelay reads it back.
     */
    public boolean sendSetAutoPageScrollDelay(int delayMs);

    public int getAutoPageScrollDelay();
}
