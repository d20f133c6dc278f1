/*
 * Builds test sensor packets from broadcast intents. createPacketFromIntent picks a builder by the
 * intent's action, and each builder reads integer extras and stamps the packet with the current
 * wall-clock time. populateFilter registers the same three action strings that
 * createPacketFromIntent checks, so the two lists must be changed together. In the power and
 * speed/cadence builders a missing extra reads as -1, and the matching optional field is then left
 * unset.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.CPMMW_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

public class TestPacketMaker {
	private static final Logger logger = new Logger(TestPacketMaker.class);

	/**
	 * Instantaneous power is passed to the constructor as read, so a missing "instantPowerWatts"
	 * extra gives a packet with -1 watts rather than no packet.
	 */
	public static CPMMW_Packet create_CPMM_WahooPacket(Intent intent) {

		final int iInstPowerWatts = intent.getIntExtra("instantPowerWatts", -1); // in watts
		final int iLeftPowerPercent = intent.getIntExtra("leftPedalPowerPercent", -1);
		final int iAccumTorque_Nm = intent.getIntExtra("accumTorqueNm", -1); // in Nm
		// Converts whole Nm to 1/32 Nm units: 5 Nm gives 160. A missing extra gives -1 * 32 = -32,
		// which is still negative, so the check below skips it.
		final int iAccumTorque_units = iAccumTorque_Nm * 32; // in 1/32nd of a Nm

		final int iWheelRevs = intent.getIntExtra("wheelRevs", -1);
		final int iWheeCount_Ticks1024ths = intent.getIntExtra("wheelRevsTime1024", -1);

		final int iCrankRevs = intent.getIntExtra("crankRevs", -1);
		final int iCrankTime_1024ths = intent.getIntExtra("crankRevsTime1024", -1);

		CPMMW_Packet pkt = new CPMMW_Packet(System.currentTimeMillis(), iInstPowerWatts);

		if (iLeftPowerPercent >= 0) {
			pkt.setPedalPowerBalance(iLeftPowerPercent);
		}

		if (iAccumTorque_units >= 0) {
			pkt.setAccumulatedTorque(iAccumTorque_units);
		}

		if (iCrankRevs >= 0) {
			// The time extra is passed as read, so it is -1 here if only the revolution count was
			// supplied.
			pkt.setCrankRevs(iCrankRevs, iCrankTime_1024ths);
		}

		if (iWheelRevs >= 0) {
			pkt.setWheelRevs(iWheelRevs, iWheeCount_Ticks1024ths);
		}

		return pkt;
	}

	public static CSCM_Packet create_CSCM_Packet(Intent intent) {
		final int iCrankRevs = intent.getIntExtra("crankRevs", -1);
		final int iCrankTime_1024ths = intent.getIntExtra("crankRevsTime1024", -1);

		final int iWheelRevs = intent.getIntExtra("wheelRevs", -1);
		final int iWheeCount_Ticks1024ths = intent.getIntExtra("wheelRevsTime1024", -1);

		CSCM_Packet pkt = new CSCM_Packet(System.currentTimeMillis());

		if (iWheelRevs >= 0) {
			pkt.setWheelRevs(iWheelRevs, iWheeCount_Ticks1024ths);
		}

		if (iCrankRevs >= 0) {
			pkt.setCrankRevs(iCrankRevs, iCrankTime_1024ths);
		}

		return pkt;
	}

	public static HRM_Packet create_HRM_Packet(Intent intent) {

		// Defaults to 0 rather than -1, and nothing is checked, so a heart-rate packet is always
		// built and carries 0 bpm when the extra is missing.
		int iHeartRate = intent.getIntExtra("bpm", 0);

		HRM_Packet rv = new HRM_Packet(iHeartRate, System.currentTimeMillis());

		return rv;
	}

	public static Packet createPacketFromIntent(Intent intent) {
		// Stays null when the action matches none of the three test actions, and that null is what
		// the caller receives.
		Packet pkt = null;

		final String action = intent.getAction();

		if (action.equals("BTLE_TEST_HRM_PACKET")) {
			pkt = TestPacketMaker.create_HRM_Packet(intent);

		} else if (action.equals("BTLE_TEST_CSCM_PACKET")) {
			pkt = TestPacketMaker.create_CSCM_Packet(intent);

		} else if (action.equals("BTLE_TEST_CPMMW_PACKET")) {
			pkt = TestPacketMaker.create_CPMM_WahooPacket(intent);

		}

		return pkt;

	}

	/**
	 * Adds exactly the actions handled by createPacketFromIntent.
	 */
	public static void populateFilter(IntentFilter iFilter) {
		iFilter.addAction("BTLE_TEST_HRM_PACKET");
		iFilter.addAction("BTLE_TEST_CSCM_PACKET");
		iFilter.addAction("BTLE_TEST_CPMMW_PACKET");
	}

}
