/*
 * Decodes a general data page into equipment type, elapsed time, distance, and optional speed and
 * heart rate. The constructor reads each field once, in wire order, into a final field. An unknown
 * equipment type aborts decoding with a PacketDecodingError, which FECPacket.create catches and
 * reports as a null packet.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Common Data Page 16 - ANT Data Page 0x10 / ANT Page 16
 *  
 * NOTE: Speed and Heartrate fields are optional
 */
public class FECGeneralDataPacket extends FECPacket {
	
	private final @NonNull  FECEquipmentType mFECEquipmentType;
	private final int        mElapsedTime1_4Sec;
	private final int        mDistanceM;
	private final @Nullable Double     mSpeedMps;
	private final @Nullable Integer    mHeartrateBpm;

	protected FECGeneralDataPacket(@NonNull final Decoder d) throws Packet.PacketDecodingError {
		super(Packet.Type.FECGeneralDataPacket);

		{
			final int fecEquipmentTypeCode = d.uint8();
			final FECEquipmentType fecEquipmentType = FECEquipmentType.fromCode(fecEquipmentTypeCode);
			// Throwing here instead of storing null keeps getFECEquipmentType non-null for every
			// packet that gets built.
			if (fecEquipmentType == null) {
				throw new Packet.PacketDecodingError("FECGeneralDataPacket Invalid fecEquipmentTypeCode " + fecEquipmentTypeCode);
			}
			mFECEquipmentType = fecEquipmentType;
		}
		// Elapsed time and distance are stored as the raw byte values, with no unit conversion.
		mElapsedTime1_4Sec = d.uint8();
		mDistanceM         = d.uint8();
		{
			final int speed = d.uint16();
			if (speed != 0xFFFF) {
				// Raw units are 0.001 m/s, so a raw 4500 becomes 4.5 m/s.
				mSpeedMps = speed / 1000.0; // in mps (mm/s) with invalid value 0xFFFF
			} else {
				mSpeedMps = null;
			}
		}
		{
			final int heartrate = d.uint8();
			// 0xFF means no heart rate, so the getter returns null.
			if (heartrate != 0xFF) {
				mHeartrateBpm = heartrate;
			} else {
				mHeartrateBpm = null;
			}
		}
	}
	
	
	public int getDistanceM() {
		return mDistanceM;
	}
	
	public int getElapsedTime1_4Sec() {
		return mElapsedTime1_4Sec;
	}
	
	public @NonNull FECEquipmentType getFECEquipmentType() {
		return mFECEquipmentType;
	}
	
	public @Nullable Integer getHeartrateBpm() {
		return mHeartrateBpm;
	}
	
	public @Nullable Double getSpeedMps() {
		return mSpeedMps;
	}
	
	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append("FECGeneralDataPacket ");

		sb.append("[");
		sb.append(mFECEquipmentType).append(" ");
		sb.append(mElapsedTime1_4Sec * 4).append("sec ");
		sb.append(mDistanceM).append("m ");
		sb.append(mSpeedMps).append("mps ");
		sb.append(mHeartrateBpm).append("bpm");
		sb.append("]");

		return sb.toString();
	}
	
}
