/*
 * Carries the Wi-Fi status message. encodeReq produces the single opcode byte that asks for
 * status, and a status reply is five bytes: opcode, a flag byte, hardware state code, connection
 * state code and level. decodeRsp expects the opcode to be consumed already, as BWifiPacket.create
 * does for WIFI_STATE, and turns the remaining four bytes into an Rsp. encodeRsp writes the same
 * layout, opcode included. The private constructor leaves the nested Rsp as the only subclass.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BWifiStatusPacket extends BWifiPacket {

	/**
	 * These are bit masks within the flag byte. For example, scanning and allowed together give
	 * 0x3, and allowed alone gives 0x2.
	 */
	private static final int FLAG_SCANNING = 0x1;
	private static final int FLAG_ALLOWED = 0x2;

	public static class Rsp extends BWifiStatusPacket {

		private final boolean isAllowed;
		private final @NonNull WifiIntentListener.WifiConnectionState connState;
		private final @NonNull WifiIntentListener.WifiState hwState;
		private final boolean isScanning;
		private final int level;

		public Rsp(boolean isAllowed, @NonNull WifiIntentListener.WifiState hwState,
				@NonNull WifiIntentListener.WifiConnectionState connState, boolean isScanning, int level) {
			this.isAllowed = isAllowed;
			this.hwState = hwState;
			this.connState = connState;
			this.isScanning = isScanning;
			this.level = level;
		}

		public @NonNull byte[] encodeRsp() {
			int flags = 0;
			
			if (isScanning)
				flags |= FLAG_SCANNING;
			
			if (isAllowed)
				flags |= FLAG_ALLOWED;
			
			Encoder e = new Encoder();
			// The field order here must match the read order in decodeRsp, after its opcode has
			// been consumed.
			e.uint8(OpCode.WIFI_STATE.getCode());
			e.uint8(flags);
			e.uint8(hwState.getCode());
			e.uint8(connState.getCode());
			e.uint8(level);
			return e.toByteArray();
		}

		public @NonNull WifiIntentListener.WifiConnectionState getConnectionState() {
			return connState;
		}

		public @NonNull WifiIntentListener.WifiState getState() {
			return hwState;
		}

		public boolean isScanning() {
			return isScanning;
		}

		public int signalLevel() {
			return level;
		}

		@Override
		public String toString() {
			return "BWifiStatusPacket.Rsp [isAllowed=" + isAllowed + ", connState=" + connState + ", hwState=" + hwState
					+ ", isScanning=" + isScanning + ", level=" + level + "]";
		}

		public boolean isAllowed() {
			return isAllowed;
		}
	}

	private static final @NonNull Logger L = new Logger("BWifiStatusPacket");

	private BWifiStatusPacket() {
		super(Packet.Type.BWifiStatusPacket);
	}

	public static @Nullable BWifiStatusPacket decodeRsp(@NonNull Decoder d) {
		try {
			int flags = d.uint8();
			int hwStateCode = d.uint8();
			int connStateCode = d.uint8();
			int level = d.uint8();

			// Any other bits set in the flag byte are ignored.
			boolean isScanning = (flags & FLAG_SCANNING) > 0; 
			boolean isAllowed = (flags & FLAG_ALLOWED) > 0; 
			
			// An unrecognised hardware or connection state code rejects the whole packet rather
			// than falling back to a default state.
			WifiIntentListener.WifiState hwState = WifiIntentListener.WifiState.fromCode(hwStateCode);
			if (hwState == null) {
				L.e("decodeRsp invalid hwStateCode", hwStateCode);
				return null;
			}

			WifiIntentListener.WifiConnectionState connState = WifiIntentListener.WifiConnectionState
					.fromCode(connStateCode);
			if (connState == null) {
				L.e("decodeRsp invalid connStateCode", connStateCode);
				return null;
			}

			return new Rsp(isAllowed, hwState, connState, isScanning, level);
		}
		catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	public static byte encodeReq() {
		return (byte) OpCode.WIFI_STATE.getCode();
	}
}
