/*
 * Splits a package file into up to four firmware sections, each opened by a "; file: <name>" line.
 * It then builds WBFirmware objects for the plain and encrypted sections of bank A or bank B.
 * fromFile first puts every non-empty line into the list of the section currently open, and then
 * loads only the chosen bank's two lists. A missing section leaves its firmware null without
 * failing the load, while a section that fails to load makes fromFile return null.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WBFirmwarePackage {
	
	private static final Logger log = new Logger("WBFirmwarePackage");
	
	/**
	 * NONE covers lines before the first marker and lines after an unknown marker; lines read in
	 * that state are dropped.
	 */
	public enum WFPackageFirmwareFile {
    	WF_PACKAGE_FIRMWARE_NONE,
    	WF_PACKAGE_FIRMWARE_A,
    	WF_PACKAGE_FIRMWARE_B,
    	WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
    	WF_PACKAGE_FIRMWARE_B_ENCRYPTED
	};
	
    /**
     * Either firmware may be null when the package lacks that section for the chosen bank.
     */
    private final WBFirmware firmwarePlain;
    private final WBFirmware firmwareEncrypted;
    
    /**
     * Returns null if the file cannot be read or a section of the chosen bank fails to parse.
     * Parse exceptions from WBFirmware are not caught here.
     */
    public static WBFirmwarePackage fromFile(File file, boolean useFirmwareA) {
    	log.d("fromFile", file);
    	
		List<String> lines = new ArrayList<String>();
		
		FileHelper.Result result = FileHelper.readLines(file, lines);
		if (result != FileHelper.Result.SUCCESS) {
    		log.e("fromFile reading file FAILED", file, result);
    		return null;
		}
		
		WFPackageFirmwareFile currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
		
		// All four lists are filled whatever useFirmwareA is, though only two of them are loaded
		// later.
		List<String> firmwareALines = new ArrayList<String>();  
		List<String> firmwareBLines = new ArrayList<String>();
		List<String> firmwareAEncryptedLines = new ArrayList<String>(); 
		List<String> firmwareBEncryptedLines = new ArrayList<String>();
		
	    for (String line : lines) {
	        int lineLen = line.length();
	        if (lineLen > 0) {
	            // Marker lines switch the section and are never stored in any list.
	            if (line.startsWith("; file:")) {
	                // Change of context, extract the filename
	                String admReference = parseValue(line);
	                if (admReference.equalsIgnoreCase("firmwareA")){
	                	currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
	                } else if (admReference.equalsIgnoreCase("firmwareB")){
	                	currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
		            } else if (admReference.equalsIgnoreCase("firmwareA_Encrypted") ||
		            		admReference.equalsIgnoreCase("firmwareA_Encyrpted")){
		            	currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
		            } else if (admReference.equalsIgnoreCase("firmwareB_Encrypted") ||
		            		admReference.equalsIgnoreCase("firmwareB_Encyrpted")){
		            	currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
	                } else {
	                	// Lines of an unknown section are dropped.
	                	currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
	                	log.e("fromFile unexpected file token", admReference);
	                }
	            } else {
	                // Just store the line in the appropriate buffer 
	                switch (currentFile) {
		                case WF_PACKAGE_FIRMWARE_A:
		                    // import Firmware A
		                    firmwareALines.add(line);
		                    break;
		
		                case WF_PACKAGE_FIRMWARE_B:
		                    // import firmware B
		                    firmwareBLines.add(line);
			                    break;
		
		                case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
		                    // import Firmware A (Encrypted)
		                    firmwareAEncryptedLines.add(line);
		                    break;
		
		                case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
		                    // import Firmware B (Encrypted)
		                    firmwareBEncryptedLines.add(line);
		                    break;
		                
		                // Lines in the NONE state end up here and are discarded.
		                default:
		                	
		                	break;
	                }
	            }
	        }
	    }

	    WBFirmware firmwarePlain = null;
	    WBFirmware firmwareEncrypted = null;
	    // The &= operator always runs the load on its right-hand side, so every non-empty section
	    // is loaded, and loaded ends true only if each attempted load succeeded.
	    boolean loaded = true;

	    if (useFirmwareA) {
	    	log.i("fromFile creating package for firmware A");
		    // An empty section is logged as an error but does not clear loaded.
		    if (firmwareALines.size() > 0) {
		    	log.i("fromFile firmwareA (plain) supported");
		    	firmwarePlain = new WBFirmware();
		    	loaded &= firmwarePlain.loadFromLineArray(firmwareALines);
		    } else {
		    	log.e("fromFile firmwareA (plain) not supported");
		    }
	                	
		    if (firmwareAEncryptedLines.size() > 0) {
		    	log.i("fromFile firmwareA (encrypted) supported");
		    	firmwareEncrypted = new WBFirmware();
		    	loaded &= firmwareEncrypted.loadFromLineArray(firmwareAEncryptedLines);
		    } else {
		    	log.e("fromFile firmwareA (encrypted) not supported");
		    }
	    } else {
	    	log.i("fromFile creating package for firmware B");
		    if (firmwareBLines.size() > 0) {
		    	log.i("fromFile firmwareB (plain) supported");
		    	firmwarePlain = new WBFirmware();
		    	loaded &= firmwarePlain.loadFromLineArray(firmwareBLines);
		    } else {
		    	log.e("fromFile firmwareB (plain) not supported");
		    }
	
		    if (firmwareBEncryptedLines.size() > 0) {
		    	log.i("fromFile firmwareB (encrypted) supported");
		    	firmwareEncrypted = new WBFirmware();
		    	loaded &= firmwareEncrypted.loadFromLineArray(firmwareBEncryptedLines);
		    } else {
		    	log.e("fromFile firmwareB (encrypted) not supported");
		    }
	    }
    	
    	if (!loaded) {
    		log.e("fromFile parsing file FAILED", file);
    		return null;
    	}
    	
    	return new WBFirmwarePackage(firmwarePlain, firmwareEncrypted);
    }
	
    /**
     * Private, so instances come only from fromFile.
     */
    private WBFirmwarePackage(WBFirmware firmwarePlain, WBFirmware firmwareEncrypted) {
    	this.firmwarePlain = firmwarePlain;
    	this.firmwareEncrypted = firmwareEncrypted;
    }
    
	/**
	 * May return null; see fromFile.
	 */
	public WBFirmware getFirmwarePlain() { 
		return firmwarePlain; 
	}
	
	public WBFirmware getFirmwareEncrypted() { 
		return firmwareEncrypted; 
	}
	
	private static String parseValue(String line) {
		String value = "";
		String[] tokens = line.split(":");
		// Example: "; file: firmwareA" splits into "; file" and " firmwareA", which trims to
		// "firmwareA". A line with a second colon gives three tokens and an empty value, which
		// matches no section name.
		if (tokens.length == 2) {
			value = tokens[1].trim();
		}
		return value;
	}
}
