/*
 * Abstract base for muscle-oxygen pages. create classifies a payload by its first byte through
 * ANTMoxyPageType and builds an ANTMoxyMeasurementPage for measurement pages. It returns null for
 * command pages, for unknown page numbers (logged as a warning) and for any other type (after an
 * assertion).
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for page parsers specific to Muscle Oxygen devices
 */
public abstract class ANTDataPageMoxy extends ANTDataPage {
	
	@NonNull
	private static final Logger L = new Logger("ANTDataPageMoxy");

// -----------------------------------------------------------------------------------------------

	/**
	 * Retrieves type of muscle oxygen data page
	 * @return {@link ANTMoxyPageType ANTMoxyPageType}
	 */
	@NonNull 
	public abstract ANTMoxyPageType getANTDataPageMoxyType();
    
    /**
     * Calls the no-argument base constructor, so subclasses keep only their decoded fields and no
     * raw payload.
     */
    protected ANTDataPageMoxy() {
    	
    }
	
	@Nullable
	public static ANTDataPageMoxy create(@NonNull byte[] payload) {
    	final int pageNumber = payload[0];
    	final ANTMoxyPageType pageType = ANTMoxyPageType.fromPageNumber(pageNumber);
    	switch(pageType) {
    	case COMMANDS:
    		return null;
    		
    	case MEASUREMENT:
    		return new ANTMoxyMeasurementPage(payload);
    		
    	case UNKNOWN:
    		L.w("create unknown page number", pageNumber);
    		return null;
    		
    	default:
    		Logger.assert_(pageType);
    		return null;
    	}
    }

	
}
