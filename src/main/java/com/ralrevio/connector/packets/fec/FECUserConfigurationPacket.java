/*
 * Parses a user configuration page from a Decoder, reading the fields strictly in wire order. Each
 * raw field becomes kilograms, millimetres, metres or a ratio. A field stays null when its raw
 * value is that field's "not set" marker. encode builds the matching outgoing command by passing
 * its arguments unchanged to FECEncoder.encodeUserConfiguration55.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECUserConfigurationPacket extends FECPacket {
	
	@Nullable
	private Double mUserWeight; // kg
	
	@Nullable
	private Integer mWheelDiameterOffset; // mm
	
	@Nullable
	private Double mBikeWeight; // kg
	
	@Nullable
	private Double mWheelDiameter; // m
	
	@Nullable
	private Double mGearRatio;
	
	protected FECUserConfigurationPacket(@NonNull Decoder d) {
		super(Packet.Type.FECUserConfigurationPacket);

		// 0xFFFF marks an unset user weight; any other value is scaled, so 7500 becomes 75.0 kg.
		final int weight = d.uint16();
		if (weight != 0xFFFF) {
			mUserWeight = weight / 100.0; // 0.01kg -> kg
		}
		
		// Skipped byte
		d.uint8();
		
		// This one 16-bit field carries two values: the low 4 bits are the wheel diameter offset
		// and the upper 12 bits are the bike weight.
		final int wdoWD = d.uint16();
		
		final int wheelDiameterOffset = wdoWD & 0x000f;
		if (wheelDiameterOffset != 0x0f) {
			mWheelDiameterOffset = wheelDiameterOffset; // mm
		}
		
		// The shift drops the offset bits. For example, raw 0x0C81 gives offset 1 and bike weight
		// 0xC8 = 200, which is 10.0 kg; 0xFFF means unset.
		final int bikeWeight = wdoWD >> 4;
		if (bikeWeight != 0x0fff) {
			mBikeWeight = bikeWeight / 20.0; // 0.05kg -> kg
		}
		
		// 0xFF means unset; otherwise, for example, 70 becomes 0.70 m.
		final int wheelDiameter = d.uint8();
		if (wheelDiameter != 0xff) {
			mWheelDiameter = (double) wheelDiameter / 100.0; // 0.01m -> m
		}
		
		// Here zero, not 0xFF, is the unset marker; raw 50 gives 50 * 3 / 100 = 1.5.
		final int gearRatio = d.uint8();
		if (gearRatio != 0x00) {
			mGearRatio = gearRatio * 3.00 / 100.0; // "Times 3"
		}
	}
	
	@Nullable
	public Double getUserWeightKG() {
		return mUserWeight;
	}
	
	@Nullable
	public Integer getWheelDiameterOffsetMM() {
		return mWheelDiameterOffset;
	}
	
	@Nullable
	public Double getBikeWeightKG() {
		return mBikeWeight;
	}
	
	@Nullable
	public Double getWheelDiameterM() {
		return mWheelDiameter;
	}
	
	@Nullable
	public Double getGearRatio() {
		return mGearRatio;
	}
	
	/**
	 * Encode a command which broadcast {@link Packet.Type#FECUserConfigurationPacket}.
	 */
	public static byte[] encode(@Nullable Double userWeightKg,
						 		@Nullable Double bikeWheelDiameterOffset,
						 		@Nullable Double bikeWeightKg,
						 		@Nullable Double bikeWheelDiameterM,
						 		@Nullable Double gearRatio) {
		return FECEncoder.encodeUserConfiguration55(userWeightKg,
									  				bikeWheelDiameterOffset,
									  				bikeWeightKg,
									  				bikeWheelDiameterM,
									  				gearRatio);
	}
}
