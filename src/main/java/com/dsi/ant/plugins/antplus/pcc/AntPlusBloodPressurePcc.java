package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.BpStatus;
import com.garmin.fit.DateTime;
import com.garmin.fit.HrType;

import java.util.GregorianCalendar;
import java.util.concurrent.Semaphore;

/**
 * Plugins class for getting access to an ANT+ Blood Pressure Monitor device.
 */
public class AntPlusBloodPressurePcc extends AntPluginPcc
{
    private static final String logTag = AntPlusBloodPressurePcc.class.getSimpleName();
    
    /**
     * Constants used for communicating with the blood pressure plugin service
     */
    public class IpcDefines
    {
        public static final String PATH_ANTPLUS_BLOODPRESSUREPLUGIN_PKG = "com.dsi.ant.plugins.antplus";
        public static final String PATH_ANTPLUS_BLOODPRESSUREPLUGIN_SERVICE = "com.dsi.ant.plugins.antplus.bloodpressure.BloodPressureService";
        public static final int MSG_EVENT_BLOODPRESSURE_whatDOWNLOADALLHISTORYFINISHED = 203;
        public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADALLHISTORYFINISHED_PARAM_intSTATUSCODE = "int_statusCode";
        public static final int MSG_EVENT_BLOODPRESSURE_whatDOWNLOADMEASUREMENTSSTATUS = 204;
        public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intSTATUSCODE = "int_statusCode";
        public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intFINISHEDCODE = "int_finishedCode";
        public static final int MSG_EVENT_BLOODPRESSURE_whatMEASUREMENTDOWNLOADED = 205;
        public static final String MSG_EVENT_BLOODPRESSURE_MEASUREMENTDOWNLOADED_PARAM_parcelableMEASUREMENT = "parcelable_measurement";
        public static final int MSG_EVENT_BLOODPRESSURE_whatRESETDATAANDSETTIMEFINISHED = 206;
        public static final String MSG_EVENT_BLOODPRESSURE_RESETDATAANDSETTIMEFINISHED_PARAM_intSTATUSCODE = "int_statusCode";
        public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADALLHISTORY = 20001;
        public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTANTFSMFGID = 20002;
        public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADMEASUREMENTS = 20003;
        public static final String MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolDOWNLOADNEWONLY = "bool_downloadNewOnly";
        public static final String MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolMONITORFORNEWMEASUREMENTS = "bool_monitorForNewMeasurements";
        public static final int MSG_CMD_BLOODPRESSURE_whatCANCELDOWNLOADMEASUREMENTSMONITOR = 20004;
        public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTRESETDATAANDSETTIME = 20005;
        public static final String MSG_CMD_BLOODPRESSURE_REQUESTRESETDATAANDSETTIME_PARAM_boolDOSETTIME = "bool_doSetTime";
    }
    
    /**
     * Represents a measurement from a blood pressure monitor
     */
    public static class BloodPressureMeasurement implements Parcelable
    {
        /**
         * Default key for storing advanced measurements in a bundle or intent
         */
        public static final String KEY_DEFAULT_ADVANCEDMEASUREMENTKEY = "parcelable_bloodPressureMeasurement";
        
        /** The timestamp when the measurement was taken */
        public GregorianCalendar timestamp_UTC;
        /** The systolic pressure */
        public Integer systolicPressure;
        /** The diastolic pressure */
        public Integer diastolicPressure;
        /** The mean arterial pressure */
        public Integer meanArterialPressure;
        /** The 3 Sample Mean */
        public Integer map3SampleMean;
        /** The map of morning values */
        public Integer mapMorningValues;
        /** The map of evening values */
        public Integer mapEveningValues;
        /** The heart rate */
        public Integer heartRate;
        /** The type of heart rate detection */
        public HrType heartRateType;
        /** The status of the measurement */
        public BpStatus bloodPressureStatus;
        /** The user index this belongs to */
        public Integer userProfileIndex;

        /**
         * Default constructor to allow for subset of information to be set
         */
        public BloodPressureMeasurement()
        {
            // version is final and written first into every parcel. All constructors set it to 1.
            version = 1;
        }
        
        /**
         * Creates an BloodPressureMeasurement from an encoded BloodPressureMessage
         * @param fitMesg An Encoded FIT BloodPressureMessage with information for the measurement
         */
        public BloodPressureMeasurement(BloodPressureMesg fitMesg)
        {
            this.version = 1;
            
            // A missing FIT timestamp stays null. asBloodPressureFitMesg then skips it, so the
            // field stays absent on a round trip.
            if(fitMesg.getTimestamp() == null)
            {
                this.timestamp_UTC = null;
            }
            else
            {
                // setTime copies the instant from the FIT DateTime. The calendar's zone is the
                // device default, so field values read from it are local time unless the zone is
                // changed.
                this.timestamp_UTC = new GregorianCalendar();
                this.timestamp_UTC.setTime(fitMesg.getTimestamp().getDate());
            }
            
            this.systolicPressure = fitMesg.getSystolicPressure();
            this.diastolicPressure = fitMesg.getDiastolicPressure();
            this.meanArterialPressure = fitMesg.getMeanArterialPressure();
            this.map3SampleMean = fitMesg.getMap3SampleMean();
            this.mapMorningValues = fitMesg.getMapMorningValues();
            this.mapEveningValues = fitMesg.getMapEveningValues();
            // The FIT heart rate is a Short; it is widened to Integer, and null is kept as null.
            Short hr = fitMesg.getHeartRate();
            this.heartRate = hr == null ? null : hr.intValue();
            this.heartRateType = fitMesg.getHeartRateType();
            this.bloodPressureStatus = fitMesg.getStatus();
            this.userProfileIndex = fitMesg.getUserProfileIndex();
        }
        
        /**
         * Creates an encoded FIT BloodPressureMessage representing this measurement
         * @return Encoded FIT BloodPressureMessage representing this measurement
         */
        public BloodPressureMesg asBloodPressureFitMesg()
        {
            // Only non-null fields are set, so fields never filled in remain unset in the FIT
            // message rather than zero.
            BloodPressureMesg fitMesg = new BloodPressureMesg();
            
            if(this.timestamp_UTC != null) fitMesg.setTimestamp(new DateTime(this.timestamp_UTC.getTime()));
            if(this.systolicPressure != null) fitMesg.setSystolicPressure(this.systolicPressure);
            if(this.diastolicPressure != null) fitMesg.setDiastolicPressure(this.diastolicPressure);
            if(this.meanArterialPressure != null) fitMesg.setMeanArterialPressure(this.meanArterialPressure);
            if(this.map3SampleMean != null) fitMesg.setMap3SampleMean(this.map3SampleMean);
            if(this.mapMorningValues != null) fitMesg.setMapMorningValues(this.mapMorningValues);
            if(this.mapEveningValues != null) fitMesg.setMapEveningValues(this.mapEveningValues);
            // shortValue keeps only the low 16 bits. For example, 70000 becomes 4464.
            if(this.heartRate != null) fitMesg.setHeartRate(this.heartRate.shortValue());
            if(this.heartRateType != null) fitMesg.setHeartRateType(this.heartRateType);
            if(this.bloodPressureStatus != null) fitMesg.setStatus(this.bloodPressureStatus);
            if(this.userProfileIndex != null) fitMesg.setUserProfileIndex(this.userProfileIndex);

            return fitMesg;
        }

        // Parcelable Implementation
        
        private final int version;
        
        /**
         *  {@inheritDoc}
         */
        @Override
        public int describeContents()
        {
            // There are no file descriptors in this parcel, so no content flags are set.
            return 0;
        }
        
        /**
         * Fields must be read in exactly the order writeToParcel writes them: version, eight
         * values, two ordinals, then userProfileIndex. Any reordering on one side shifts every
         * later field.
         */
        public BloodPressureMeasurement(Parcel source)
        {
            version = 1;
            // A version mismatch is only logged. Decoding still proceeds with this class's field
            // layout, so a parcel written with a different layout is misread rather than rejected.
            int parcelVersion = source.readInt();
            if(parcelVersion != version)
            {
                LogAnt.i(logTag, "Decoding version " + parcelVersion + " AdvancedMeasurement parcel with version "+ version +" parser.");
            }
            
            // readValue restores nulls written by writeValue, so any field left unset by the
            // sender stays null after unparcelling.
            timestamp_UTC = (GregorianCalendar)source.readValue(null);
            systolicPressure = (Integer) source.readValue(null);
            diastolicPressure = (Integer) source.readValue(null);
            meanArterialPressure = (Integer)source.readValue(null);
            map3SampleMean = (Integer)source.readValue(null);
            mapMorningValues = (Integer) source.readValue(null);
            mapEveningValues = (Integer) source.readValue(null);
            heartRate = (Integer) source.readValue(null);
            // Enums travel as ordinals, with Integer.MIN_VALUE standing for null. Both ends must
            // declare the HrType and BpStatus constants in the same order. An ordinal past the end
            // of values() throws ArrayIndexOutOfBoundsException.
            int hrTypeOrdinal = source.readInt();
            heartRateType = hrTypeOrdinal == Integer.MIN_VALUE ? null : HrType.values()[hrTypeOrdinal];
            int bpStatusOrdinal = source.readInt();
            bloodPressureStatus = bpStatusOrdinal == Integer.MIN_VALUE ? null : BpStatus.values()[bpStatusOrdinal];
            userProfileIndex = (Integer) source.readValue(null);
        }
        
        /**
         *  {@inheritDoc}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The version goes first so the reader can compare it before decoding. The sequence of
            // writes below is the parcel format shared with the parcel constructor.
            dest.writeInt(version);
            dest.writeValue(timestamp_UTC);
            dest.writeValue(systolicPressure);
            dest.writeValue(diastolicPressure);
            dest.writeValue(meanArterialPressure);
            dest.writeValue(map3SampleMean);
            dest.writeValue(mapMorningValues);
            dest.writeValue(mapEveningValues);
            dest.writeValue(heartRate);
            // Integer.MIN_VALUE can never be a real ordinal, because ordinals start at 0. That
            // makes it a reliable null marker, and the parcel constructor tests for it.
            dest.writeInt(heartRateType ==null ? Integer.MIN_VALUE : heartRateType.ordinal());
            dest.writeInt(bloodPressureStatus == null ? Integer.MIN_VALUE : bloodPressureStatus.ordinal());
            dest.writeValue(userProfileIndex);
        }
        
        /**
         *  Get object contents from bundle
         */
        public static final Parcelable.Creator<BloodPressureMeasurement> CREATOR = new Parcelable.Creator<BloodPressureMeasurement>()
        {
            // Parcelable requires a public static CREATOR. It delegates to the parcel constructor.
            public BloodPressureMeasurement createFromParcel(Parcel in)
            {
                return new BloodPressureMeasurement(in);
            }
    
            public BloodPressureMeasurement[] newArray(int size)
            {
                return new BloodPressureMeasurement[size];
            }            
        };
    }
    
    /**
     * Interface for classes which will receive a new measurement notification
     */
    public interface IMeasurementDownloadedReceiver
    {
        /**
         * The method that is called when a new measurement has been downloaded
         * @param newMeasurement The measurement
         */
        public void onMeasurementDownloaded(BloodPressureMeasurement newMeasurement);
    }
    
    /**
     * Download measurements status codes
     */
    public static enum DownloadMeasurementsStatusCode
    {
        /**
         * Represents the download measurements request has finished. NOTE that the result of 
         * the request is reported in the {@link AntFsRequestStatus} parameter.
         */
        FINISHED(100),
        /**
         * Represents the download measurements request is syncing with the device
         */
        PROGRESS_SYNCING_WITH_DEVICE(1000),
        /**
         * Represents the download measurements request is monitoring for new mesuarements
         */
        PROGRESS_MONITORING(1500),
        /**
         * Represents an unrecognized code was received from plugins service
         */
        UNRECOGNIZED(-1);

        private int intValue;
        
        private DownloadMeasurementsStatusCode(int IntValue)
        {
            this.intValue = IntValue;
        }
        
        /**
         * returns the underlying int value representing the DownloadMeasurementsStatusCode
         * @return the underlying int code
         */
        public int getIntValue()
        {
            return this.intValue;
        }
        
        /**
         * Looks up and returns the DownloadMeasurementsStatusCode with the IntValue given
         * @param intValue The int value to load
         * @return The DownloadMeasurementsStatusCode with the IntValue requested
         */
        public static DownloadMeasurementsStatusCode getValueFromInt(int intValue)
        {
            // Linear search over all constants, UNRECOGNIZED included, so a code equal to
            // UNRECOGNIZED's current value matches it directly.
            for(DownloadMeasurementsStatusCode code : DownloadMeasurementsStatusCode.values())
            {
                if(code.getIntValue() == intValue)
                    return code;
                
            }
            //Did not find a matching code value for the one we received
            UNRECOGNIZED.intValue = intValue;
            return UNRECOGNIZED;
        }
    }    
    
    /**
     * Interface for classes which will receive download measurements status codes
     */
    public interface IDownloadMeasurementsStatusReceiver
    {
        /**
         * The method that is called for request download measurement status.
         * @param statusCode Indicates the status of the request
         * @param finishedCode If {@link DownloadMeasurementsStatusCode#FINISHED}, indicates the final request result, otherwise undefined
         */
        public void onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode statusCode, AntFsRequestStatus finishedCode);
    }    
    
    /**
     * Interface for classes which will receive new reset data and set time finished
     */
    public interface IResetDataAndSetTimeFinishedReceiver
    {
        /**
         * Called after the reset data and set time request has finished.
         * @param resetResultCode Indicates the final result of the reset data and set time attempt
         */
        public void onNewResetDataAndSetTimeFinished(AntFsRequestStatus resetResultCode);
    }
    
    /**
     * Interface for classes which will receive download all history finished
     */
    public interface IDownloadAllHistoryFinishedReceiver
    {
        /**
         * Called after the device has been downloaded for all history files
         * @param downloadAllHistoryResultCode Indicates the final result of the download all history attempt
         */
        public void onDownloadAllHistoryFinished(AntFsRequestStatus downloadAllHistoryResultCode);
    }    
    
    /**
     * Attempts to get access to a blood pressure device, using the
     * wireless proximity (low TX band) as a filter to prevent inadvertently connecting to another
     * person's device in range.
     * @param userActivity             The application's active activity which is responsible for 
     *                                 binding plugins services.
     * @param bindToContext            Context for binding plugins service.
     * @param skipPreferredSearch      If true, skip preferred device feature and do a new scan every time.
     * @param searchProximityThreshold The proximity threshold to use in search (low TX power proximity, value ranges 1
     *                                 (furthest) to 10 (closest).  Set this to -1 for no threshold
     * @param resultReceiver           Interface for classes which will receive results
     * @param deviceStateChangeReceiver Interface for classes which will receive state change updates
     * @return The release handle which the program MUST call when it is finished with the plugin.  Failure to call
     * release() will keep this plugin from being used in the future.
     */
    public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(
        Activity userActivity, 
        Context bindToContext, 
        boolean skipPreferredSearch,
        int searchProximityThreshold, 
        IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver,
        IDeviceStateChangeReceiver deviceStateChangeReceiver)
    {
        // A new, unconnected instance is handed to the helper, which hands it back through
        // resultReceiver.
        return requestAccess_Helper_SearchActivity(userActivity, bindToContext, skipPreferredSearch,
            searchProximityThreshold, new AntPlusBloodPressurePcc(),
            resultReceiver, deviceStateChangeReceiver);
    }
    
    /**
     * Attempts to get access to a blood pressure device, using the preferred device feature and
     * no proximity threshold.
     * NOTE: If more than one blood pressure unit is in range, the first one encountered is returned. 
     * If searching in noisy environments, the wrong device may get picked!  You may wish to
     * implement an async scan instead to allow your user to select the correct device in such cases.
     * @param userActivity             The application's active activity which is responsible for 
     *                                 binding plugins services.
     * @param bindToContext            Context for binding plugins service.
     * @param resultReceiver           Interface for classes which will receive results
     * @param deviceStateChangeReceiver Interface for classes which will receive state change updates
     * @return The release handle which the program MUST call when it is finished with the plugin.  Failure to call
     * release() will keep this plugin from being used in the future.
     */
    public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(
        Activity userActivity, 
        Context bindToContext, 
        IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver,
        IDeviceStateChangeReceiver deviceStateChangeReceiver)
    {
        // false keeps the preferred device feature on, and -1 means no proximity threshold.
        return requestAccess(userActivity, bindToContext, false, -1, resultReceiver, deviceStateChangeReceiver);
    }
    
    /**
     * Attempts to establish a connection to a blood pressure pcc with a specific
     * device number.  If the device is not found, this request will remain open until 
     * the device is found or release() is called.
     * @param bindToContext            Context for binding plugins service.
     * @param antDeviceNumber          The ANT device number for the device we want.
     * @param searchProximityThreshold The proximity threshold to use in search (low TX power proximity, value ranges 1 (furthest)
     * to 10 (closest). 
     * Set this to -1 for no threshold
     * @param resultReceiver           Interface for classes which will receive results
     * @param deviceStateChangeReceiver Interface for classes which will receive state change updates
     * @return The release handle which the program MUST call when it is finished with the plugin.  Failure to call
     * release() will keep this plugin from being used in the future.
     */
    public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(
        Context bindToContext,
        int antDeviceNumber, 
        int searchProximityThreshold,
        IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver,
        IDeviceStateChangeReceiver deviceStateChangeReceiver)
    {
        // Searches only for the given device number, and stays open until that device is found or
        // release() is called.
        return requestAccess_Helper_AsyncSearchByDevNumber(bindToContext, antDeviceNumber,searchProximityThreshold,
            new AntPlusBloodPressurePcc(), resultReceiver, deviceStateChangeReceiver);
    }
    
    /**
     * Attempts to get instance of new search class.  Returns immediately.
     * @param bindToContext            Context for binding plugins service.
     * @param searchProximityThreshold The proximity threshold to use in search (low TX power proximity, value ranges 1 (furthest)
     * to 10 (closest). 
     * Set this to -1 for no threshold
     * @param scanResultReceiver Interface for classes which will receive results
     */
    public static AsyncScanController<AntPlusBloodPressurePcc> requestAsyncScanController(
        Context bindToContext, int searchProximityThreshold,
        AsyncScanController.IAsyncScanResultReceiver scanResultReceiver)
    {
        // Returns a controller immediately. Scan results go to scanResultReceiver, not to a Pcc.
        return requestAccess_Helper_AsyncScanController(bindToContext, searchProximityThreshold,
            new AntPlusBloodPressurePcc(), scanResultReceiver);
    }
    
    @Override
    protected Intent getServiceBindIntent()
    {
        Intent btService = new Intent();
        // The explicit component sends the bind only to that package and service class.
        btService.setComponent(new ComponentName(IpcDefines.PATH_ANTPLUS_BLOODPRESSUREPLUGIN_PKG, IpcDefines.PATH_ANTPLUS_BLOODPRESSUREPLUGIN_SERVICE));
        return btService;
    }

    @Override
    protected int getRequiredServiceVersionForBind()
    {
        // The plugin service version this class reports as required for binding.
        return 10800;
    }
    
    /**
     * Instances are created through the requestAccess factory methods
     */
    private AntPlusBloodPressurePcc()
    {
    }
    
    
    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: Blood Pressure";
    }


    /**
     * Interface for receiving new ANT-FS progress updates
     */
    AntFsCommon.IAntFsProgressUpdateReceiver antFsProgressUpdateReceiver;
    /**
     * Interface for receiving new fit file downloaded updates
     */
    FitFileCommon.IFitFileDownloadedReceiver fitFileDownloadedReceiver;
    /**
     * Interface for receiving new measurement downloaded
     */
    IMeasurementDownloadedReceiver measurementDownloadedReceiver;
    /**
     * Interface for receiving new measurement download status
     */
    IDownloadMeasurementsStatusReceiver downloadMeasurementsStatusReceiver;
    /**
     * Interface for receiving new reset data and settime finished
     */
    IResetDataAndSetTimeFinishedReceiver resetDataAndSetTimeFinishedReceiver;
    /**
     * Interface for receiving new download all history finished
     */
    IDownloadAllHistoryFinishedReceiver downloadAllHistoryFinishedReceiver;
    
    @Override
    protected void handlePluginEvent(Message msg)
    {
        // Plugin events are dispatched on arg1, not on what.
        switch(msg.arg1)
        {
            case 190: // ANT-FS progress update
                // An event arriving while no receiver is registered is dropped without being
                // decoded.
                if(antFsProgressUpdateReceiver != null)
                {
                    Bundle antFsProgressUpdateBundle = msg.getData();
                    
                    // Keys match the ones the service puts into the progress bundle.
                    // transferredBytes and totalBytes are passed through unchanged.
                    AntFsState stateCode = AntFsState.getValueFromInt(antFsProgressUpdateBundle.getInt("int_stateCode"));
                    long transferredBytes = antFsProgressUpdateBundle.getLong("long_transferredBytes");
                    long totalBytes = antFsProgressUpdateBundle.getLong("long_totalBytes");
                    
                    antFsProgressUpdateReceiver.onNewAntFsProgressUpdate(stateCode, transferredBytes, totalBytes);
                }
                break;
                
            case 191: // FIT file downloaded
                if(fitFileDownloadedReceiver != null)
                {
                    Bundle fitFileDownloadedBundle = msg.getData();
                    
                    byte[] rawFitFileBytes = fitFileDownloadedBundle.getByteArray("arrayByte_rawFileBytes");
                    
                    // The raw bytes are wrapped as delivered, without parsing here.
                    FitFileCommon.FitFile downloadedFitFile = new FitFileCommon.FitFile(rawFitFileBytes);
                    fitFileDownloadedReceiver.onNewFitFileDownloaded(downloadedFitFile);
                }
                break;

            case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatMEASUREMENTDOWNLOADED:
                // When no receiver is registered, the measurement is never unparcelled.
                if(measurementDownloadedReceiver == null) break;
                
                Bundle measurementBundle = msg.getData();
                // The bundle must use this class's loader to rebuild BloodPressureMeasurement.
                // Without it, getParcelable can fail to find the class.
                measurementBundle.setClassLoader(getClass().getClassLoader());
                BloodPressureMeasurement measurement = measurementBundle.getParcelable(IpcDefines.MSG_EVENT_BLOODPRESSURE_MEASUREMENTDOWNLOADED_PARAM_parcelableMEASUREMENT);
                
                measurementDownloadedReceiver.onMeasurementDownloaded(measurement);
                break;
            
            case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatDOWNLOADMEASUREMENTSSTATUS:
                if(downloadMeasurementsStatusReceiver == null) break;
                
                Bundle statusBundle = msg.getData();
                // These keys match the int_statusCode and int_finishedCode values in IpcDefines.
                // finishedCode is decoded for every status, but it is meaningful only with
                // FINISHED.
                DownloadMeasurementsStatusCode statusCode = DownloadMeasurementsStatusCode.getValueFromInt(statusBundle.getInt("int_statusCode"));
                AntFsRequestStatus finishedCode = AntFsRequestStatus.getValueFromInt(statusBundle.getInt("int_finishedCode"));
                // Only FINISHED releases the permit taken in requestDownloadMeasurements. Syncing
                // and monitoring progress codes leave it held, so any other request returns false
                // until the download finishes.
                if(statusCode == DownloadMeasurementsStatusCode.FINISHED)
                    requestSemaphore.release();
                
                downloadMeasurementsStatusReceiver.onDownloadMeasurementsStatus(statusCode, finishedCode);
                break;
            
            case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatRESETDATAANDSETTIMEFINISHED:
                if(resetDataAndSetTimeFinishedReceiver == null) break;

                Bundle statusCodeBundle = msg.getData();
                AntFsRequestStatus statusCode2 = AntFsRequestStatus.getValueFromInt(statusCodeBundle.getInt("int_statusCode"));
                // The permit is released before the receiver runs, so the receiver can start a new
                // request from inside its callback without tryAcquire failing.
                requestSemaphore.release();
                
                resetDataAndSetTimeFinishedReceiver.onNewResetDataAndSetTimeFinished(statusCode2);
                break;
                
            case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatDOWNLOADALLHISTORYFINISHED:
                if(downloadAllHistoryFinishedReceiver == null) break;

                // As with reset, the permit is freed before the callback, so the finished receiver
                // may issue the next request right away.
                requestSemaphore.release();
                Bundle statusCodeBundle3 = msg.getData();
                AntFsRequestStatus statusCode3 = AntFsRequestStatus.getValueFromInt(statusCodeBundle3.getInt("int_statusCode"));
                
                downloadAllHistoryFinishedReceiver.onDownloadAllHistoryFinished(statusCode3);
                break;
                
            default:
                // Unknown event codes are logged and otherwise ignored.
                LogAnt.d(logTag, "Unrecognized event received: " + msg.arg1);
            break;
        }
    }
    
    /**
     * @return The manufacturer's ID for the currently connected antfs device.  Returns -1 if the command
     * could not be sent to the plugin service.
     */
    public int getAntFsManufacturerID()
    {
        Message cmdMsg = Message.obtain(); 
        cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTANTFSMFGID;
        Message rspMsg = sendPluginCommand(cmdMsg);
        // A null response means the command never reached the service, and -1 is returned. A
        // non-zero arg1 means the service rejected it, and an exception is thrown instead.
        if(rspMsg == null)
        {
            LogAnt.e(logTag, "Cmd requestAntFsMfgId died in sendPluginCommand()");
            return -1;  //TODO fix error signal
        }
        else if(rspMsg.arg1 != 0)
        {
            LogAnt.e(logTag, "Cmd requestAntFsMsgId failed with code "+rspMsg.arg1);
            throw new RuntimeException("requestAntFsMsgId cmd failed internally");  //TODO fix error signal
        }
        else
        {
            // On success, arg1 is 0 and arg2 carries the ID. arg2 is read before recycle() returns
            // the message to the pool.
            int antFsDeviceId = rspMsg.arg2;
            rspMsg.recycle();
            return antFsDeviceId;
        }
    }

    /**
     * A single permit means at most one request at a time, either download measurements or reset
     * data and set time. It is taken in the request methods. It is returned either by the matching
     * finished event in handlePluginEvent or by a failed send.
     */
    Semaphore requestSemaphore = new Semaphore(1);
    
    /**
     * Starts a download measurements operation on the device.  When first called, it will take a lock
     * until the download operation finishes.  During that period, you will receive updates from the callbacks 
     * provided with this call.  After the download finishes, you can call this again to repeat, or another request type
     * to do another operation.
     * 
     * @param downloadNewOnly If true, it will only download new measurements from the device.  A new 
     * measurement occurs on the device when it has received a heart rate messsage for which the computed
     * time stamp is larger than the value stored by the device.  If false, the time stamp threshold is not
     * taken into consideration.
     * @param monitorForNewMeasurements If true, it will continue monitoring for new measurements on the device.
     * @param downloadMeasurementStatusReceiver object to callback on when the request is complete with success code or error code.
     * @param measurementDownloadedReceiver object to callback on for receiving new measurements
     * @param antFsProgressUpdateRecevier object to callback on for anTFs progress update.  Set to null to not be notified of updates.
     * @return True if the request has started or false if the function could not be run because it is already running
     * for this object.
     */
    public boolean requestDownloadMeasurements(boolean downloadNewOnly, boolean monitorForNewMeasurements,
        IDownloadMeasurementsStatusReceiver downloadMeasurementStatusReceiver,
        IMeasurementDownloadedReceiver measurementDownloadedReceiver,
        AntFsCommon.IAntFsProgressUpdateReceiver antFsProgressUpdateRecevier)
    {
        // The version check comes before tryAcquire. An old service therefore reports
        // FAIL_PLUGINS_SERVICE_VERSION through the status receiver without taking the permit.
        if(reportedServiceVersion<20202)
        {
            LogAnt.w(logTag, "requestDownloadMeasurements requires ANT+ Plugins Service >20202, installed: "+reportedServiceVersion);
            //support for this was added in version 20202
            downloadMeasurementStatusReceiver.onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode.FINISHED, AntFsRequestStatus.FAIL_PLUGINS_SERVICE_VERSION);
            return false;
        }
        
        //If we cannot get the lock, return immediately, since we cant do any command
        if(!requestSemaphore.tryAcquire()) return false;
        
        // Receivers are stored before the command is sent, so events the service emits straight
        // after accepting it find them set. They replace the receivers from any earlier request.
        this.antFsProgressUpdateReceiver = antFsProgressUpdateRecevier;
        this.downloadMeasurementsStatusReceiver = downloadMeasurementStatusReceiver;
        this.measurementDownloadedReceiver = measurementDownloadedReceiver;
        
        Message cmdMsg = Message.obtain(); 
        cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADMEASUREMENTS;
        Bundle confirmationBundle = new Bundle();
        // The bundle is attached before it is filled. The message holds this same bundle, so the
        // later puts still reach the service.
        cmdMsg.setData(confirmationBundle);
        confirmationBundle.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolDOWNLOADNEWONLY, downloadNewOnly);
        confirmationBundle.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolMONITORFORNEWMEASUREMENTS, monitorForNewMeasurements);
        // The service is told whether to send ANT-FS progress events (arg1 190); a null progress
        // receiver turns them off.
        confirmationBundle.putBoolean("bool_UseAntFsProgressUpdates", antFsProgressUpdateRecevier!=null);
        
        Message rspMsg = sendPluginCommand(cmdMsg);
        
        if(rspMsg == null)
        {
            LogAnt.e(logTag, "Cmd requestDownloadMeasurements died in sendPluginCommand()");
            // Without this release, a failed send would leave the permit held, and every later
            // request would return false.
            requestSemaphore.release();
            return false; 
        }
        else if(rspMsg.arg1 != 0)
        {
            LogAnt.e(logTag, "Cmd requestDownloadMeasurements failed with code "+rspMsg.arg1);
            // The permit is released before the exception is thrown, so the caller can retry.
            requestSemaphore.release();
            throw new RuntimeException("requestAllHistory cmd failed internally");  //TODO fix error signal
        }
        
        // The response is recycled only after arg1 has been checked.
        rspMsg.recycle();
            
        return true;
    }
    
    /**
     * Cancels the monitoring mode
     * @return false if the service version is too old or the service reported a failure, true otherwise
     */
    public boolean cancelDownloadMeasurementsMonitor()
    {
        // Cancelling takes no permit. The download request that holds the permit is ended only by
        // its FINISHED status event.
        if(reportedServiceVersion<20202)
        {
            LogAnt.w(logTag, "cancelDownloadMeasurementsMonitor requires ANT+ Plugins Service >20202, installed: "+reportedServiceVersion);
            //support for this was added in version 20202
            return false;
        }
        
        Message cmdMsg = Message.obtain(); 
        cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatCANCELDOWNLOADMEASUREMENTSMONITOR;
        
        Message rspMsg = sendPluginCommand(cmdMsg);
        
        if(rspMsg == null)
        {
            LogAnt.e(logTag, "Cmd requestAntFsMfgId died in sendPluginCommand()");
            return true;
        }
        else if(rspMsg.arg1 != 0)
        {
            LogAnt.e(logTag, "Cmd requestAntFsMsgId failed with code "+rspMsg.arg1);
            return false;
        }
        
        rspMsg.recycle();
        return true;
    }

    /**
     * Requests that the plugin reset the data on the device. Can optionally also
     * set the time stored on the unit with the system time.  Finished receiver will provide the
     * final {@link AntFsRequestStatus} of the request.
     * @param doSetTime If true, the time stored on the device will be updated with the computer system time
     * @param resetDataAndSetTimeFinishedReceiver object to callback on when the request is complete with success code or error code.
     * @param antFsProgressUpdateRecevier object to callback on for anTFs progress update.  Set to null to not be notified of updates.
     * @return True if the request has started or false if the function could not be run because it is already running
     * for this object.
     */
    public boolean requestResetDataAndSetTime(boolean doSetTime,
        IResetDataAndSetTimeFinishedReceiver resetDataAndSetTimeFinishedReceiver,
        AntFsCommon.IAntFsProgressUpdateReceiver antFsProgressUpdateRecevier)
    {
        // Reset needs a newer service than download measurements, 20205 rather than 20202.
        if(reportedServiceVersion<20205)
        {
            LogAnt.w(logTag, "requestResetDataAndSetTime requires ANT+ Plugins Service >20205, installed: "+reportedServiceVersion);
            //support for this was added in version 20205
            resetDataAndSetTimeFinishedReceiver.onNewResetDataAndSetTimeFinished(AntFsRequestStatus.FAIL_PLUGINS_SERVICE_VERSION);
            return false;
        }
        
        //If we cannot get the lock, return immediately, since we cant do any command
        if(!requestSemaphore.tryAcquire()) return false;
        
        // Only the reset and progress receivers are replaced. The download receivers keep whatever
        // an earlier request stored.
        this.resetDataAndSetTimeFinishedReceiver = resetDataAndSetTimeFinishedReceiver;
        this.antFsProgressUpdateReceiver = antFsProgressUpdateRecevier;
        
        Message cmdMsg = Message.obtain(); 
        cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTRESETDATAANDSETTIME;
        Bundle confirmationBundle = new Bundle();
        cmdMsg.setData(confirmationBundle);
        confirmationBundle.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTRESETDATAANDSETTIME_PARAM_boolDOSETTIME, doSetTime);
        confirmationBundle.putBoolean("bool_UseAntFsProgressUpdates", antFsProgressUpdateRecevier!=null);
        
        Message rspMsg = sendPluginCommand(cmdMsg);
        
        if(rspMsg == null)
        {
            LogAnt.e(logTag, "Cmd requestResetDataAndSetTime died in sendPluginCommand()");
            // The permit is returned on a failed send; otherwise the semaphore stays at zero.
            requestSemaphore.release();
            return false; 
        }
        else if(rspMsg.arg1 != 0)
        {
            LogAnt.e(logTag, "Cmd requestDataAndSetTime failed with code "+rspMsg.arg1);
            requestSemaphore.release();
            throw new RuntimeException("requestDataAndSetTime cmd failed internally");  //TODO fix error signal
        }
        
        rspMsg.recycle();
            
        return true;
    }
    

}
