/*
 * Decodes a cycling power measurement payload whose layout is chosen by a 16-bit flags field, or
 * builds such a packet field by field. The byte constructor reads the flags and the power, then
 * walks one index through the optional sections in a fixed order, and each present flag consumes
 * that section's bytes. The numeric constructor leaves every optional section absent until a
 * chained setter marks it present. Optional values live in one PacketState object that every
 * getter and setter locks on, while the power is a final field read without a lock.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPMM = BTLE Cycling Power Measurement - Standard Packet
 */
public class CPMMS_Packet extends CPMM_Packet {

	/**
	 * Pairs each optional section's present flag with its values; an absent section holds zero, or
	 * null for the torque source, so callers check the matching has-method before trusting a
	 * value.
	 */
	private static class PacketState {
		boolean pedalBalancePresent;
		boolean pedalBalanceKnownLeft;
		float pedalPowerBalancePercent;
		
		boolean wheelRevsPresent;
		long wheelRevs;
		int wheelRevsTicks;
		
		boolean crankRevsPresent;
		int crankRevs;
		int crankRevsTicks;
		
		boolean extremeForcePresent;
		int extremeForceMaxNewtons;
		int extremeForceMinNewtons;
		
		boolean extremeTorquePresent;
		double extremeTorqueMaxNm;
		double extremeTorqueMinNm;
		
		boolean extremeAnglesPresent;
		int extremeAngleMaxDegrees;
		int extremeAngleMinDegrees;
		
		boolean deadSpotAngleTopPresent;
		int deadSpotAngleTopDegrees;
		
		boolean deadSpotAngleBottomPresent;
		int deadSpotAngleBottomDegrees;
		
		boolean accumulatedTorquePresent;
		int accumulatedTorque_1_32Nm;
		BikeTorque.TorqueSource accumulatedTorqueSource;
		
		boolean accumulatedEnergyPresent;
		int accumulatedEnergyKilojoules;
		
	}

    /**
     * Serves both as storage and as the lock object, so the two or three field writes of one
     * setter are seen together by the synchronized getters.
     */
    private final PacketState state = new PacketState();
	
	/**
	 * Largest value of the 16-bit energy field; the byte constructor never yields more, but
	 * setAccumulatedEnergy stores its argument as given.
	 */
	public static final int ROLLOVER_ACCUMULATED_ENERGY = 65535;

	//=====================================================================================================================
	
	private final int instantaneousPowerWatts;

	public int getInstantaneousPowerWatts() {
		return instantaneousPowerWatts;
	}

	public CPMMS_Packet(byte[] data) {
		super(Type.CPMM_StandardPacket);

		int i = 0;

		// Java evaluates arguments left to right, so the two i++ pass bytes 0 and 1 in order; the
		// same holds for every multi-byte read below.
		int flags = Decode.uint16(data[i++], data[i++]);

		// Each mask tests one bit of the flags; for flags 0x0021 only pedal balance (bit 0) and
		// crank revs (bit 5) are present.
		state.pedalBalancePresent = ((flags & 0x00001) > 0);
		state.pedalBalanceKnownLeft = ((flags & 0x00002) > 0);
		state.accumulatedTorquePresent = ((flags & 0x00004) > 0);
		// Kept local because only the torque source derived from it is stored, and only when
		// accumulated torque is present.
		boolean accumulatedTorqueSourceIsCrank = ((flags & 0x00008) > 0);
		state.wheelRevsPresent = ((flags & 0x00010) > 0);
		state.crankRevsPresent = ((flags & 0x00020) > 0);
		state.extremeForcePresent = ((flags & 0x00040) > 0);
		state.extremeTorquePresent = ((flags & 0x00080) > 0);
		state.extremeAnglesPresent = ((flags & 0x00100) > 0);
		state.deadSpotAngleTopPresent = ((flags & 0x00200) > 0);
		state.deadSpotAngleBottomPresent = ((flags & 0x00400) > 0);
		state.accumulatedEnergyPresent = ((flags & 0x00800) > 0);

		// Power always sits at bytes 2 and 3 and is signed, so it is read before any optional
		// section.
		instantaneousPowerWatts = Decode.sint16(data[i++], data[i++]);

		// The sections below must stay in this order because i only moves forward; with flags
		// 0x0021 the balance byte is 4, crank revs are bytes 5-6 and crank ticks 7-8, nine bytes
		// in all, and a payload shorter than its flags require throws
		// ArrayIndexOutOfBoundsException.
		if (state.pedalBalancePresent) {
			int raw = Decode.uint8(data[i++]);
			// The raw byte counts half-percent steps, so raw 101 gives 50.5 percent and the range
			// is 0 to 127.5.
			float percent = raw / 2f;
			state.pedalPowerBalancePercent = percent;
		} else {
			state.pedalPowerBalancePercent = 0;
		}
		
		if (state.accumulatedTorquePresent) {
			state.accumulatedTorque_1_32Nm = Decode.uint16(data[i++], data[i++]);
			// Bit 3 of the flags picks crank or wheel; when torque is absent the source is null
			// rather than either value.
			state.accumulatedTorqueSource = accumulatedTorqueSourceIsCrank ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL;
		} else {
			state.accumulatedTorque_1_32Nm = 0;
			state.accumulatedTorqueSource = null;
		}
		
		if (state.wheelRevsPresent) {
			// Wheel revolutions take four bytes, hence the long, followed by a two-byte tick
			// count.
			state.wheelRevs 		= Decode.uint32(data[i++], data[i++], data[i++], data[i++]);
			state.wheelRevsTicks 	= Decode.uint16(data[i++], data[i++]);
		} else {
			state.wheelRevs = 0;
			state.wheelRevsTicks = 0;
		}
		
		if (state.crankRevsPresent) {
			state.crankRevs 		= Decode.uint16(data[i++], data[i++]);
			state.crankRevsTicks 	= Decode.uint16(data[i++], data[i++]);
		} else {
			state.crankRevs = 0;
			state.crankRevsTicks = 0;
		}
		
		if (state.extremeForcePresent) {
			state.extremeForceMaxNewtons 	= Decode.sint16(data[i++], data[i++]);
			state.extremeForceMinNewtons 	= Decode.sint16(data[i++], data[i++]);
		} else {
			state.extremeForceMaxNewtons = 0;
			state.extremeForceMinNewtons = 0;
		}
		
		if (state.extremeTorquePresent) {
			double maxTorqueRaw = Decode.sint16(data[i++], data[i++]);
			double minTorqueRaw = Decode.sint16(data[i++], data[i++]);
			// Dividing a double by 32 keeps the fraction: raw 640 gives 20.0 Nm and raw -48 gives
			// -1.5 Nm.
			state.extremeTorqueMaxNm = maxTorqueRaw / 32;
			state.extremeTorqueMinNm = minTorqueRaw / 32;
		} else {
			state.extremeTorqueMaxNm = 0;
			state.extremeTorqueMinNm = 0;
		}
		
		if (state.extremeAnglesPresent) {
			// Three bytes carry two 12-bit angles, the low 12 bits for the maximum and the upper
			// 12 for the minimum; angles 0x05A0B4 gives a maximum of 0x0B4 = 180 and a minimum of
			// 0x05A = 90 degrees.
			long angles = Decode.uint24(data[i++], data[i++], data[i++]);
			state.extremeAngleMaxDegrees 	= (int) (angles & 0xFFF);
			state.extremeAngleMinDegrees 	= (int) (angles >> 12);
		} else {
			state.extremeAngleMaxDegrees = 0;
			state.extremeAngleMinDegrees = 0;
		}
		
		if (state.deadSpotAngleTopPresent) {
			state.deadSpotAngleTopDegrees 	= Decode.uint16(data[i++], data[i++]);
		} else {
			state.deadSpotAngleTopDegrees = 0;
		}
		
		if (state.deadSpotAngleBottomPresent) {
			state.deadSpotAngleBottomDegrees = Decode.uint16(data[i++], data[i++]);
		} else {
			state.deadSpotAngleBottomDegrees = 0;
		}

		// Energy is the last optional section, so after it i equals the number of bytes consumed.
		if (state.accumulatedEnergyPresent) {
			state.accumulatedEnergyKilojoules = Decode.uint16(data[i++], data[i++]);
		} else {
			state.accumulatedEnergyKilojoules = 0;
		}
	}
	
	/**
	 * Builds an outgoing packet with only the power set; state fields keep their Java defaults, so
	 * every has-method returns false until the matching setter runs.
	 */
	public CPMMS_Packet(long msSinceReference, int instantaniousPowerWatts) {
		super(Type.CPMM_StandardPacket, msSinceReference);
		this.instantaneousPowerWatts = instantaniousPowerWatts;
	}
	
	//=====================================================================================================================

    @Override
    public boolean hasPedalPowerBalance() {
        // Each getter takes the lock on its own, so a has-check and the value read after it are
        // two separate steps, and a setter may run between them.
        synchronized (state) {
            return state.pedalBalancePresent;    
        }
    }

    @Override
    public boolean isPowerBalanceKnownLeft() {
        synchronized (state) {
            return state.pedalBalanceKnownLeft;
        }
    }
    
	/**
	 * Zero when no balance section was decoded or set.
	 */
	public float getPedalPowerBalancePercent() {
		synchronized (state) {
	    	return state.pedalPowerBalancePercent;
		}
	}
	
	//=====================================================================================================================

	@Override
    public boolean hasAccumulatedTorque() {
        synchronized (state) {
            return state.accumulatedTorquePresent;
        }
    }

	@Override
    public int getAccumulatedTorque_1_32Nm() {
        synchronized (state) {
            return state.accumulatedTorque_1_32Nm;
        }
    }

    @Override
    public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
        synchronized (state) {
            return state.accumulatedTorqueSource;
        }
    }
    
    //=====================================================================================================================
    
	public boolean hasWheelRevs() {
        synchronized (state) {
            return state.wheelRevsPresent;
        }
    }
    
    public long getWheelRevs() {
        synchronized (state) {
            return state.wheelRevs;
        }
    }
    
	/**
	 * The 16-bit wheel tick counter at 2048 ticks per second wraps after 65536 / 2048 = 32
	 * seconds, returned here as 32000 ms.
	 */
	public int getWheelRevsTickRolloverMs() {
		return 32*1000;
	}

	public int getWheelRevsTicks() {
        synchronized (state) {
            return state.wheelRevsTicks;
        }
	}
	
	/**
	 * Matches the 1/2048 second unit the wheel tick setter expects.
	 */
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	//=====================================================================================================================
	
	public boolean hasCrankRevs() {
        synchronized (state) {
            return state.crankRevsPresent;
        }
    }
	
    public int getCrankRevs() {
        synchronized (state) {
            return state.crankRevs;
        }
    }
    
	/**
	 * The 16-bit crank tick counter at 1024 ticks per second wraps after 65536 / 1024 = 64
	 * seconds.
	 */
	public int getCrankRevsTickRolloverMs() {
		return 64*1000;
	}

	public int getCrankRevsTicks() {
        synchronized (state) {
            return state.crankRevsTicks;
        }
	}
	
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	
	//=====================================================================================================================
	
	public boolean hasExtremeForceMagnitudes() {
        synchronized (state) {
            return state.extremeForcePresent;
        }
	}
	
	public int getExtremeForceMagnitudeMaxNewtons() {
        synchronized (state) {
            return state.extremeForceMaxNewtons;
        }
	}
	
	public int getExtremeForceMagnitudeMinNewtons() {
        synchronized (state) {
            return state.extremeForceMinNewtons;
        }
	}
	
	//=====================================================================================================================
	
	public boolean hasExtremeTorqueMagnitudes() {
        synchronized (state) {
            return state.extremeTorquePresent;
        }
	}
	
	/**
	 * In newton-metres, already divided by 32 when decoded; the setter stores its argument as
	 * given.
	 */
	public double getExtremeTorqueMagnitudeMaxNm() {
        synchronized (state) {
            return state.extremeTorqueMaxNm;
        }
	}
	
	public double getExtremeTorqueMagnitudeMinNm() {
        synchronized (state) {
            return state.extremeTorqueMinNm;
        }
	}
	
	//=====================================================================================================================
	
	public boolean hasExtremeAngles() {
        synchronized (state) {
            return state.extremeAnglesPresent;
        }
	}
	
	/**
	 * Both angles are zero when the section is absent, which is also a valid decoded angle, so
	 * check hasExtremeAngles first.
	 */
	public int getExtremeAngleMaxDegrees() {
        synchronized (state) {
            return state.extremeAngleMaxDegrees;
        }
	}
	
	public int getExtremeAngleMinDegrees() {
        synchronized (state) {
            return state.extremeAngleMinDegrees;
        }
	}
	
	//=====================================================================================================================
	
	public boolean hasDeadSpotAngleTop() {
        synchronized (state) {
            return state.deadSpotAngleTopPresent;
        }
	}
	
	public int getDeadSpotAngleTopDegrees() {
        synchronized (state) {
            return state.deadSpotAngleTopDegrees;
        }
	}
	
	//=====================================================================================================================
	
	public boolean hasDeadSpotAngleBottom() {
        synchronized (state) {
            return state.deadSpotAngleBottomPresent;
        }
	}
	
	public int getDeadSpotAngleBottomDegrees() {
        synchronized (state) {
            return state.deadSpotAngleBottomDegrees;
        }
	}
	
	//=====================================================================================================================
	
	public boolean hasAccumulatedEnergy() {
        synchronized (state) {
            return state.accumulatedEnergyPresent;
        }
	}
	
	public int getAccumulatedEnergyKilojoules() {
        synchronized (state) {
            return state.accumulatedEnergyKilojoules;
        }
	}
	
	//=====================================================================================================================
	

	public CPMMS_Packet setPedalPowerBalance(boolean pedalPowerBalanceKnownLeft, float pedalPowerBalancePercent) {
	    // Each setter marks its section present and writes its values inside one lock, then
	    // returns this so calls chain, as in new CPMMS_Packet(ms, 250).setCrankRevs(10,
	    // 2048).setAccumulatedEnergy(5).
	    synchronized (state) {
            state.pedalBalancePresent = true;
            state.pedalBalanceKnownLeft = pedalPowerBalanceKnownLeft;
            state.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }
	    return this;
	}
	
	public CPMMS_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm, BikeTorque.TorqueSource accumulatedTorqueSource) {
	    synchronized (state) {
            state.accumulatedTorquePresent = true;
            // Masking keeps the value in the 16-bit range the decoder produces, so 65537 is stored
            // as 1, wrapping like the counter at ROLLOVER_ACCUMULATED_TORQUE.
            state.accumulatedTorque_1_32Nm = (accumulatedTorque_1_32Nm & 0xFFFF);
            state.accumulatedTorqueSource = accumulatedTorqueSource;
        }
	    return this;
	}
	
	/**
	 * Ticks are expected in 1/2048 second units to match getWheelRevsTicksPerSecond.
	 */
	public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
	    synchronized (state) {
            state.wheelRevsPresent = true;
            state.wheelRevs = wheelRevs;
            state.wheelRevsTicks = wheelRevsTicks_1_2048Sec;
        }
	    return this;
	}
	
	public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
	    synchronized (state) {
            state.crankRevsPresent = true;
            state.crankRevs = crankRevs;
            state.crankRevsTicks = crankRevsTicks_1_1024Sec;
        }
	    return this;
	}
	
	public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons, int extremeForceMagnitudeMinNewtons) {
	    synchronized (state) {
            state.extremeForcePresent = true;
            state.extremeForceMaxNewtons = extremeForceMagnitudeMaxNewtons;
            state.extremeForceMinNewtons = extremeForceMagnitudeMinNewtons;
        }
	    return this;
	}
	
	public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm, double extremeTorqueMagnitudeMinNm) {
	    synchronized (state) {
            state.extremeTorquePresent = true;
            state.extremeTorqueMaxNm = extremeTorqueMagnitudeMaxNm;
            state.extremeTorqueMinNm = extremeTorqueMagnitudeMinNm;
        }
	    return this;
	}
	
	/**
	 * Angles are stored as given, with no 12-bit limit applied.
	 */
	public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
	    synchronized (state) {
            state.extremeAnglesPresent = true;
            state.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
            state.extremeAngleMinDegrees = extremeAngleMinDegrees;
        }
	    return this;
	}
	
	public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
	    synchronized (state) {
            state.deadSpotAngleTopPresent = true;
            state.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
        }
	    return this;
	}
	
	public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
	    synchronized (state) {
            state.deadSpotAngleBottomPresent = true;
            state.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
        }
	    return this;
	}
	
	/**
	 * Stored without masking, so values above ROLLOVER_ACCUMULATED_ENERGY are kept as they are.
	 */
	public CPMMS_Packet setAccumulatedEnergy(int accumulatedEnergyKilojoules) {
	    synchronized (state) {
            state.accumulatedEnergyPresent = true;
            state.accumulatedEnergyKilojoules = accumulatedEnergyKilojoules;
        }
	    return this;
	}
	

	
	//=====================================================================================================================
	
	@Override
	public String toString() {
		// Only the power appears; the optional sections are left out of the text.
		return "CPMMS_Packet [instantaniousPowerWatts=" + instantaneousPowerWatts + "]";
	}
	
}
