/*
 * Decodes a shorter power measurement layout whose four optional sections are chosen by the low
 * bits of a 16-bit flags field, or builds one through chained setters. The byte constructor reads
 * the flags and the signed power, then consumes balance, torque, wheel and crank data in that
 * order as their flags allow. Optional values share one PacketState object that getters and
 * setters lock on, while the power is a final field.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPMM = BTLE Cycling Power Measurement - WAHOO Packet
 */
public class CPMMW_Packet extends CPMM_Packet {

	/**
	 * Holds each section's present flag and values; an absent section holds zero.
	 */
	private static class PacketState{

		boolean pedalBalancePresent;
		float pedalPowerBalancePercent;
		
		boolean accumulatedTorquePresent;
		int accumulatedTorque_1_32Nm;
		
		boolean wheelRevsPresent;
		long wheelRevs;
		int wheelRevsTicks;
		
		boolean crankRevsPresent;
		int crankRevs;
		int crankRevsTicks;
		
		/**
		 * Prints every flag and value, and CPMMW_Packet.toString embeds this text.
		 */
		@Override
		public String toString() {
			return "MustLock [" +
				"hasPedalPowerBalance=" + pedalBalancePresent + 
				", pedalPowerBalancePercent=" + pedalPowerBalancePercent + 
				
				", hasAccumulatedTorque=" + accumulatedTorquePresent + 
				", accumulatedTorque_1_32Nm=" + accumulatedTorque_1_32Nm + 
				
				", hasWheelRevs=" + wheelRevsPresent + 
				", wheelRevs=" + wheelRevs + 
				", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks + 
				
				", hasCrankRevs=" + crankRevsPresent + 
				", crankRevs=" + crankRevs + 
				", crankRevsTicks_1_1024Sec=" + crankRevsTicks + 
				
				"]";
		}
    }
	
    private final PacketState state = new PacketState();
	//=====================================================================================================================
	
	private final int instantaneousPowerWatts;

	public int getInstantaneousPowerWatts() {
		return instantaneousPowerWatts;
	}
	
	public CPMMW_Packet(byte[] data) {
		super(Type.CPMM_WahooPacket);
		
		int i = 0;

		int flags = Decode.uint16(data[i++], data[i++]);

		// Only bits 0 to 3 are read, so flags 0x000F make all four sections present and the
		// payload 4 + 1 + 2 + 6 + 4 = 17 bytes long.
		state.pedalBalancePresent	= ((flags & 0x0001) > 0);
		state.accumulatedTorquePresent 	= ((flags & 0x0002) > 0);
		
		state.wheelRevsPresent		= ((flags & 0x0004) > 0);
		state.crankRevsPresent		= ((flags & 0x0008) > 0);

		instantaneousPowerWatts = Decode.sint16(data[i++], data[i++]);

		// The raw byte counts half-percent steps: raw 90 gives 45.0 percent.
		if (state.pedalBalancePresent) {
			int raw = Decode.uint8(data[i++]);
			float percent = raw / 2f;
			state.pedalPowerBalancePercent = percent;
		} else {
			state.pedalPowerBalancePercent = 0;
		}
		
		// Sections must be read in this order because i only moves forward; a payload shorter than
		// its flags require throws ArrayIndexOutOfBoundsException.
		if (state.accumulatedTorquePresent) {
			state.accumulatedTorque_1_32Nm = Decode.uint16(data[i++], data[i++]);
		} else {
			state.accumulatedTorque_1_32Nm = 0;
		}
		
		if (state.wheelRevsPresent) {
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
		
	}
	
	/**
	 * Starts with every section absent, since state fields keep their Java defaults until a setter
	 * runs.
	 */
	public CPMMW_Packet(long msSinceReference, int instantaniousPowerWatts) {
		super(Type.CPMM_WahooPacket, msSinceReference);
		this.instantaneousPowerWatts = instantaniousPowerWatts;
	}
	
	//=====================================================================================================================

    @Override
    public boolean hasPedalPowerBalance() {
    	synchronized (state) {
    		return state.pedalBalancePresent;	
		}
    }

    /**
     * Returns the balance present flag, so it is true exactly when hasPedalPowerBalance is.
     */
    @Override
    public boolean isPowerBalanceKnownLeft() {
        synchronized (state) {
            return state.pedalBalancePresent;    
        }
    }
    
	public float getPedalPowerBalancePercent() {
		synchronized (this.state) {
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

    /**
     * No flag in this layout gives the source, so it is always UNKNOWN and needs no lock.
     */
    @Override
    public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
        return BikeTorque.TorqueSource.UNKNOWN;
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
	 * 65536 ticks at 2048 per second wrap after 32 seconds.
	 */
	public int getWheelRevsTickRolloverMs() {
		return 32*1000;
	}

	public int getWheelRevsTicks() {
        synchronized (state) {
            return state.wheelRevsTicks;
        }
	}
	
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
	 * Crank ticks here also count at 2048 per second, so they wrap after 32 seconds, where the
	 * standard packet's crank ticks wrap after 64.
	 */
	public int getCrankRevsTickRolloverMs() {
		return 32*1000;
	}

	public int getCrankRevsTicks() {
        synchronized (state) {
            return state.crankRevsTicks;
        }
	}
	
	public int getCrankRevsTicksPerSecond() {
		return 2048;
	}

	//=====================================================================================================================

	public CPMMW_Packet setPedalPowerBalance(float  pedalPowerBalancePercent) {
	    // Each setter marks its section present under the lock and returns this for chaining.
	    synchronized (state) {
	        state.pedalBalancePresent = true;
	        state.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }
	    return this;
	}

	public CPMMW_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm) {
	    synchronized (state) {
	        state.accumulatedTorquePresent = true;
	        // Keeps the 16-bit range: 70000 is stored as 4464.
	        state.accumulatedTorque_1_32Nm = (accumulatedTorque_1_32Nm & 0xFFFF); 
        }
	    return this;
	}

	public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
	    synchronized (state) {
	        state.wheelRevsPresent = true;
	        state.wheelRevs = wheelRevs;
	        state.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
        }
	    return this;
	}

	public CPMMW_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
	    synchronized (state) {
	        state.crankRevsPresent = true;
	        state.crankRevs = crankRevs;
	        state.crankRevsTicks = crankRevsTicks_1_1024Sec;
        }
	    return this;
	}
	
	//=====================================================================================================================
	
	@Override
	public String toString() {
		// Includes the full state text, where the standard packet prints only the power.
		return "CPMMW_Packet [instantaneousPowerWatts=" + instantaneousPowerWatts + ", mMustLock=" + state + "]";
	}
}
