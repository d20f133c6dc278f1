/*
 * Connects the Bolt workout characteristic to listeners: the send methods encode requests and
 * queue them through executeWriteCommand, and processPacket turns incoming packets into cached
 * state and listener callbacks. The last workout status, a cache of summary values and the decoder
 * for a running sample transfer are kept together in one object and guarded by its monitor. A
 * sample transfer runs in order: a successful start-transfer response creates a TransferHelper,
 * sample packets are fed to it, and each decoded sample is passed on to listeners until a stop
 * response or a decoding error clears it. Deletion lists sent by the device arrive in parts that
 * mDeletionsReceiver reassembles before listeners are told.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDeletionsCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDisplayValuesCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutEventPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutSampleCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStartTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BWorkoutHelper extends ControlPointHelper implements BoltWorkout {
	
	private static final Logger logger = new Logger("BWorkoutHelper");
	
	/**
	 * Key for the summary-value cache; the same workout, data type and average code with different
	 * lap or interval indexes are stored as separate entries.
	 */
	private static class SummaryDataKey {
		
		final int workoutId;
		final int stdDataTypeCode;
		final int stdAvgCode;
		/**
		 * Null and a present index are different keys, so a whole-workout value (null) never
		 * overwrites a lap value.
		 */
		final @Nullable Integer lapIndex;
		final @Nullable Integer intervalIndex;
		
		SummaryDataKey(int workoutId, int stdDataTypeCode, int stdAvgCode, 
				@Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
			this.workoutId = workoutId;
			this.stdDataTypeCode = stdDataTypeCode;
			this.stdAvgCode = stdAvgCode;
			this.lapIndex = lapIndex;
			this.intervalIndex = intervalIndex;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			SummaryDataKey other = (SummaryDataKey) obj;
			// The indexes are compared null-aware; a null lap and a lap of 0 both hash to 0 but
			// are still unequal here, so they stay separate map entries.
			if (intervalIndex == null) {
				if (other.intervalIndex != null) return false;
			} 
			else if (!intervalIndex.equals(other.intervalIndex)) return false;
			if (lapIndex == null) {
				if (other.lapIndex != null) return false;
			} 
			else if (!lapIndex.equals(other.lapIndex)) return false;
			if (stdAvgCode != other.stdAvgCode) return false;
			if (stdDataTypeCode != other.stdDataTypeCode) return false;
			if (workoutId != other.workoutId) return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Standard 31-based hash over every field that equals compares, so keys that are equal
			// always hash the same.
			result = prime * result + ((intervalIndex == null) ? 0 : intervalIndex.hashCode());
			result = prime * result + ((lapIndex == null) ? 0 : lapIndex.hashCode());
			result = prime * result + stdAvgCode;
			result = prime * result + stdDataTypeCode;
			result = prime * result + workoutId;
			return result;
		}

	}
	
	
	/**
	 * Groups every field that must only be read or written while synchronized on this object; the
	 * helper uses the instance in the field lock as its monitor.
	 */
	private static class MustLock {
		///////////////////////////////////////////////////////////////////////////////////
		// MUST LOCK on lock when using
		///////////////////////////////////////////////////////////////////////////////////
		
		/**
		 * When transferring, holds the TransferHelper that decodes the BWorkoutSamplePackets.
		 */
		TransferHelper transfer;
		
		/**
		 * The last known workout status received in a GetRsp.
		 */
		BWorkoutStatus status;
		 
		/**
		 * Filled by BWorkoutDataPacket responses and read by getWorkoutData; entries are never
		 * removed, and a later response for the same key replaces the earlier value, which may be
		 * null.
		 */
		final @NonNull Map<SummaryDataKey, Double> summaryData = new HashMap<>();
		
		///////////////////////////////////////////////////////////////////////////////////
	}
		
	@NonNull	private final MustLock lock = new MustLock();

	/**
	 * A copy-on-write set lets listeners be added or removed while a notify loop is iterating,
	 * because each loop works on a snapshot; adding the same listener twice has no effect.
	 */
	@NonNull	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
	
	public BWorkoutHelper(@NonNull Observer observer) {
		super(observer, BTLECharacteristic.Type.BOLT_WORKOUT);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// BoltWorkout
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Returns -1 when no transfer is running, meaning no start-transfer OK has been received since
	 * the last stop or error.
	 */
	@Override
	public int getTransferringWorkoutId() {
		synchronized (lock) {
			if (lock.transfer != null) {
				return lock.transfer.workoutId;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Builds a key equal to the one stored by processPacket, so the same five arguments return the
	 * cached value; null means the value was never received or was received as null.
	 */
	@Override
	public Double getWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, 
			Integer lapIndex, Integer intervalIndex) {
		SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, 
				lapIndex, intervalIndex);
		synchronized (lock) {
			return lock.summaryData.get(key);
		}
	}
	
	@Override
	public BWorkoutStatus getWorkoutStatus() {
		synchronized (lock) {
			return lock.status;
		}
	}
		
	@Override
	public void processPacket(@NonNull Packet newPacket) {
		switch (newPacket.getType()) {
		case BWorkoutEventPacket:
		{
			BWorkoutEventPacket p = (BWorkoutEventPacket) newPacket;
			notifyWorkoutEvent(p.getEventType());
		}	
			break;
		case BSetWorkoutStatusPacket:
		{
			BWorkoutStatusCodec.SetRsp p = (BWorkoutStatusCodec.SetRsp) newPacket;
			notifySetWorkoutStatusRsp(p.getResult());
		}			
			break;
		case BGetWorkoutStatusPacket:
		{
			BWorkoutStatusCodec.GetRsp p = (BWorkoutStatusCodec.GetRsp) newPacket;
			
			// The status is stored and listeners are notified while the lock is held, so they
			// observe the same value that getWorkoutStatus returns.
			synchronized (lock) {
				lock.status = p;
				notifyWorkoutStatus(lock.status);
			}			
		}			
			break;
		case BWorkoutDisplayValuesPacket:
		{
			BWorkoutDisplayValuesCodec.Rsp p = (BWorkoutDisplayValuesCodec.Rsp) newPacket;
			final StdBlobRsp stdBlobRsp = p.getStdBlobRsp();
			
			final StdBlobResultCode stdBlobResultCode = stdBlobRsp.getStdBlobResultCode();
			// Only these three result codes reach listeners; every other code from the
			// display-values response is dropped without notice.
			switch (stdBlobResultCode) {
			case SUCCESS:
			case DECODING_ERROR:					
			case OUT_OF_SEQUENCE:
				notifySetDisplayValuesRsp(stdBlobRsp.getRequestId(), stdBlobResultCode);
				break;
			default:
				// ignore
				break;				
			}
		}	
			break;
		case BWorkoutDataPacket:
		{
			BWorkoutDataPacket.Rsp p = (BWorkoutDataPacket.Rsp) newPacket;
			int workoutId = p.getWorkoutId();
			int stdDataTypeCode = p.getStdDataTypeCode();
			int stdAvgCode = p.getStdAvgCode();
			Integer lapIndex = p.getLapIndex();
			Integer intervalIndex = p.getIntervalIndex();
			Double value = p.getValue();

			SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, 
					lapIndex, intervalIndex);
			// The cache update and notification happen under the lock, so a listener calling
			// getWorkoutData for the same key sees the new value; Java monitors are reentrant on
			// the same thread.
			synchronized (lock) {
				lock.summaryData.put(key, value);
				
				notifyWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex, value); 
			}
		}				
			break;
		case BWorkoutStartTransferPacket:
		{
			BWorkoutStartTransferPacket.Rsp p = (BWorkoutStartTransferPacket.Rsp) newPacket;
			int workoutId = p.getWorkoutId();
			long activeMs = p.getRelTimeMs();
			int samplePeriodSec = p.getSamplingPeriodSec();
			BStartTransferResult result = p.getResult();
			// A transfer decoder exists only after an OK result, and it replaces any earlier one;
			// listeners are told the result in every case, outside the lock.
			if (result == BStartTransferResult.OK) {
				// There will soon be a lot of BWorkoutSamplePackets coming our way
				synchronized (lock) {
					logger.i("processPacket creating TransferHelper", workoutId);
					lock.transfer = new TransferHelper(workoutId, activeMs, samplePeriodSec, p.isCompressed());
				}
			}
			notifyStartTransferRsp(workoutId, activeMs, result);
		}			
			break;
		case BWorkoutStopTransferPacket:
		{
			BWorkoutStopTransferPacket.Rsp p = (BWorkoutStopTransferPacket.Rsp) newPacket;
			int workoutId = p.getWorkoutId();
			// The transfer is cleared whatever result the stop response carries, so later sample
			// packets are logged and dropped.
			synchronized (lock) {
				logger.i("processPacket deleting TransferHelper");
				lock.transfer = null;	
			}
			notifyStopTransferRsp(workoutId, p.getResult());
		}		
			break;
		case BWorkoutDeletionsReqPart:
		{
			BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart p = (BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart) newPacket;
			// Parts are reassembled by mDeletionsReceiver, whose onBlob notifies listeners once
			// the whole list has arrived.
			mDeletionsReceiver.addPacket(p);
		}
			break;
		case BWorkoutDeletionsRsp:
		{
			BWorkoutDeletionsCodec.BWorkoutDeletionsRsp p = (BWorkoutDeletionsCodec.BWorkoutDeletionsRsp) newPacket;
			notifyWorkoutDeletionsRsp(p.getStdBlobRsp().getRequestId(), p.getDeletedWorkoutCount());
		}									
			break;
		case BWorkoutSamplePacket:
		{
			BWorkoutSampleCodec.BWorkoutSamplePacket p = (BWorkoutSampleCodec.BWorkoutSamplePacket) newPacket;
			
			synchronized (lock) {
				// Samples that arrive with no active transfer are logged as errors and discarded.
				if (lock.transfer != null) {
					lock.transfer.addPacket(p);
				} else {
					logger.e("processPacket samples unexpected BWorkoutSamplePacket", p);
				}
			}

		}			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void removeListener(@NonNull Listener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Splits the id list into parts no larger than the packet size limit and queues each part;
	 * every part is queued even after a failure, and the result is true only if all were queued,
	 * or if there were no parts.
	 */
	@Override
	public boolean sendDeletedWorkouts(int requestId, @NonNull int[] deletedWorkoutIds) {
		logger.i("sendDeletedWorkouts", requestId, Arrays.toString(deletedWorkoutIds));
		
		int maxPacketSize = getMaxPacketSize();
		Array<byte[]> parts = BWorkoutDeletionsCodec.encodeReqParts(requestId, deletedWorkoutIds, maxPacketSize);
		
		boolean ok = true;
		
		for (int i = 0, size = parts.size(); i < size; i++) {
			byte[] part = parts.get(i);
			assert(part != null);
			
			// Each part gets its own command id; for example requestId 7 and part 2 give 7 * 100 +
			// 2 = 702.
			int id = (requestId * 100) + i;
			
			BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BWorkoutDeletionsReqPart, id);
			ok &= res.success(); 
		}
		
		return ok;
	}
	
	@Override
	public boolean sendGetWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, 
			@Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
		logger.i("sendGetWorkoutData", workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
		
		byte[] req = BWorkoutDataPacket.encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);

		// Command id derived from the request fields; for example workoutId 5, data type 3 and
		// average code 2 give 5000 + 60 + 2 = 5062. Lap and interval indexes do not change the id.
		int id = (workoutId * 1000) + (stdDataTypeCode * 20) + stdAvgCode;
		
		BTLEQueueResult result = executeWriteCommand(req, Packet.Type.BWorkoutDataPacket, id);
		return result.success();
	}

	@Override
	public boolean sendGetWorkoutStatus() {
		logger.i("sendGetWorkoutStatus");
		BTLEQueueResult result = executeWriteCommand(BWorkoutStatusCodec.encodeGetReq(), 
				Packet.Type.BGetWorkoutStatusPacket);
		return result.success();
	}
	
	@Override
	public boolean sendSetDisplayValues(int requestId, @NonNull byte[] values) {
		logger.i("sendSetDisplayValues", requestId);
		
		Array<byte[]> parts = BWorkoutDisplayValuesCodec.encodeSendValuesReqPackets(requestId, values, getMaxPacketSize());

		boolean ok = true;
		
		for (int i = 0, size = parts.size(); i < size; i++) {
			byte[] part = parts.get(i);
			assert(part != null);
			
			// Same per-part id scheme as sendDeletedWorkouts: requestId * 100 plus the part
			// position.
			int id = (requestId * 100) + i;
			
			BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BWorkoutDisplayValuesPacket, id);
			ok &= res.success(); 
		}
		
		return ok;
	}
	
	@Override
	public boolean sendSetWorkoutStatus(@NonNull BWorkoutStatus workoutState) {
		logger.i("sendSetWorkoutStatus", workoutState);
		byte[] req = BWorkoutStatusCodec.encodeSetReq(workoutState);
		BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BSetWorkoutStatusPacket);
		return res.success();
	}

	@Override
	public boolean sendStartTransferWorkoutSamples(int workoutId, long relTimeMs) {
		logger.i("sendStartTransferWorkoutSamples", workoutId, relTimeMs);
		byte[] req = BWorkoutStartTransferPacket.encodeReq(workoutId, relTimeMs);
		// The workout id doubles as the command id, as in sendStopTransferWorkoutSamples.
		BTLEQueueResult result = executeWriteCommand(req, Packet.Type.BWorkoutStartTransferPacket, workoutId);
		return result.success();
	}
	
	@Override
	public boolean sendStopTransferWorkoutSamples(int workoutId) {
		logger.i("sendStopTransferWorkoutSamples", workoutId);
		byte[] req = BWorkoutStopTransferPacket.encodeReq(workoutId);
		BTLEQueueResult result = executeWriteCommand(req, Packet.Type.BWorkoutStopTransferPacket, workoutId);
		return result.success();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ControlPointHelper
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
		
	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
	@Override
	protected void onDeviceConnected() {
		logger.i("onDeviceConnected");
		// Base-class connection handling runs first, before the capability is registered and the
		// status request is sent.
		super.onDeviceConnected();
		// The capability is registered only when this feature flag is on; the status request below
		// is sent either way.
		if (Features.isEnabled(16)) {
			registerCapability(Capability.CapabilityType.BoltWorkout);
		} else {
			logger.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
		}
		
		// The reply arrives in processPacket as a BGetWorkoutStatusPacket and fills the cached
		// status.
		sendGetWorkoutStatus();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void notifySetDisplayValuesRsp(int requestId, @NonNull StdBlobResultCode stdBlobResultCode) {
		logger.v("notifySetDisplayValuesRsp", requestId, stdBlobResultCode);
		for (Listener listener: mListeners) {
			listener.onSetDisplayValuesRsp(requestId, stdBlobResultCode);
		}
	}
	
	private void notifySetWorkoutStatusRsp(@NonNull BSetWorkoutStatusResult result) {
		logger.v("notifySetWorkoutStatusRsp", result);
		for (Listener listener: mListeners) {
			listener.onSetWorkoutStatusRsp(result);
		}
	}
	
	private void notifyStartTransferRsp(int workoutId, long activeMs, @NonNull BStartTransferResult result) {
		logger.v("notifyStartTransferRsp", workoutId, activeMs, result);
		for (Listener listener: mListeners) {
			listener.onStartTransferRsp(workoutId, activeMs, result);
		}
	}
	
	private void notifyStopTransferRsp(int workoutId, @NonNull BStopTransferResult result) {
		logger.v("notifyStopTransferRsp", workoutId, result);
		for (Listener listener: mListeners) {
			listener.onStopTransferRsp(workoutId, result);
		}
	}
	
	private void notifyWorkoutDeletionsRsp(int requestId, int deletedWorkoutCount) {
		logger.v("notifyWorkoutDeletionsRsp", requestId, deletedWorkoutCount); 
		for (Listener listener: mListeners) {
			listener.onWorkoutDeletionsRsp(requestId, deletedWorkoutCount);
		}
	}
	
	private void notifyWorkoutEvent(@NonNull BWorkoutEventType eventType) {
		logger.v("notifyWorkoutEvent", eventType);
		for (Listener listener: mListeners) {
			listener.onWorkoutEvent(eventType);
		}
	}
	
	/**
	 * Invoked by TransferHelper once per decoded sample, in decoding order.
	 */
	private void notifyWorkoutSample(int workoutId, @NonNull BWorkoutSample sample) {
		logger.v("notifyWorkoutSample", workoutId, workoutId, sample);
		for (Listener listener: mListeners) {
			listener.onWorkoutSample(workoutId, sample);
		}
	}
	
	private void notifyWorkoutStatus(@NonNull BWorkoutStatus status) {
		logger.v("notifyWorkoutStatus", status);
		for (Listener listener: mListeners) {
			listener.onWorkoutStatus(status);
		}
	}
	
	private void notifyWorkoutSummaryData(int workoutId, int stdDataTypeCode, int stdAvgCode, 
			@Nullable Integer lapIndex, @Nullable Integer intervalIndex, @Nullable Double value) {
		logger.v("notifyWorkoutSummaryData", workoutId, stdDataTypeCode, stdAvgCode, value);
		for (Listener listener: mListeners) {
			listener.onWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex, value);
		}
	}
	
	/**
	 * Decodes the BWorkoutSamplePackets received during a transfer.
	 */
	private class TransferHelper extends BlobReceiver {
	
		final int workoutId;
		
		final int samplePeriodSec;
		
		final boolean compressed;
		
	    /**
	     * The previous sample is passed to the codec with each group and then advanced to the last
	     * sample decoded, so consecutive groups decode relative to one another.
	     */
	    @NonNull		BWorkoutSampleCodec.BWorkoutSampleImplem prevSample;

	    public TransferHelper(int workoutId, long relTimeMs, int samplePeriodSec, boolean compressed) {
	    	this.workoutId = workoutId;
			// Seeds the previous sample one sample period before the start time; for example
			// relTimeMs 60000 with a 5-second period gives 55000. The multiplication is done in
			// int before it is widened to long.
			prevSample = new BWorkoutSampleCodec.BWorkoutSampleImplem(relTimeMs - (samplePeriodSec * 1000));
			this.samplePeriodSec = samplePeriodSec;
			this.compressed = compressed;
		}
		
		@Override
		protected @NonNull Logger L() {
			return logger;
		}

		@Override
		protected void onBlob(@NonNull IBlob blob) {
			// A null result means the group could not be decoded; in that case the transfer is
			// stopped on the device, listeners get DECODING_ERROR and the decoder is cleared.
			Array<BWorkoutSampleCodec.BWorkoutSampleImplem> samples = BWorkoutSampleCodec.decodeSampleGroup(blob, prevSample, 
					samplePeriodSec, compressed);
			
			if (samples != null) {
				for (BWorkoutSampleCodec.BWorkoutSampleImplem sample : samples) {
					notifyWorkoutSample(workoutId, sample);
					// Updated after each sample, so a group that is only partly delivered still
					// leaves prevSample at the last sample handed to listeners.
					prevSample = sample;
				}
			} else {
				logger.e("onSmallBlob samples decoding error");
				sendStopTransferWorkoutSamples(workoutId);
				notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
				lock.transfer = null;	
			}
		}
		
		@Override
		protected void onBlobDecodeFailed() {
			sendStopTransferWorkoutSamples(workoutId);
			notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
		}
		
		@Override
		protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
			logger.e("onOutOfSequence");
			sendStopTransferWorkoutSamples(workoutId);
			notifyStopTransferRsp(workoutId, BStopTransferResult.OUT_OF_SEQUENCE);
			lock.transfer = null;	
		}
		
	}
	
	
	/**
	 * Reassembles deletion lists sent by the device from SEND_DELETIONS parts ended by
	 * SEND_DELETIONS_LAST, then hands the decoded list to onBlob.
	 */
	@NonNull
	private final StdBlobReceiver mDeletionsReceiver = new StdBlobReceiver(BWorkoutPacket.OpCode.SEND_DELETIONS.getCode(), 
			BWorkoutPacket.OpCode.SEND_DELETIONS_LAST.getCode(), null) {
		
		@Override
		protected @NonNull Logger L() {
			return logger;
		}

		@Override
		protected @NonNull StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
			byte[] data = blob.getData();
			BWorkoutDeletionsCodec.BWorkoutDeletionsReq deletionsReq = BWorkoutDeletionsCodec.decodeReq(data);
			if (deletionsReq == null) {
				logger.e("onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
				return StdBlobResult.DECODING_ERROR;
			}
			logger.v("onBlob", deletionsReq);

			for (Listener listener : mListeners) {
				listener.onDeletedWorkouts(deletionsReq.deletedWorkoutIds);
			}
			return StdBlobResult.SUCCESS;
		}
	};
	
}
