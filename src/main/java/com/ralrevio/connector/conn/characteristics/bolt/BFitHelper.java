/*
 * Drives a FIT file transfer over the BOLT_FIT control point: sendStartFitTransfer and
 * sendStopFitTransfer write requests, and processPacket handles the responses and the data packets
 * that follow. An OK start response stores a TransferHelper holding the workout id and file offset
 * in ML. Data packets are fed to it while it exists, and a stop response drops it. Each blob the
 * TransferHelper reassembles is gunzipped and passed on with the advanced offset, while decoding
 * or sequence errors send a stop request and report the failure. Listeners are called directly on
 * the calling thread, not posted to a handler.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitDataCodec;
import com.ralrevio.connector.packets.bolt.fit.BFitStartTransferPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class BFitHelper extends ControlPointHelper implements BoltFit {

	/**
	 * Per-transfer receiver that lives from an OK start response until the stop response or a
	 * decoding or sequence error drops it.
	 */
	private class TransferHelper extends BlobReceiver {
		
		final int workoutId;
		
		/**
		 * Running position in the file, starting at the offset the device reported and growing by
		 * the compressed size of each blob.
		 */
		long fileOffset;
		
		public TransferHelper(int workoutId, long fileOffset) {
			this.workoutId = workoutId;
			this.fileOffset = fileOffset;
		}
		
		@Override
		protected @NonNull Logger L() {
			return L;
		}
		
		@Override
		protected void onBlob(@NonNull IBlob blob) {
			byte[] gzip = blob.getData();
			// The offset advances by compressed bytes before decompression, so a 400-byte blob
			// moves it from 1000 to 1400 whatever its unpacked size.
			fileOffset += gzip.length;
			try {
				final int compressedLen = gzip.length;
				gzip = GZipHelper.decompress(gzip);
				final int decompressedLen = gzip.length;
				// Compressed size as a whole percentage of the unpacked size, for example 300 of
				// 1200 bytes gives 300*100/1200 = 25; used only for the log line.
				final int pctg = compressedLen * 100 / decompressedLen;

				L.v("onBlob received", compressedLen, ">", decompressedLen, "bytes", pctg + "% compression");
			} catch (IOException e) {
				e.printStackTrace();
				L.e("onBlob GZipHelper.decompress() FAILED");
				// On a bad gzip payload the device is asked to stop, listeners get DECODING_ERROR,
				// and the transfer is dropped so later data packets are logged as unexpected.
				sendStopFitTransfer(workoutId);
				notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
				ML.transfer = null;
				return;
			}
			// Listeners receive the decompressed bytes together with the offset reached after this
			// blob.
			notifyFitData(workoutId, fileOffset, gzip);
		}
		
		@Override
		protected void onBlobDecodeFailed() {
			sendStopFitTransfer(workoutId);
			notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
		}
		
		@Override
		protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
			L.e("onOutOfSequence");
			sendStopFitTransfer(workoutId);
			notifyStopFitTransferRsp(workoutId, BoltFit.BStopFitTransferResult.OUT_OF_SEQUENCE);
			ML.transfer = null;
		}
	}

	//-------------------------------------------------------------------------------------
	// MUST_LOCK
	//-------------------------------------------------------------------------------------

	private static class MustLock {
		TransferHelper transfer;
	}
	
	//-------------------------------------------------------------------------------------
	// Member Data
	//-------------------------------------------------------------------------------------

	@NonNull private final static Logger L = new Logger("BFitHelper");
	
	/**
	 * Lock and holder for the active transfer; only one is tracked at a time, and a new OK start
	 * response replaces any earlier one.
	 */
	@NonNull private final BFitHelper.MustLock ML = new BFitHelper.MustLock();
	
	@NonNull private final CopyOnWriteArraySet<Listener> mListeners;

	//-------------------------------------------------------------------------------------
	// CharacteristicHelper
	//-------------------------------------------------------------------------------------

	public BFitHelper(@NonNull Observer observer) {
		super(observer, BTLECharacteristic.Type.BOLT_FIT);
		mListeners = new CopyOnWriteArraySet<>();
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public int getTransferringWorkoutId() {
		synchronized (ML) {
			// -1 signals that no transfer is active.
			return ML.transfer != null ? ML.transfer.workoutId : -1;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case BFitStartTransferPacket:
			BFitStartTransferPacket.Rsp ftcsRsp = (BFitStartTransferPacket.Rsp) packet;
			final int w = ftcsRsp.getWorkoutId();
			final long offset = ftcsRsp.getFileOffset();
			final long fileSize = ftcsRsp.getFileSize();
			BStartFitTransferResult result = ftcsRsp.getResult();
			
			// Only an OK result opens a transfer, but listeners hear about every start response,
			// failures included.
			if (result == BStartFitTransferResult.OK) {
				synchronized (ML) {
					L.i("processPacket creating TransferHelper", w);
					ML.transfer = new TransferHelper(w, offset);
				}
			}
			
			notifyStartFitTransferRsp(w, offset, result, fileSize);
			break;
		case BFitStopTransferPacket:
			BFitStopTransferPacket.Rsp fttpRsp = (BFitStopTransferPacket.Rsp) packet;
			final int workoutId = fttpRsp.getWorkoutId();
			synchronized (ML) {
				L.i("processPacket deleting TransferHelper");
				// The transfer is dropped whatever result the stop response carries.
				ML.transfer = null;
			}
			notifyStopFitTransferRsp(workoutId, fttpRsp.getResult());
			break;
		case BFitDataPacket:
			BFitDataCodec.BFitDataPacket dtfRsp = (BFitDataCodec.BFitDataPacket) packet;
			synchronized (ML) {
				if (ML.transfer != null) {
					// Data arriving with no active transfer is logged and discarded.
					ML.transfer.addPacket(dtfRsp);
				} else {
					L.e("processPacket samples unexpected BFitDataPacket", dtfRsp);
				}
			}
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean sendStartFitTransfer(int workoutId, long fileOffset) {
		L.i("sendStartFitTransfer", workoutId, fileOffset);
		byte[] writeBytes = BFitStartTransferPacket.encodeReq(workoutId, fileOffset);
		BTLEQueueResult result = executeWriteCommand(writeBytes, Packet.Type.BFitStartTransferPacket, workoutId);
		// Reports the queue result's success flag; the device's own answer is handled separately
		// when a start response reaches processPacket.
		return result.success();
	}

	@Override
	public boolean sendStopFitTransfer(int workoutId) {
		L.i("sendStopFitTransfer", workoutId);
		byte[] writeBytes = BFitStopTransferPacket.encodeReq(workoutId);
		BTLEQueueResult result = executeWriteCommand(writeBytes, Packet.Type.BFitStopTransferPacket, workoutId);
		return result.success();
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	@Override
	protected void onDeviceConnected() {
		L.i("onDeviceConnected");
		super.onDeviceConnected();
		// 16 is the DEVICE_ELEMNT feature
		if (Features.isEnabled(16)) {
			// The capability is registered on each connect only while feature 16 is enabled.
			registerCapability(Capability.CapabilityType.BoltFit);
		} else {
			L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
		}
	}

	private void notifyFitData(int workoutId, long fileOffset, @NonNull byte[] fitData) {
		L.v("notifyFitData", workoutId, fitData);
		if (mListeners.isEmpty()) return;
		// Listeners run synchronously on the caller's thread, in set order.
		for (Listener listener : mListeners) {
			listener.onFitData(workoutId, fileOffset, fitData);
		}
	}

	private void notifyStartFitTransferRsp(int workoutId, long activeMs, @NonNull BStartFitTransferResult result,
			long fileSize) {
		L.v("notifyStartTransferRsp", workoutId, activeMs, result, fileSize);
		if (mListeners.isEmpty()) return;
		for (Listener listener : mListeners) {
			listener.onStartFitTransferRsp(workoutId, activeMs, result, fileSize);
		}
	}

	private void notifyStopFitTransferRsp(final int workoutId,  @NonNull BStopFitTransferResult result) {
		L.v("notifyStopFitTransferRsp", workoutId, result);
		if (mListeners.isEmpty()) return;
		for (Listener listener : mListeners) {
			listener.onStopFitTransferRsp(workoutId, result);
		}
	}
	
}
