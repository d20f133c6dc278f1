/*
 * Declares the control surface of a display device. Send methods issue commands and queries and
 * return a boolean. The Listener interface receives the matching values, button presses and
 * configuration-load events. Plain getters return a value for each setting, so callers can either
 * read them directly or register through addListener. A DisplayConfiguration is loaded through
 * loadConfig, whose LoadConfigResult type is also passed to listeners through onLoadFailed.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

public interface Rflkt extends Capability {

    /**
     * Outcome type of loadConfig, also returned by getLastLoadConfigResult and passed to
     * onLoadFailed. success() is true only for SUCCESS, so every other constant counts as a
     * failure.
     */
    public enum LoadConfigResult {
        SUCCESS, LOAD_ALREADY_IN_PROGRESS, CONFIG_ERROR, DEVICE_ERROR, CONNECTION_ERROR, TIMEOUT, BUSY;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    public enum ButtonPressType {
        SINGLE, DOUBLE, LONG
    }

    public interface Listener {

        void onBacklightPercentReceived(int percent);

        void onColorInvertedReceived(boolean colorInverted);

        void onDateReceived(Calendar calendar);

        void onPageIndexReceived(int pageIndex);

        void onAutoPageScrollRecieved();

        void onConfigVersionsReceived(int[] configVersions);

        /**
         * Reports which button was pressed and whether the press was single, double or long.
         * isButtonPressed takes the same DisplayButtonPosition type.
         */
        void onButtonPressed(DisplayButtonPosition buttonPosition, ButtonPressType buttonPressType);

        void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                                      DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

        /**
         * These three callbacks belong to the configuration load that loadConfig starts; a failure
         * is reported with a LoadConfigResult constant.
         */
        void onLoadFailed(LoadConfigResult loadConfigResult);

        void onLoadProgressChanged(int progress);

        void onLoadComplete();
    }

    public void addListener(Rflkt.Listener listener);

    public void removeListener(Rflkt.Listener listener);

    public boolean sendShowPreviousPage();

    public boolean sendShowNextPage();

    public boolean sendSetPageIndex(int pageIndex);

    /**
     * Overload of sendSetPageIndex that also passes a transition frame index.
     */
    public boolean sendSetPageIndex(int pageIndex, int transitionFrameIndex);

    public boolean sendGetPageIndex();

    public boolean sendPlaySound(final String soundIndex);

    public boolean sendSetAutoPageScrollDelay(int delay);

    public boolean sendSetBacklightPercent(int percent);

    public boolean sendGetBacklightPercent();

    public boolean sendSetColorInverted(boolean invert);

    public boolean sendGetColorInverted();

    public boolean sendSetDate(Calendar calendar);

    public boolean setValue(String key, String value);

    public boolean setVisisble(String key, boolean visible);

    public boolean sendGetDate();

    public boolean sendGetDisplayOptions();

    /**
     * Takes, one per parameter, the same four enum types that onDisplayOptionsReceived delivers
     * and that getDateFormat, getTimeFormat, getStartDayOfWeek and getWatchfaceStyle return.
     */
    public boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                                         DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

    public boolean isButtonPressed(DisplayButtonPosition buttonPostion);

    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

    public DisplayPage getPage();

    public int getLoadProgressPercent();

    public boolean isLoading();

    public LoadConfigResult getLastLoadConfigResult();

    public int[] getConfigVersions();

    public int getBacklightPercent();

    public boolean isColorInverted();

    public int getPageIndex();

    public Calendar getDate();

    public int getAutoPageScrollDelay();

    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();

    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();

    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();

    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();

    public DisplayConfiguration getDisplayConfiguration();
}
