package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.AntMessageFromAnt;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Holds every channel acquired for continuous scan on one adapter. Only the first channel is
 * configured and used; the others are held so that release returns them. Parcelling carries the
 * adapter and channel communicators but not the event handlers.
 */
public final class AntContinuousScanController implements Parcelable {
	
	private static final String logTag =
			AntContinuousScanController.class.getSimpleName();
	
	private AntChannelCommunicatorAidl channel;
	private AntChannelCommunicatorAidl[] channels;
	private AdapterInfo adapter;
	
	private final ChannelEventDispatcher eventDispatcher =	new ChannelEventDispatcher();
	private IAntAdapterEventHandler adapterEventHandler;
	
	final Object lock = new Object();
	
	/**
	 * comms must hold at least one element, and element 0 becomes the scan channel. The order is
	 * assign, read capabilities, event buffer, then library config. Any failure releases all
	 * channels before the exception leaves, so a caller never receives a half-configured
	 * controller.
	 */
	AntContinuousScanController(IAntChannelCommunicator[] comms, 
		AdapterInfo adapter, boolean disableRxOnlyMode) 
	throws RemoteException, AntCommandFailedException
	{
		//Save the parameters
		channels = (AntChannelCommunicatorAidl[])comms;
		channel = channels[0];
		this.adapter = adapter;
		
		// This bundle is reused for each command and is checked right after each call.
		Bundle result = new Bundle();
		try
		{
			//Assign the scan channel
			channel.assign(disableRxOnlyMode ? ChannelType.BIDIRECTIONAL_SLAVE : ChannelType.SLAVE_RECEIVE_ONLY, 
					new ExtendedAssignment(), result);
			checkServiceResult(MessageFromHostType.ASSIGN_CHANNEL, result);
			// Capabilities are read only after the assign has succeeded.
			Capabilities caps = channel.getCapabilities();
			
			//Configure library routing parameters
			LibConfig libConfig = new LibConfig();
			// Always on, so each received message carries the sender's channel ID.
			libConfig.setEnableChannelIdOutput(true);
			
			//Enable the extended data outputs if the capabilities are present
			if(caps.hasRssi()) {
				libConfig.setEnableRssiOutput(true);
			}
			if(caps.hasRxMessageTimestamp()) {
				libConfig.setEnableRxTimestampOutput(true);
			}         
			
			//Disable the event buffering if present
			if(caps.hasEventBuffering()) {
				// The reverse of AntChannelProvider, which sets the default buffer: here buffering
				// is turned off. This call checks its own result bundle.
				setEventBuffer(EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS);
			}
			
			channel.setLibConfig(libConfig, result);
			checkServiceResult(MessageFromHostType.LIB_CONFIG, result);
		}
		catch(RemoteException exception) {
			//Release the channels before rethrowing
			release();
			// If the channel was found dead, checkServiceResult has already released it. release
			// runs again here and ignores RemoteException per channel.
			throw exception;
		}
		catch(AntCommandFailedException exception) {
			//Release the channels before rethrowing
			release();
			throw exception;
		}
	}
	
	private AntContinuousScanController(Parcel in)
	{
		readFromParcel(in);
		// An unparcelled controller starts with no event handlers; they must be set again.
		this.channel = channels[0];
	}
	
	/**
	* Sets the channel ID of the scan channel.
	* @param channelId The channel ID to set
	* @throws RemoteException 
	* @throws AntCommandFailedException 
	*/
	public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException 
	{
		Bundle result = new Bundle();
		channel.setId(channelId, result);
		checkServiceResult(MessageFromHostType.CHANNEL_ID, result);
	}

	/**
	* Opens the channel in continuous RX scan mode.
	* @throws RemoteException
	* @throws AntCommandFailedException
	*/   
	public void open() throws RemoteException, AntCommandFailedException
	{
		Bundle result = new Bundle();
		channel.openRxScanMode(result);
		checkServiceResult(MessageFromHostType.OPEN_RX_SCAN_MODE, result);
	}
   
	/**
	* Releases all channels held by this controller back to the
	* AntChannelProvider.
	*/
	public void release() {
		// Each channel is released separately, so a RemoteException on one does not stop the rest,
		// and nothing is thrown to the caller.
		for(IAntChannelCommunicator channel : channels) {
			try {
				channel.releaseChannel();
			}
			catch (RemoteException e){}
		}
	}
	
	/**
	* Sets the RF frequency of the scan channel.
	* @param radioFrequencyOffset
	* @throws RemoteException 
	* @throws AntCommandFailedException
	*/
	public void setRfFrequency(int radioFrequencyOffset) throws RemoteException, AntCommandFailedException
	{
		Bundle result = new Bundle();
		channel.setRfFrequency(radioFrequencyOffset, result);
		checkServiceResult(MessageFromHostType.CHANNEL_RF_FREQUENCY, result);
	}
   
	/**
	* Gets a description of the capabilities of this channel.
	* @return Channel capabilities of this channel
	* @throws RemoteException 
	*/
	public Capabilities getCapabilities() throws RemoteException
	{
		return channel.getCapabilities();
	}
   
	/**
	* Closes the scan channel.
	* @throws RemoteException 
	* @throws AntCommandFailedException 
	*/
	public void close() throws RemoteException, AntCommandFailedException {
		Bundle result = new Bundle();
		channel.close(result);
		checkServiceResult(MessageFromHostType.CLOSE_CHANNEL, result);
	}
   
	
	/**
	* Configures the event buffer on the scan channel.
	* @param eventBufferSettings
	* The settings to configure the Event Buffer
	* @throws RemoteException 
	* @throws AntCommandFailedException 
	*/
	public void setEventBuffer(EventBufferSettings eventBufferSettings) throws RemoteException, AntCommandFailedException
	{
		Bundle result = new Bundle();
		channel.setEventBuffer(eventBufferSettings, result);
		checkServiceResult(MessageFromHostType.CONFIGURE_EVENT_BUFFER, result);
	}
   
	/**
	*
	* @return ChannelStatus of the channel
	* @throws RemoteException 
	* @throws AntCommandFailedException 
	*/
	public ChannelStatusMessage requestChannelStatus() 
	throws RemoteException, AntCommandFailedException
	{
		return (ChannelStatusMessage) requestMessage(MessageFromAntType.CHANNEL_STATUS);
	}

	/**
	* Clear the event handler assigned to the channel.
	* @throws RemoteException 
	*/
	public void clearScanChannelEventHandler() throws RemoteException
	{
		channel.clearChannelEventHandler();
	}
   
	
	/**
	* Sets the event handler for the channel.
	* @param eventHandler
	* Callback for channel events
	* @throws RemoteException 
	*/
	public void setScanChannelEventHandler(IAntChannelEventHandler eventHandler) throws RemoteException
	{
		// Null is treated as a request to clear the remote registration.
		if(null == eventHandler) {
			clearScanChannelEventHandler();
			return;
		}
		eventDispatcher.setEventHandler(eventHandler);
		// The same dispatcher instance is registered each time; only the handler it forwards to
		// changes.
		channel.setChannelEventHandler(eventDispatcher);      
	}  
	
	/**
	* Sets the event handler for adapter events.
	* @param eventHandler
	* Callback for adapter events
	* @throws RemoteException 
	*/
	public void setAdapterEventHandler(IAntAdapterEventHandler eventHandler)
	throws RemoteException
	{
		if(null == eventHandler) {
			clearAdapterEventHandler();
			return;
		}
		// Kept so the current adapter handler stays known on this side.
		this.adapterEventHandler = eventHandler;
		channel.setAdapterEventHandler(eventHandler);   
	}
   
	/**
	* Clear the adapter event handler.
	* @throws RemoteException 
	*/
	public void clearAdapterEventHandler() throws RemoteException
	{
		// The remote registration is cleared first, so the field keeps its handler if that call
		// throws.
		channel.clearAdapterEventHandler();
		this.adapterEventHandler = null;
	}
	
	private void checkServiceResult(MessageFromHostType attempted, Bundle bundle) 
	throws RemoteException, AntCommandFailedException
	{
		// Success returns. A channel the service no longer has causes every channel to be released
		// and DeadObjectException to be thrown, which callers see as RemoteException. Any other
		// failure becomes AntCommandFailedException carrying the attempted command type.
		ServiceResult result = ServiceResult.readFrom(bundle);
		if (result.isSuccess()) {
			// Success
			return;
		}
		else if(!result.channelExists()) {
			//The channel no longer exists
			release();
			throw new DeadObjectException();
		}
		else {
			throw new AntCommandFailedException(attempted,
					result);     
		}
	}
	
	private AntMessageFromAnt requestMessage(MessageFromAntType reqType)
	throws RemoteException, AntCommandFailedException
	{
		//Execute the transaction
		Bundle result = new Bundle();
		// The returned parcel is decoded only after the result bundle reports success.
		AntMessageParcel retMsg = channel.requestMessage(reqType, result);
		try {
			checkServiceResult(MessageFromHostType.REQUEST_MESSAGE, result);
		}
		catch(AntCommandFailedException cmd) {
			throw cmd; 
		}
		//Decode the response
		return AntMessageFromAnt.createAntMessage(retMsg);
	}

	/**
	* Forwards channel events to the handler set through
	* setScanChannelEventHandler.
	*/
	public final class ChannelEventDispatcher implements IAntChannelEventHandler {

		/**
		 * Null until a handler is set; events arriving before then are dropped.
		 */
		private IAntChannelEventHandler eventHandler;
		
		private void setEventHandler(IAntChannelEventHandler eventHandler) {
			this.eventHandler = eventHandler;
		}
	    
	    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
			//Forward the event along to the user
			if (null != eventHandler) {
				eventHandler.onReceiveMessage(messageType, antParcel);
			}
		}
		
		public void onChannelDeath() {
			if (null != eventHandler) {
				eventHandler.onChannelDeath();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel layout for version 1: outer packed block, version int, packed adapter, packed
		// channel array. readFromParcel must read fields in exactly this order.
		final int THIS_PARCELABLE_FORMAT_VERSION = 1;
	      
	      ParcelPacker thisPack = new ParcelPacker(dest);
	      
	      dest.writeInt(THIS_PARCELABLE_FORMAT_VERSION);
	      
	      ParcelPacker adapterPack = new ParcelPacker(dest);
	      dest.writeParcelable(adapter, flags);
	      adapterPack.finish();
	      
	      ParcelPacker channelsPack = new ParcelPacker(dest);
	      dest.writeParcelableArray(channels, flags);
	      channelsPack.finish();
	      
	      thisPack.finish();
	}
	
	public void readFromParcel(Parcel src) {
		if(src != null) {
			ParcelUnpacker thisUnpack = new ParcelUnpacker(src);

			int parcelFormatVersion = src.readInt();
			final int latestFormatVersion = 1;

			// A different version is only logged, and decoding continues with the version 1
			// layout.
			if (parcelFormatVersion != latestFormatVersion) {
				Log.i(logTag,
						"Decoding version " + parcelFormatVersion
								+ " AntContinuousScanController parcel with version "
								+ latestFormatVersion + " parser.");
			}
			
			ParcelUnpacker adapterUnpack = new ParcelUnpacker(src);
			
			this.adapter = src.readParcelable(
					AdapterInfo.class.getClassLoader());	
			
			adapterUnpack.finish();
			
			ParcelUnpacker channelsUnpack = new ParcelUnpacker(src);
			
			// The channel array is read after the adapter, mirroring writeToParcel.
			Parcelable[] parcelables = src.readParcelableArray(
					AntChannelCommunicatorAidl.class.getClassLoader());
			this.channels = Arrays.copyOf(parcelables, parcelables.length,
					AntChannelCommunicatorAidl[].class);
			
			channelsUnpack.finish();
			thisUnpack.finish();
		}
	}
   
	public static final Parcelable.Creator<AntContinuousScanController> CREATOR = new Parcelable.Creator<AntContinuousScanController>() {

		@Override
		public AntContinuousScanController createFromParcel(Parcel source) {
			return new AntContinuousScanController(source);
		}

		@Override
		public AntContinuousScanController[] newArray(int size) {
			return new AntContinuousScanController[size];
		}
	};
}
