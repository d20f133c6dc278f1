package com.ralrevio.connector.listeners.discovery;

/**
 * Provides information as to if scanners started successfully.
 */
public class DiscoveryResult {
	
	/**
	 * Shared result with both BTLE and ANT marked FAILED, for when neither scanner could be
	 * started.
	 */
	public static final DiscoveryResult FAILED = new DiscoveryResult(DiscoveryResultCode.FAILED, DiscoveryResultCode.FAILED);

	public enum DiscoveryResultCode {
    	
    	/**
    	 * Discovery started successfully
    	 */
    	SUCCESS,
    	
    	/**
    	 * The hardware is not supported
    	 */
    	HARDWARE_NOT_SUPPORTED,
    	
    	/**
    	 * Discovery already in progress
    	 */
    	DISCOVERY_ALREADY_IN_PROGRESS,
    	
    	/**
    	 * The required hardware must be enabled
    	 */
    	HARDWARE_NOT_ENABLED,
    	
    	/**
    	 * Discovery did not start
    	 */
    	FAILED,
    }
	
    //=====================================================================================================================
    
	/**
	 * Result of trying to start BTLE discovery
	 */
    private final DiscoveryResultCode btleDiscoveryResultCode;
    
	/**
	 * Result of trying to start ANT discovery
	 */
    private final DiscoveryResultCode antDiscoveryResultCode;

    /**
     * Each code reports one radio on its own, so one can be SUCCESS while the other is not. Null
     * codes are not rejected.
     */
    public DiscoveryResult(DiscoveryResultCode btleDiscoveryResultCode, DiscoveryResultCode antDiscoveryResultCode) {
        this.btleDiscoveryResultCode = btleDiscoveryResultCode;
        this.antDiscoveryResultCode = antDiscoveryResultCode;
    }

	public DiscoveryResultCode getBtleDiscoveryResultCode() {
		return btleDiscoveryResultCode;
	}

	public DiscoveryResultCode getAntDiscoveryResultCode() {
		return antDiscoveryResultCode;
	}
	
    //=====================================================================================================================
	// Object Overrides
	
	@Override
	public String toString() {
		return "DiscoveryResult [btle=" + btleDiscoveryResultCode + ", ant=" + antDiscoveryResultCode + "]";
	}

}
