/*
 * Decodes incoming Wi-Fi messages. create reads a leading one-byte operation code and maps it to
 * an OpCode through a lookup table that is built once, when the enum loads. It then hands the
 * remaining bytes to the matching packet class's decoder. Unknown codes, and codes that create
 * does not accept as incoming, are logged and give null rather than throwing.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BWifiPacket extends BPacket {

	private static final @NonNull Logger L = new Logger("BWifiPacket");

	public enum OpCode {
		CONNECT(0x05),

		CONNECT_HIDDEN(0x0B),

		CONNECT_HIDDEN_LAST(0x0C),

		CONNECT_HIDDEN_RSP(0x0D),

		FORGET(0x06),

		START_SCAN(0x02),

		STOP_SCAN(0x03),

		WIFI_NETWORK_DATA(0x07),

		WIFI_NETWORK_NAME(0x08),

		WIFI_STATE(0x04),

		ALLOW(0x09),

		UNKNOWN_OP_CODE(0x0A),
		;

		private final int code;

		/**
		 * The static block fills this table from every constant. Two constants sharing a code
		 * throw AssertionError while the enum is first initialized, so a duplicate fails at class
		 * load instead of making fromCode return the wrong constant.
		 */
		private static @NonNull SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();
		static {
			for (OpCode b : OpCode.values()) {
				if (CODE_LOOKUP.indexOfKey(b.code) >= 0)
					throw new AssertionError("Non unique code");
				CODE_LOOKUP.put(b.code, b);
			}
		}

		private OpCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * @return the OpCode for the specified code or null
		 */
		@Nullable
		public static OpCode fromCode(int code) {
			// SparseArray.get returns null for a key with no entry, e.g. 0x01 or 0x0E here, so
			// callers must handle null.
			return CODE_LOOKUP.get(code);
		}
	}

	public BWifiPacket(@NonNull Packet.Type type) {
		super(type);
	}

	@Nullable
	public static BWifiPacket create(@NonNull Decoder decoder) {
		int opCodeInt = decoder.uint8();

		OpCode opCode = OpCode.fromCode(opCodeInt);
		if (opCode == null) {
			L.e("Unrecognized opcode", opCodeInt);
			return null;
		}

		// For example, a first byte of 0x04 maps to WIFI_STATE and the rest of the decoder goes to
		// BWifiStatusPacket.decodeRsp.
		switch (opCode) {
		case START_SCAN:
			return BStartWifiScanPacket.decodeRsp(decoder);
		case STOP_SCAN:
			return BStopWifiScanPacket.decodeRsp(decoder);
		case WIFI_NETWORK_DATA:
			return BWifiNetworkDataPacket.decodeRsp(decoder);
		case WIFI_NETWORK_NAME:
			return BWifiNetworkNamePacket.decodeRsp(decoder);
		case WIFI_STATE:
			return BWifiStatusPacket.decodeRsp(decoder);
		case CONNECT:
			return BConnectWifiCodec.decodeRsp(decoder);
		case CONNECT_HIDDEN_RSP:
			return BConnectHiddenWifiCodec.decodeRsp(decoder);
		case FORGET:
			return BForgetWifiPacket.decodeRsp(decoder);
		case ALLOW:
			return BAllowWifiPacket.decodeReqRsp(decoder);
		case CONNECT_HIDDEN:
		case CONNECT_HIDDEN_LAST:
			L.e("create unexpected opcode received", opCode);
			return null;
		case UNKNOWN_OP_CODE:
			L.e("create UNKNOWN_OP_CODE received");
			return null;
		// Every constant has a case above, so this runs only if a constant is added without a
		// matching case.
		default:
			throw new AssertionError(opCode.name());
		}
	}

}
