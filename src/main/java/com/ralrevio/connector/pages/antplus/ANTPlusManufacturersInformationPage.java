/*
 * Decodes an ANT+ manufacturer information page from a raw payload. After the base class takes the
 * payload, the constructor reads the hardware revision from byte 3, a two-byte manufacturer ID
 * from bytes 4-5 and a two-byte model number from bytes 6-7. The getters and toString report those
 * numbers.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;

public class ANTPlusManufacturersInformationPage extends ANTPlusDataPage {
    
    /**
     * These fields are assigned only in the constructor, and nothing in this class changes them
     * afterwards.
     */
    private int hardwareRevision;
    private int manufacturerId;
    private int modelNumber;  
    
    
    public ANTPlusManufacturersInformationPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);
        hardwareRevision = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 3, 1);
        manufacturerId = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 4, 2);
        modelNumber = (int)MessageUtils.numberFromBytes(antDataMessagePayload, 6, 2);
    }
    
    public int getHardwareRevision() {
        return hardwareRevision;
    }
    
    public int getManufacturerId() {
        return manufacturerId;
    }
    
    /**
     * Resolves the stored ID through ANTPlusManufacturer.fromCode on every call rather than
     * keeping the result.
     */
    public ANTPlusManufacturer getAntPlusManufacturer() {
        return ANTPlusManufacturer.fromCode(manufacturerId);
    }
    
    public int getModelNumber() {
        return modelNumber;
    }    
    
    @Override
    public String toString() {
        StringBuilder strBuild = new StringBuilder("ANT+ Manufacturer Info Page:");
        strBuild.append(" Hardware Revision=").append(hardwareRevision);
        strBuild.append(" Manufacturer ID=").append(manufacturerId);
        strBuild.append(" Model Number=").append(modelNumber);
        
        return strBuild.toString();
    }

}
