package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntMessageFromAnt;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.CapabilitiesMessage;
import com.dsi.ant.message.fromant.ChannelIdMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Class to represent an ANT channel. Commands are forwarded to ANT Radio
 * Service and their results are checked before returning. Messages received
 * on the channel are delivered to a provided {@link IAntChannelEventHandler}.
 * 
 * @see IAntChannelEventHandler
 */
public final class AntChannel implements Parcelable
{
    private static final String TAG = AntChannel.class.getSimpleName();

    private final IAntChannelCommunicator communicator;
    /**
     * A single forwarder is registered with the communicator. Changing handlers only swaps its
     * delegate, so the communicator always holds this same object.
     */
    private final EventForwarder eventForwarder = new EventForwarder();
    /**
     * Volatile because callers change it from their own threads while the forwarder reads it in
     * callbacks. That way a release or a null handler stops delivery as soon as it is seen.
     */
    private volatile boolean eventHandlingEnabled = false;

    /**
     * Internal constructor to wrap an {@link IAntChannelCommunicator}.
     * 
     * @param communicator
     *            The channel communicator to wrap.
     */
    AntChannel(IAntChannelCommunicator communicator)
    {
        // Every method dereferences communicator without a check, so null is rejected here.
        if (null == communicator) {
            throw new IllegalArgumentException("Channel communicator provided " + " was null");
        }
        this.communicator = communicator;
        // True from the start, but the forwarder is only registered after setDelegate. So no
        // callback can reach a null delegate.
        eventHandlingEnabled = true;
    }

    /**
     * Gates every callback on eventHandlingEnabled. Events the communicator still sends after
     * release or after a null handler are dropped here.
     */
    private final class EventForwarder implements IAntChannelEventHandler
    {
        private IAntChannelEventHandler delegate;

        private EventForwarder() {}

        private void setDelegate(IAntChannelEventHandler h) {
            delegate = h;
        }

        @Override
        public void onReceiveMessage(final MessageFromAntType messageType, AntMessageParcel antParcel) {
            if (eventHandlingEnabled) {
                delegate.onReceiveMessage(messageType, antParcel);
            }
        }

        @Override
        public void onChannelDeath() {
            if (eventHandlingEnabled) {
                delegate.onChannelDeath();
            }
        }
    }

    /**
     * Assigns the assigned channel with the given channel type and default
     * extended parameter options.
     * 
     * @param channelType
     *            The channel type
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void assign(ChannelType channelType) throws RemoteException,
            AntCommandFailedException
    {
        // Uses a default-constructed ExtendedAssignment.
        assign(channelType, new ExtendedAssignment());
    }

    /**
     * Assigns the assigned channel with the given channel type and extended
     * parameter options.
     * 
     * @param channelType
     *            The channel type
     * @param extendedAssignment
     *            The extended assignment parameters
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException
    {
        // Each command passes a fresh Bundle to the communicator and then reads it back through
        // checkResult. A failure becomes AntCommandFailedException, and a vanished channel becomes
        // DeadObjectException.
        Bundle resultBundle = new Bundle();
        communicator.assign(channelType, extendedAssignment, resultBundle);
        checkResult(MessageFromHostType.ASSIGN_CHANNEL, resultBundle);
    }

    /**
     * Unassigns the assigned channel from its channel type.
     * 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void unassign() throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.unassign(resultBundle);
        checkResult(MessageFromHostType.UNASSIGN_CHANNEL, resultBundle);
    }

    /**
     * Sets the channel ID for the assigned channel.
     * 
     * @param id
     *            The channel ID to assign
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setChannelId(ChannelId id) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.setId(id, resultBundle);
        checkResult(MessageFromHostType.CHANNEL_ID, resultBundle);
    }

    /**
     * Sets the period for the assigned channel.
     *
     * @param period_32768unitsPerSecond
     *            the period value in 32768ths of a second
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setPeriod(int period_32768unitsPerSecond) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.setPeriod(period_32768unitsPerSecond, resultBundle);
        checkResult(MessageFromHostType.CHANNEL_PERIOD, resultBundle);
    }

    /**
     * Sets the search priority for the assigned channel.
     *
     * @param searchPriority
     *            The search priority 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @throws UnsupportedFeatureException
     *             The installed ANT Radio Service has a version code
     *             below 40703.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setSearchPriority(int searchPriority) throws RemoteException,
            AntCommandFailedException, UnsupportedFeatureException
    {
    	// The version check runs before any command is sent. Services below 40703 get
    	// UnsupportedFeatureException and no IPC happens.
    	if (AntService.getVersionCode(null) < 40703) 
        {
    		throw new UnsupportedFeatureException(
    				"Configuring search priority is not supported on installed version of ANT Radio Service");
    	}

        Bundle resultBundle = new Bundle();
        communicator.setSearchPriority(searchPriority, resultBundle);
        checkResult(MessageFromHostType.CHANNEL_SEARCH_PRIORITY, resultBundle);
    }

    /**
     * Sets the RF frequency offset for the assigned channel.
     * 
     * @param frequency
     *            The radio frequency offset
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setRfFrequency(int frequency) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.setRfFrequency(frequency, resultBundle);
        checkResult(MessageFromHostType.CHANNEL_RF_FREQUENCY, resultBundle);
    }

    /**
     * Adds a channel ID to an inclusion/exclusion list
     * 
     * @param channelId
     *            The channel ID to set
     * @param listIndex
     *            The index of the list
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void addIdToInclusionExclusionList(ChannelId channelId, int listIndex)
            throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.addChannelId(channelId, listIndex, resultBundle);
        checkResult(MessageFromHostType.ADD_CHANNEL_ID_TO_LIST, resultBundle);
    }

    /**
     * Configures the inclusion/exclusion list
     * 
     * @param listSize
     *            List size
     * @param exclusion
     *            True to indicate exclusion list, false for inclusion list
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void configureInclusionExclusionList(int listSize, boolean exclusion)
            throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.configIdList(listSize, exclusion, resultBundle);
        checkResult(MessageFromHostType.CONFIG_ID_LIST, resultBundle);
    }

    /**
     * Sets the low priority search timeout for the assigned channel and
     * disables the high priority search timeout.
     * 
     * @param lowPrioritySearchTimeout
     *            The low priority search timeout
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setSearchTimeout(LowPrioritySearchTimeout lowPrioritySearchTimeout)
            throws RemoteException, AntCommandFailedException
    {
        // The high priority search timeout is always DISABLED on this path.
        setSearchTimeout(lowPrioritySearchTimeout, HighPrioritySearchTimeout.DISABLED);
    }

    /**
     * Sets the search timeouts for the assigned channel
     * 
     * @param lowPrioritySearchTimeout
     *            The low priority search timeout
     * @param highPrioritySearchTimeout
     *            The high priority search timeout
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setSearchTimeout(LowPrioritySearchTimeout lowPrioritySearchTimeout,
            HighPrioritySearchTimeout highPrioritySearchTimeout) throws RemoteException,
            AntCommandFailedException
    {
        // These are two separate commands. If the low priority one fails, the high priority one is
        // never sent. If the second fails, the first has already been applied.
        Bundle resultBundle = new Bundle();
        communicator.setLowPrioritySearchTimeout(lowPrioritySearchTimeout, resultBundle);
        checkResult(MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT, resultBundle);

        // A fresh bundle keeps the second command's result apart from the first.
        resultBundle = new Bundle();
        communicator.setHighPrioritySearchTimeout(highPrioritySearchTimeout, resultBundle);
        checkResult(MessageFromHostType.SEARCH_TIMEOUT, resultBundle);
    }

    /**
     * Configures the three frequencies used by the assigned channel for
     * frequency agility.
     * 
     * @param frequency1
     *            The first frequency offset
     * @param frequency2
     *            The second frequency offset
     * @param frequency3
     *            The third frequency offset
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void configureFrequencyAgility(int frequency1, int frequency2, int frequency3)
            throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.configureFrequencyAgility(frequency1, frequency2, frequency3, resultBundle);
        checkResult(MessageFromHostType.FREQUENCY_AGILITY, resultBundle);
    }

    /**
     * Sets the proximity search threshold for the assigned channel.
     * 
     * @param searchThreshold
     *            The proximity search threshold
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setProximityThreshold(int searchThreshold) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.setProximityThreshold(searchThreshold, resultBundle);
        checkResult(MessageFromHostType.PROXIMITY_SEARCH, resultBundle);
    }

    /**
     * Opens the assigned channel
     * 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void open() throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.open(resultBundle);
        checkResult(MessageFromHostType.OPEN_CHANNEL, resultBundle);
    }

    /**
     * Closes the assigned channel
     * 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void close() throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.close(resultBundle);
        checkResult(MessageFromHostType.CLOSE_CHANNEL, resultBundle);
    }

    private AntMessageFromAnt requestMessage(MessageFromAntType messageType) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        // The reply parcel is fetched together with the result, but it is only turned into a
        // message after checkResult passes.
        AntMessageParcel antParcel = communicator.requestMessage(messageType, resultBundle);
        try
        {
            checkResult(MessageFromHostType.REQUEST_MESSAGE, resultBundle);
        }
        catch (AntCommandFailedException e)
        {
            throw e;
        }
        return AntMessageFromAnt.createAntMessage(antParcel);
    }

    /**
     * @return the status of the assigned channel
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public ChannelStatusMessage requestChannelStatus() throws RemoteException,
            AntCommandFailedException
    {
        // The cast assumes the reply matches the requested CHANNEL_STATUS type; the same holds for
        // the other request methods below.
        return (ChannelStatusMessage) requestMessage(MessageFromAntType.CHANNEL_STATUS);
    }

    /**
     * @return the channel ID of the assigned channel
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public ChannelIdMessage requestChannelId() throws RemoteException,
            AntCommandFailedException
    {
        return (ChannelIdMessage) requestMessage(MessageFromAntType.CHANNEL_ID);
    }

    /**
     * @return the ANT version message of the assigned channel
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public AntVersionMessage requestAntVersion() throws RemoteException,
            AntCommandFailedException
    {
        return (AntVersionMessage) requestMessage(MessageFromAntType.ANT_VERSION);
    }

    /**
     * @return the capabilities message of the adapter
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public CapabilitiesMessage requestCapabilities() throws RemoteException,
            AntCommandFailedException
    {
        return (CapabilitiesMessage) requestMessage(MessageFromAntType.CAPABILITIES);
    }

    /**
     * Sets the data to be broadcasted for the assigned channel
     * 
     * @param data
     *            The data byte array (Must be length 8)
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setBroadcastData(byte[] data) throws RemoteException
    {
        // The data must be exactly 8 bytes; any other length throws IllegalArgumentException
        // before any IPC. A null array fails on the length read.
        if (data.length != 8) {
            throw new IllegalArgumentException();
        }

        // Unlike the other commands, this result bundle is never passed to checkResult, so only
        // RemoteException can come out of this call.
        Bundle resultBundle = new Bundle();
        communicator.setBroadcastData(data, resultBundle);
    }

    /**
     * Starts an acknowledged transfer of the given data on the assigned
     * channel.
     * 
     * @param acknowledgedData
     *            The acknowledge data byte array (Must be length 8)
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void startSendAcknowledgedData(byte[] acknowledgedData) throws RemoteException,
            AntCommandFailedException
    {
        // The payload must be exactly 8 bytes, checked before any IPC.
        if (acknowledgedData.length != 8) {
            throw new IllegalArgumentException();
        }

        Bundle resultBundle = new Bundle();
        communicator.startAcknowledgedTransfer(acknowledgedData, resultBundle);
        checkResult(MessageFromHostType.ACKNOWLEDGED_DATA, resultBundle);
    }

    /**
     * Sends the data as a burst transfer on the assigned channel.
     * 
     * @param burstData
     *            The data byte array (Minimum 8 bytes)
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void burstTransfer(byte[] burstData) throws RemoteException,
            AntCommandFailedException
    {
        // At least 8 bytes are needed and there is no upper limit here. For example, 7 bytes
        // throws, while 8 or 20 bytes are sent.
        if (burstData.length < 8) {
            throw new IllegalArgumentException();
        }

        Bundle resultBundle = new Bundle();
        communicator.burstTransfer(burstData, resultBundle);
        checkResult(MessageFromHostType.BURST_TRANSFER_DATA, resultBundle);
    }

    /**
     * Sets the TX power for this channel.
     * 
     * @param power
     *            the output power level setting
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setTransmitPower(int power) throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();
        communicator.setChannelTransmitPower(power, resultBundle);
        checkResult(MessageFromHostType.SET_CHANNEL_TRANSMIT_POWER, resultBundle);
    }

    /**
     * Configures the adapter-wide Library Configuration. If the installed
     * ANT Radio Service has no adapter-wide configuration support, an
     * AntCommandFailedException with AntCommandFailureReason.INVALID_REQUEST
     * is thrown.
     * 
     * @param libConfig
     *            the library configuration to apply
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see IAntChannelEventHandler#onChannelDeath()
     */
    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();

        // Without adapter-wide support, a local INVALID_REQUEST result is written into the bundle.
        // checkResult then throws the same AntCommandFailedException a service refusal would, with
        // no IPC.
        if(AntService.hasAdapterWideConfigurationSupport()) {
            communicator.setLibConfig(libConfig, resultBundle);
        }else{
            ServiceResult serviceResult = new ServiceResult(AntCommandFailureReason.INVALID_REQUEST);
            serviceResult.writeTo(resultBundle);
        }

        checkResult(MessageFromHostType.LIB_CONFIG, resultBundle);
    }

    /**
     * Configures the ANT Rx event buffer on the ANT hardware.
     * 
     * If the installed ANT Radio Service has no adapter-wide configuration
     * support, an AntCommandFailedException with
     * AntCommandFailureReason.INVALID_REQUEST will be thrown.
     * 
     * @param eventBuffer
     *           EventBuffer configuration the EventBuffer will be set to.  See 
     *           {@link EventBufferSettings} for configuration details.
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see #setEventBufferToDefault()
     * @see #disableEventBuffer()
     * 
     */
    public void setEventBuffer(EventBufferSettings eventBuffer) throws RemoteException,
            AntCommandFailedException
    {
        Bundle resultBundle = new Bundle();

        // Same local INVALID_REQUEST path as setAdapterWideLibConfig when adapter-wide
        // configuration is unsupported.
        if(AntService.hasAdapterWideConfigurationSupport()) {
            communicator.setEventBuffer(eventBuffer, resultBundle);
        }else{
            ServiceResult serviceResult = new ServiceResult(AntCommandFailureReason.INVALID_REQUEST);
            serviceResult.writeTo(resultBundle);
        }

        checkResult(MessageFromHostType.CONFIGURE_EVENT_BUFFER, resultBundle);
    }
    
    /**
     * Configures the ANT Rx event buffer on the ANT hardware with the
     * default Event Buffer settings.
     * 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see EventBufferSettings
     * @see #setEventBuffer(EventBufferSettings)
     * @see #disableEventBuffer()
     */
    public void setEventBufferToDefault() throws RemoteException, AntCommandFailedException {
        // Goes through setEventBuffer, so it shares its adapter-wide support check.
        setEventBuffer(EventBufferSettings.DEFAULT_EVENT_BUFFER_SETTINGS);
    }
    
    /**
     * Disables the ANT Rx event buffer.
     * 
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @throws AntCommandFailedException
     *             The ANT Radio Service did not allow the command to
     *             complete.
     * @see EventBufferSettings
     * @see #setEventBuffer(EventBufferSettings)
     * @see #setEventBufferToDefault()
     */
    public void disableEventBuffer() throws RemoteException, AntCommandFailedException {
        // Goes through setEventBuffer, so it shares its adapter-wide support check.
        setEventBuffer(EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS);
    }

    /**
     * A failed result whose channel no longer exists is reported as DeadObjectException, a
     * RemoteException, just like service death. Any other failure becomes
     * AntCommandFailedException tagged with the command type.
     */
    private static void checkResult(MessageFromHostType messageType, Bundle resultBundle)
            throws RemoteException, AntCommandFailedException
    {
        ServiceResult result = ServiceResult.readFrom(resultBundle);
        if (!result.isSuccess()) 
        {
            if (!result.channelExists())
            {
                throw new DeadObjectException();
            }
            throw new AntCommandFailedException(messageType, result);
        }
    }

    /**
     * Make this channel receive events.
     * <p>
     * {@link IAntChannelEventHandler#onReceiveMessage(MessageFromAntType, AntMessageParcel)
     * IAntChannelEventHandler.onReceiveMessage()} must not make any
     * blocking calls to {@link AntChannel}. If you need to call otherwise blocking
     * methods, the call must be moved to another thread.
     * <p>
     * {@link #setChannelEventHandler} can change the handler used by an existing
     * {@link AntChannel}.
     * 
     * @param eventHandler another listener to replace the existing listener,
     * or null to disable event handling
     * @throws RemoteException either ANT Radio Service is dead, or this object has become invalid
     */
    public void setChannelEventHandler(IAntChannelEventHandler eventHandler) throws RemoteException
    {
        if (eventHandler == null)
        {
           // The flag is cleared before the communicator call, so events are dropped even if
           // clearing throws. The forwarder keeps its old delegate.
           this.eventHandlingEnabled = false;
           this.clearChannelEventHandler();
        }
        else
        {
            // The delegate is set before registration, so the first forwarded event already has a
            // handler. The flag is only set once registration returns; if it throws, the flag
            // keeps its previous value.
            eventForwarder.setDelegate(eventHandler);
            communicator.setChannelEventHandler(eventForwarder);
            this.eventHandlingEnabled = true;
        }
    }

    /**
     * Make this channel not receive events.
     * 
     * @throws RemoteException either ANT Radio Service is dead, or this object has become invalid
     */
    public void clearChannelEventHandler() throws RemoteException
    {
        // Calling this directly leaves eventHandlingEnabled and the forwarder's delegate
        // unchanged; only the communicator registration is cleared.
        communicator.clearChannelEventHandler();
    }

    /**
     * Set the event handler for handling ANT adapter events.
     * <p>
     * {@link #setAdapterEventHandler} can change the handler used by an existing
     * {@link AntChannel}.
     * 
     * @param eventHandler another listener to replace the existing listener,
     * or null to disable event handling
     * @throws RemoteException either ANT Radio Service is dead, or this object has become invalid
     */
    public void setAdapterEventHandler(IAntAdapterEventHandler eventHandler) throws RemoteException
    {
        if (eventHandler == null)
        {
            // Adapter events are passed to the communicator directly and are not gated by
            // eventHandlingEnabled.
            this.clearAdapterEventHandler();
        }
        else
        {
            communicator.setAdapterEventHandler(eventHandler);
        }
    }

    /**
     * Make this ANT service stop receiving adapter events.
     * 
     * @throws RemoteException either ANT Radio Service is dead, or this object has become invalid
     */
    public void clearAdapterEventHandler() throws RemoteException
    {
        communicator.clearAdapterEventHandler();
    }

    /**
     * @return the capabilities of the adapter hosting this channel
     * @throws RemoteException
     *             ANT Radio Service has died.
     */
    public Capabilities getCapabilities() throws RemoteException
    {
        return communicator.getCapabilities();
    }

    /**
     * @return the current EventBuffer Settings.
     * @throws RemoteException
     *             ANT Radio Service has died.
     *             
     * @see #setEventBuffer(EventBufferSettings)
     * @see #setEventBufferToDefault()
     * @see #disableEventBuffer()
     */
    public EventBufferSettings getEventBufferSettings() throws RemoteException {
        return communicator.getEventBufferSettings();
    }
    
    /**
     * @return a current snapshot of the OTW burst states. This snapshot is
     * no longer updated when retrieved. If an updated snapshot is
     * required, you must call again.
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @see BurstState
     */
    public BurstState getBurstState() throws RemoteException
    {
        return communicator.getBurstState();
    }

    /**
     * @return a current snapshot of the Library Configuration statuses.
     * This snapshot is no longer updated when retrieved. If an updated
     * snapshot is required, you must call again.
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @see LibConfig
     */
    public LibConfig getLibConfig() throws RemoteException
    {
        return communicator.getLibConfig();
    }

    /**
     * @return a current snapshot of the background scanning states.
     * This snapshot is no longer updated when retrieved. If an updated
     * snapshot is required, you must call again.
     * @throws RemoteException
     *             ANT Radio Service has died.
     * @see BackgroundScanState
     */
    public BackgroundScanState getBackgroundScanState() throws RemoteException
    {
        return communicator.getBackgroundScanState();
    }

    /**
     * Call this method when finished using this instance.  Any subsequent calls
     * to this {@link AntChannel} instance will fail.  This {@link AntChannel}
     * instance will cease to respond to events.
     * 
     * This may also release ANT Radio Service system resources.
     */
    public void release() {
        try {
            // Cleared first, so events stop being forwarded even when releaseChannel throws.
            eventHandlingEnabled = false;
            communicator.releaseChannel();
        } catch (RemoteException e) {
            // eat it.  Radio Service may have died, causing this instance to be invalid.
        }
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() 
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) 
    { 
        // Only AIDL-backed communicators can be parcelled. For any other type, nothing is written
        // and only an error is logged.
        if(communicator instanceof AntChannelCommunicatorAidl) {
            ((AntChannelCommunicatorAidl)communicator).writeToParcel(out, flags);
        }else{
            Log.e(TAG,"Could not parcel, unknown IPC communicator type");
        }
    }
    
    /** Creator used to unparcel instances. */
    public static final Parcelable.Creator<AntChannel> CREATOR = new Parcelable.Creator<AntChannel>()
    {
        @Override
        public AntChannel createFromParcel( Parcel in)
        {
            // Unparcelling always builds an AIDL communicator. The new channel has event handling
            // enabled but no delegate, so handlers are not carried across a parcel.
            IAntChannelCommunicator communicator = 
                   (IAntChannelCommunicator) AntChannelCommunicatorAidl.CREATOR.createFromParcel(in); 
            return new AntChannel(communicator);
        }

        @Override
        public AntChannel[] newArray(int size) 
        {
            return new AntChannel[size];
        }
    };
}
