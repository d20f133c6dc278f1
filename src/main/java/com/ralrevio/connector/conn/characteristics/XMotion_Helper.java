/*
 * Tracks X_COUNTING activity packets from a device and turns their rolling raw counters into
 * running totals published as XMotion data. processPacket keeps only MAM packets of that activity
 * type and hands them to processPacket_xmotion, which, holding the mMustLock monitor, feeds each
 * raw counter into an accumulator. When anything changed, it rebuilds a snapshot, registers the
 * XMotion capability and posts the snapshot to listeners. resetXMotionData drops all accumulator
 * state so the next packet starts a fresh series, and getXMotionData reads the latest snapshot
 * under the same lock. Listeners live in a copy-on-write set and are called through
 * mCallbackHandler rather than on the packet thread.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 *	Holds logic for handling a XMotion characteristic.
 */
public class XMotion_Helper extends CharacteristicHelper implements XMotion {
	
	private final static Logger L = new Logger("XMotion_Helper"); 

	//-------------------------------------------------------------------------------------
	// MUST_LOCK
	//-------------------------------------------------------------------------------------
	
	private static class MustLock {
		/**
		 * Groups every piece of mutable state that processPacket_xmotion, resetXMotionData and
		 * getXMotionData share, and each of them touches it only while synchronized on the
		 * instance. lastPacket is only ever checked against null, so it acts as the marker that
		 * the accumulators have been created.
		 */
		MAM_Packet lastPacket;										WFTimestamp3 deviceTimeAccumulator;
		CodedValueAccumulator accumMotionCount;
		CodedValueAccumulator accumMovingTime_1024s;
		CodedValueAccumulator accumCorrectPosTime_1024s;
		CodedValueAccumulator accumIncorrectPosTime_1024s;
		/**
		 * Latest published snapshot; null before the first changed packet and again after a reset.
		 */
		XMotion.Data data;
	}
	
	//-------------------------------------------------------------------------------------
	// Member Data
	//-------------------------------------------------------------------------------------

	@NonNull private final CopyOnWriteArraySet<Listener> mListeners;
	
	/**
	 * Serves both as the lock object and as the container of the shared state.
	 */
	@NonNull private final MustLock mMustLock;

	//-------------------------------------------------------------------------------------
	// CharacteristicHelper
	//-------------------------------------------------------------------------------------

	public XMotion_Helper(@NonNull CharacteristicHelper.Observer observer) {
		super(observer);
		mListeners = new CopyOnWriteArraySet<>();
		mMustLock = new MustLock();
	}

	@Override
	public void addListener(XMotion.Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public XMotion.Data getXMotionData() {
		synchronized (mMustLock) {
			// Returns the shared snapshot itself, which cannot change because all its fields are
			// final, so callers must cope with null.
			return mMustLock.data;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// Other packet types and other MAM activity types are ignored, so this helper reacts only
		// to X_COUNTING packets.
		switch (packet.getType()) {
		case MAM_Packet:
			MAM_Packet mamPacket = (MAM_Packet) packet;
			final ActivityType packetActivityType = mamPacket.getActivityType();
			if (packetActivityType == ActivityType.X_COUNTING) {
				processPacket_xmotion(mamPacket);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void removeListener(XMotion.Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void resetXMotionData() {
		L.i("resetXMotionData");
		synchronized (mMustLock) {
			// Nulling lastPacket makes the next packet take the first-packet branch and build new
			// accumulators seeded from that packet's raw values, so totals restart from that
			// point.
			mMustLock.deviceTimeAccumulator = null;
			mMustLock.lastPacket = null;
			mMustLock.accumMotionCount = null;
			mMustLock.accumMovingTime_1024s = null;
			mMustLock.accumCorrectPosTime_1024s = null;
			mMustLock.accumIncorrectPosTime_1024s = null;
			mMustLock.data = null;
		}
		// Listeners are told after the lock is released, and the notification is posted rather
		// than delivered inline.
		notifyXMotionDataReset();
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	//-------------------------------------------------------------------------------------
	// Internal
	//-------------------------------------------------------------------------------------

	private void processPacket_xmotion(MAM_Packet packet) {
		final TimeInstant time = packet.getTime();
		final long timeMs = time.asMs();

		// The cast relies on X_COUNTING packets carrying MAM_XCountInfo as their activity info.
		final MAM_XCountInfo xCountInfo = (MAM_XCountInfo) packet.getActivityInfo();

		synchronized (mMustLock) {

			// Becomes true when any accumulator reports a change; a first packet always counts as
			// a change so initial data gets published.
			boolean changed = false;
			
			// On the first packet since construction or reset, the device-time tracker and
			// motion-count accumulator are created and seeded instead of updated.
			if (mMustLock.lastPacket == null) {
				mMustLock.deviceTimeAccumulator = new WFTimestamp3(64000,
						1024, "TXMAC_Helper");
				mMustLock.deviceTimeAccumulator.updateTimestamp(packet.getLastMotionEventTime_1024s(), timeMs);
				// The motion count's rollover comes from the packet itself, while the optional
				// time counters below pass a fixed 65535 in that position.
				mMustLock.accumMotionCount = new CodedValueAccumulator(packet.getMotionCount(), timeMs,
						packet.getMotionCountRollover());
				changed = true;
			}
			else {
				// The compound OR keeps any earlier true yet still evaluates each update call, so
				// every accumulator sees every packet.
				changed |= mMustLock.deviceTimeAccumulator.updateTimestamp(packet.getLastMotionEventTime_1024s(), timeMs);
				changed |= mMustLock.accumMotionCount.registerValue(packet.getMotionCount(), timeMs);
			}
			
			TimePeriod accumMovingTime = null;
			// Each optional counter gets its accumulator the first time a packet carries the
			// field; when this packet omits the field, its value stays null in the snapshot.
			if (xCountInfo.hasAccumMovingTime()) {
				final int val = xCountInfo.getAccumMovingTime_1024s();

				if (mMustLock.accumMovingTime_1024s == null) {
					mMustLock.accumMovingTime_1024s = new CodedValueAccumulator(val, timeMs,
							65535L);
					changed = true;
				}
				else {
					changed |= mMustLock.accumMovingTime_1024s.registerValue(val, timeMs);
				}
				
				// Raw units are 1/1024 s, so an accumulated value of 3072 becomes 3072 / 1024 =
				// 3.0 seconds.
				accumMovingTime = TimePeriod.fromSeconds(mMustLock.accumMovingTime_1024s.getAccumulatedValue() / 1024d);
			}
			
			TimePeriod accumCorrectPosTime = null;
			if (xCountInfo.hasAccumCorrectPosTime()) {
				final int val = xCountInfo.getAccumCorrectPosTime_1024s();

				if (mMustLock.accumCorrectPosTime_1024s == null) {
					mMustLock.accumCorrectPosTime_1024s = new CodedValueAccumulator(val, timeMs,
							65535L);
					changed = true;
				}
				else {
					changed |= mMustLock.accumCorrectPosTime_1024s.registerValue(val, timeMs);
				}
				
				accumCorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumCorrectPosTime_1024s.getAccumulatedValue() / 1024d);
			}
			
			TimePeriod accumIncorrectPosTime = null;
			if (xCountInfo.hasAccumIncorrectPosTime()) {
				final int val = xCountInfo.getAccumIncorrectPosTime_1024s();

				if (mMustLock.accumIncorrectPosTime_1024s == null) {
					mMustLock.accumIncorrectPosTime_1024s = new CodedValueAccumulator(val, timeMs,
							65535L);
					changed = true;
				}
				else {
					changed |= mMustLock.accumIncorrectPosTime_1024s.registerValue(val, timeMs);
				}
				
				accumIncorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumIncorrectPosTime_1024s.getAccumulatedValue() / 1024d);
			}
			
			mMustLock.lastPacket = packet;
			
			// Snapshot building and notification are skipped when no counter moved, so repeated
			// identical packets cause no listener traffic.
			if (changed) {
				final long accumMotionCount = mMustLock.accumMotionCount.getAccumulatedValue();
	
				final long lastMotionDeviceTimeMs = mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs();
				final TimeInstant lastMotionDeviceTime = TimeInstant.fromMs(lastMotionDeviceTimeMs);
				
				final XMotion.DeviceOrientation deviceOrientation = xCountInfo.getDeviceOrientation();
				
				// The snapshot is stamped with the packet's own time, while the last-motion device
				// time is carried as a separate value.
				mMustLock.data = new XMotionData(time.asMs(),
						accumMotionCount,
						lastMotionDeviceTime,
						accumMovingTime, accumCorrectPosTime, accumIncorrectPosTime,
						deviceOrientation);
				
				// Runs on every changed packet, inside the lock and before listeners are posted.
				registerCapability(Capability.CapabilityType.XMotion);
				notifyXMotionData(mMustLock.data);
			}
		}
	}

	//-------------------------------------------------------------------------------------
	// Listener
	//-------------------------------------------------------------------------------------

	private void notifyXMotionData(final XMotion.Data data) {
		L.v("notifyXMotionData", data);
		// The empty check only avoids a needless post; the runnable iterates the set as it stands
		// when it runs, so listeners added in between still receive the data.
		if (mListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (XMotion.Listener listener : mListeners) {
					listener.onXMotionData(data);
				}
			}
		});
	}
	
	private void notifyXMotionDataReset() {
		L.v("notifyXMotionDataReset");
		if (mListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (XMotion.Listener listener : mListeners) {
					listener.onXMotionDataReset();
				}
			}
		});
	}

	//-------------------------------------------------------------------------------------
	// XMotionData
	//-------------------------------------------------------------------------------------

	private static class XMotionData extends CapabilityData implements XMotion.Data {

		/**
		 * Snapshot handed to listeners and returned by getXMotionData; its timestamp is kept by
		 * CapabilityData.
		 */
		@NonNull private final TimePeriod accumCorrectPosTime;
		@NonNull private final TimePeriod accumIncorrectPosTime;
		private final long accumMotionCount;
		@NonNull private final TimePeriod accumMovingTime;
		@NonNull private final DeviceOrientation deviceOrientation;
		@NonNull private final TimeInstant lastMotionDeviceTime;

		public XMotionData(long timeMs, long accumMotionCount,
				@NonNull TimeInstant lastMotionDeviceTime,
				@NonNull TimePeriod accumMovingTime, @NonNull TimePeriod accumCorrectPosTime,
				@NonNull TimePeriod accumIncorrectPosTime,
				@NonNull DeviceOrientation deviceOrientation) {
			super(timeMs);
			this.accumMotionCount = accumMotionCount;
			this.lastMotionDeviceTime = lastMotionDeviceTime;
			this.accumMovingTime = accumMovingTime;
			this.accumCorrectPosTime = accumCorrectPosTime;
			this.accumIncorrectPosTime = accumIncorrectPosTime;
			this.deviceOrientation = deviceOrientation;
		}

		@NonNull
		@Override
		public TimePeriod getAccumCorrectPosTime() {
			return accumCorrectPosTime;
		}

		@NonNull
		@Override
		public TimePeriod getAccumIncorrectPosTime() {
			return accumIncorrectPosTime;
		}

		@Override
		public long getAccumMotionCount() {
			return accumMotionCount;
		}

		@NonNull
		@Override
		public TimePeriod getAccumMovingTime() {
			return accumMovingTime;
		}

		@NonNull
		@Override
		public DeviceOrientation getDeviceOrientation() {
			return deviceOrientation;
		}

		@NonNull
		@Override
		public TimeInstant getLastMotionDeviceTime() {
			return lastMotionDeviceTime;
		}

		@Override
		public String toString() {
			return String
					.format("XMotionData [accumCorrectPosTime=%s accumIncorrectPosTime=%s accumMotionCount=%s accumMovingTime=%s deviceOrientation=%s lastMotionDeviceTime=%s %s]",
							accumCorrectPosTime, accumIncorrectPosTime, accumMotionCount, accumMovingTime,
							deviceOrientation, lastMotionDeviceTime, getTimeMs());
		}

	}

}
