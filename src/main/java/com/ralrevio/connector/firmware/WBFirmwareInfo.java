/*
 * Holds firmware version fields as chars and formats them as major.minor.build.format. Each char
 * is appended as a character, not as its numeric value.
 */
package com.ralrevio.connector.firmware;

public class WBFirmwareInfo {

    public char           chFormat;     // Firmware info format
    public char           ucVendor;     // Vendor
    public char           ucMajor;      // Major version
    public char           ucMinor;      // Minor version
    public char           ucBuild;      // Build version


    public String  toString()  { return ucMajor  + "." + ucMinor  + "." + ucBuild + "." + chFormat ; }
    public String  versionString()  { return this.toString(); }


    /**
     * Chains to the no-arg constructor, then overwrites the format it zeroed.
     */
    public WBFirmwareInfo(char chFormat)
    {
        this();
        this.chFormat  = chFormat;
    }


    public WBFirmwareInfo()
    {
        this.chFormat  = 0;
    }

}
