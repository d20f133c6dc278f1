/*
 * Maps the page number in the first byte of an ANT+ data payload to one of the common page kinds.
 * UNKNOWN is the fallback for any number not listed. Each constant only carries its number, and a
 * lookup compares that number against every constant in declaration order.
 */
package com.ralrevio.connector.pages.antplus;

/**
 * Compile time constant values for common pages.
 * <p>
 * These are the values of the page when examining the first byte of a data payload.
 */
public enum ANTPlusCommonPageType {
    
    ANTFS_CLIENT_BEACON(0x43),
    
    COMMAND_STATUS(0x47),    
    
    ANTFS_HOST_COMMAND_RESPONSE(0x44),
    
    COMMAND_BURST(0x48),    
    
    REQUEST_DATA(0x46),
    
    MULTI_COMPONENT_SYSTEM_MANUFACTURERS_INFORMATION(0x4E),
    
    MULTI_COMPONENT_SYSTEM_PRODUCT_INFORMATION(0x4F),    
    
    MANUFACTURERS_INFORMATION(0x50),
    
    PRODUCT_INFORMATION(0x51),
    
    BATTERY_STATUS(0x52),
     
    TIME_AND_DATE(0x53),
    
    SUBFIELD_DATA(0x54),
    
    MEMORY_LEVEL(0x55),
    
    PAIRED_DEVICES(0x56),
    
    UNKNOWN(0xFFFF);
        
    /**
     * The listed page numbers run from 0x43 to 0x56 and fit in one byte, so UNKNOWN's 0xFFFF can
     * never equal a real byte value.
     */
    private final int pageNumber;    
    
    private ANTPlusCommonPageType(int pageNum) {
        pageNumber = pageNum;
    }
    
    private boolean matchesPageNumber(int pageNum) {
        return pageNum == pageNumber;    
    }    
    
    
    /**
     * This array is cached once because values() builds a new array on every call, which each
     * lookup would otherwise repeat.
     */
    private static final ANTPlusCommonPageType[] allValues = ANTPlusCommonPageType.values();
    
    /**
     * A linear scan that stops at the first match: for example, 0x52 yields BATTERY_STATUS, while
     * 0x60 matches nothing and stays UNKNOWN.
     */
    public final static ANTPlusCommonPageType fromPageNumber(int pageNumber) {
        ANTPlusCommonPageType answer = UNKNOWN;
        for (ANTPlusCommonPageType type: allValues) {
            if (type.matchesPageNumber(pageNumber)) {
                answer = type;
                break;
            }
        }
        return answer;
        
    }

    public int getPageNumber() {
        return pageNumber;
    }
    
}
