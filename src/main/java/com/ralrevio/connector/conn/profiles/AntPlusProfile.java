/*
 * Dispatches every data page from AntCustomProfile by its ANT+ page category: common pages are
 * decoded here and handed to the battery, manufacturer and product receivers set through the
 * subscribe methods, device-specific pages go to the subclass, and broadcast FIT and
 * manufacturer-specific pages go to hooks that do nothing by default. Receivers are stored in one
 * holder whose monitor guards both subscription and dispatch. The public constants supply
 * subclasses with the network, frequency and period for their channel configurations.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTPlusBatteryStatusPage;
import com.ralrevio.connector.pages.antplus.ANTPlusCommonPageType;
import com.ralrevio.connector.pages.antplus.ANTPlusDataPageCategory;
import com.ralrevio.connector.pages.antplus.ANTPlusManufacturersInformationPage;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonProductInfo;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Abstract class that implements handling of the common and manufacturers data pages.
 * <p>
 * The receivers for the other data flags (battery status data, manufacturers identification data, and product information data) are set through the subscribe methods. Passing null clears a receiver.
 * <p>
 * The {@link AntCustomProfile#processAntDataPage(ANTDataPage)} callback forwards each page to the method for its page category.
 */
public abstract class AntPlusProfile extends AntCustomProfile {
	
	/**
	 * Used by the muscle oxygen profile as its message period for the channel configuration.
	 */
	public static final int SEARCH_MESSAGE_PERIOD = 8192;
	
	public static final ANTNetworkType NETWORK_TYPE = ANTNetworkType.ANT_PLUS;
    /**
     * Radio frequency value placed into each subclass's AntChannelConfiguration.
     */
    public static final int RADIO_FREQUENCY_ANT = 0x39;
		
    /**
     * Also serves as the lock: subscribe methods and processCommonPage synchronize on it, so a
     * receiver cannot be swapped while it is being called.
     */
    private class ProfileReceivers {
        IBatteryStatusReceiver batteryStatusReceiver = null;
        IManufacturerIdentificationReceiver manufacturerIdReceiver = null;
        IProductInformationReceiver productInformationReceiver = null;
    }

    private final ProfileReceivers receivers = new ProfileReceivers();
	
	public AntPlusProfile(Context context, ANTSensorConnectionParams savedParams, IDeviceStateChangeReceiver deviceStateChangeReceiver, AntChannelConfiguration initialChannelParameters) {
		super(context, savedParams, deviceStateChangeReceiver, initialChannelParameters);
	}
	
	/**
	 * Final, so subclasses cannot override it; passing null clears the receiver, and later battery
	 * pages are decoded but not delivered.
	 */
	@Override
	public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        synchronized (receivers) {
            receivers.batteryStatusReceiver = batteryStatusReceiver;
        }
	}

    @Override
    public final void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver manufacturerIdentificationReceiver) {
        synchronized (receivers) {
            receivers.manufacturerIdReceiver = manufacturerIdentificationReceiver;
        }
    }

    @Override
    public final void subscribeProductInformationEvent(IProductInformationReceiver productInformationReceiver) {
        synchronized (receivers) {
            receivers.productInformationReceiver = productInformationReceiver;
        }
    }
    
    /**
     * Maps the page number to a common page type and, for the three decoded types, builds the page
     * object from the payload before taking the lock, then calls the receiver while holding it; a
     * subscribe call from another thread waits until that callback returns.
     */
    private void processCommonPage(ANTDataPage antDataPage) {
        final ANTPlusCommonPageType commonDataPage = ANTPlusCommonPageType.fromPageNumber(antDataPage.getPageNumber());
        switch(commonDataPage) {
            // Command status pages are recognised and dropped without the warning that the default
            // branch logs.
            case COMMAND_STATUS:
                break;
                
            case BATTERY_STATUS: {
                final ANTPlusBatteryStatusPage page = new ANTPlusBatteryStatusPage(antDataPage.getDataMessagePayload());
                synchronized (receivers) {
                    if (receivers.batteryStatusReceiver != null) {
                        // Each common-page callback is given timestamp 0 and an empty event flag
                        // set rather than values from the page.
                        final long timestamp = 0;
                        final EnumSet<EventFlag> eventFlags = EnumSet.noneOf(EventFlag.class);
                        receivers.batteryStatusReceiver.onNewBatteryStatus(timestamp, eventFlags,
                                page.getCumulativeOperatingTimeSeconds(),
                                BigDecimal.valueOf(page.getBatteryVoltage()), page.getBatteryStatus(),
                                page.getCumulativeOperatingTimeResolutionSeconds(), page.getNumberOfBatteries(),
                                page.getIdentifier());
                    }
                }                
                break;
            }
                
            case MANUFACTURERS_INFORMATION: {
                // Hardware revision, manufacturer id and model number are read from this page and
                // passed to the receiver in that order.
                final ANTPlusManufacturersInformationPage page = new ANTPlusManufacturersInformationPage(antDataPage.getDataMessagePayload());
                synchronized (receivers) {
                    if (receivers.manufacturerIdReceiver != null) {
                        final long timestamp = 0;
                        final EnumSet<EventFlag> eventFlags = EnumSet.noneOf(EventFlag.class);
                        final int hardwareRevision = page.getHardwareRevision();
                        final int manufacturerId = page.getManufacturerId();
                        final int modelNumber = page.getModelNumber();
                        receivers.manufacturerIdReceiver.onNewManufacturerIdentification(timestamp, eventFlags, hardwareRevision, manufacturerId, modelNumber);
                    }
                }
                break;
            }
                                    
            case PRODUCT_INFORMATION: {
                // Software revision main, supplemental and serial number are read from the product
                // page in the receiver's argument order.
                final ANTDataPageCommonProductInfo page = new ANTDataPageCommonProductInfo(antDataPage.getDataMessagePayload());
                synchronized (receivers) {
                    if (receivers.productInformationReceiver != null) {
                        final long timestamp = 0;
                        final EnumSet<EventFlag> eventFlags = EnumSet.noneOf(EventFlag.class);
                        final int softwareVersionMain = page.getSoftwareRevisionMain();
                        final int softwareVersionSupplemental = page.getSoftwareRevisionSupplemental();
                        final long serialNumber = page.getSerialNumber();
                        receivers.productInformationReceiver.onNewProductInformation(timestamp, eventFlags, softwareVersionMain, softwareVersionSupplemental, serialNumber);
                    }
                }
                break;
            }
            
            default: {
                // Any common page number without a case here is logged at warning level and
                // otherwise ignored.
                L().w("processCommonPage: Ignoring unrecognised page " + antDataPage.getPageNumber());
                break;
            }
        }
    }
        

    /**
     * Final entry point called by AntCustomProfile's sensor link events for each received page;
     * the category comes from the page number alone. The switch has no default, so a category
     * outside the four cases is passed over after the two debug logs.
     */
    @Override
    protected final void processAntDataPage(ANTDataPage dataPage) {
        L().d("processAntDataPage: ANT Data Page: " + dataPage);
        
        final ANTPlusDataPageCategory category = ANTPlusDataPageCategory.fromPageNumber(dataPage.getPageNumber());

        L().d("processAntDataPage: ANT+ category: " + category);
        
        switch (category) {
        	case BROADCAST_FIT:
        		processBroadcastFitPage(dataPage);
        		break;
        	case COMMON:
        		processCommonPage(dataPage);
                break;
            // For the muscle oxygen profile this parses the payload and posts it to its receiver.
            case DEVICE_TYPE_SPECIFIC:
                processDeviceTypeSpecificPage(dataPage);
                break;
            case MANUFACTURER_SPECIFIC:
                processManufacturerSpecificPage(dataPage);
                break;
        }
    }

    /**
     * Default behaviour is to do nothing.
     * @param dataPage
     */
    protected void processManufacturerSpecificPage(ANTDataPage dataPage) {
    	// Do nothing
    }


    /**
     * Default behaviour is to do nothing.
     * @param dataPage
     */
    protected void processBroadcastFitPage(ANTDataPage dataPage) {
        // Do nothing
    }
    
    /**
     * Abstract method declaration for a device type specific data page.
     * @param dataPage
     */
    protected abstract void processDeviceTypeSpecificPage(ANTDataPage dataPage);
}
