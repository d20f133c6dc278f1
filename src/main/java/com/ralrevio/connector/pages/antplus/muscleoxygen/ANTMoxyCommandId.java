/*
 * Command identifiers whose codes ANTMoxyEncoder writes into the command byte of a muscle-oxygen
 * command page. fromCode scans VALUES and falls back to UNKNOWN. fromSessionStateCommandType maps
 * the session START, STOP and LAP commands, so it never produces SET_TIME.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;

/**
 *	Command ID enumerator for a Moxy command page
 */
public enum ANTMoxyCommandId {

	SET_TIME(0),
		
	START_SESSION(1),
		
	STOP_SESSION(2),

	LAP(3),
	
	UNKNOWN(0xFFFF);
	
	// ---------------------------------------------------------------------------------------

	private final int mCode;
	
	@NonNull
	private static final ANTMoxyCommandId[] VALUES = values();
	
	private ANTMoxyCommandId(int code) {
		mCode = code;
	}
	
	public int getCode() {
		return mCode;
	}
	
	@NonNull
	public static ANTMoxyCommandId fromCode(int code) {
		for(ANTMoxyCommandId val : VALUES) {
			if (val.mCode == code) {
				return val;
			}
		}
		return UNKNOWN;
	}
	
	@NonNull
	public static ANTMoxyCommandId fromSessionStateCommandType(@NonNull SessionStateControl.SessionStateCommandType command) {
			
		switch(command) {
		case START: return START_SESSION;
		case STOP: return STOP_SESSION;
		case LAP: return LAP;
		// Any other command type fails the assertion and then maps to STOP_SESSION.
		default:
			Logger.assert_(command.name());
			return STOP_SESSION;
		}
		
	}
}
