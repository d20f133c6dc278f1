/*
 * Drives a bike trainer through a BLE control-point characteristic. Each send method logs, encodes
 * a request packet and hands it to executeWriteCommand; the setting methods also record the
 * requested value as pending in the shared HelperState. Device responses come back through
 * processPacket, which holds the state lock while it commits pending values, updates the cached
 * mode and the last-read packets, and fans results out through notify methods that post listener
 * callbacks to mCallbackHandler. The getters read that cache under the same lock and return
 * Integer.MIN_VALUE, Float.MIN_VALUE or null when nothing is known. Once both a successful
 * calibration read and a serial number packet have arrived, calibration data is queried and
 * submitted to a remote form, tracked per serial in private shared preferences; connecting
 * requests the calibration read that starts this.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.GoogleDocsFormSubmitter;
import com.ralrevio.connector.util.net.KICKRCalibrationFormSubmitter;
import com.ralrevio.connector.util.net.KICKRSpindownFormSubmitter;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers itself as the BikeTrainer capability on construction. All mutable device state lives
 * in HelperState and is guarded by locking on that object, while listeners live in a copy-on-write
 * set so that posted callbacks can iterate it without the lock.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer {

	/**
	 * Cache of everything learned from the device. Each PendingValue holds a requested setting
	 * until its response arrives. The packet fields keep the last successful response of each read
	 * kind and stay null until one arrives.
	 */
	private static class HelperState { // GuardedBy("state")
		
		final PendingValue<Integer> ergPower = new PendingValue<Integer>();
		final PendingValue<Float> resistance = new PendingValue<Float>();
		final PendingValue<Float> grade = new PendingValue<Float>();
		final PendingValue<Float> rollingResistance = new PendingValue<Float>();
		final PendingValue<Float> weight = new PendingValue<Float>();
		final PendingValue<Float> windResistance = new PendingValue<Float>();
		final PendingValue<Float> windSpeed = new PendingValue<Float>();
		final PendingValue<Float> slope = new PendingValue<Float>();
		final PendingValue<Integer> standardLevel = new PendingValue<Integer>();
		final PendingValue<Float> tempSlope = new PendingValue<Float>();
		final PendingValue<Float> wheelCircumference = new PendingValue<Float>();
		
		/**
		 * Set from a successful read-mode response or from a successful set-mode response. It is
		 * null until one of those arrives, so every mode-gated getter returns its sentinel before
		 * then.
		 */
		BikeTrainerMode mode;
		SerialNumberPacket serialNumberPacket;
		CPMCPWR_ReadCalibrationPacket calibrationPacket;
		CPMCPWR_ReadDeviceInfoPacket deviceInfoPacket;
		CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilitiesPacket;
		CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;
		CPMCPWR_ReadAcceleromoterPacket accelerometerPacket;
		CPMCPWR_ReadTemperaturePacket temperaturePacket;
		CPMCPW_SpindownResultPacket spindownResultPacket;
		/**
		 * True from a successful init-spindown response until a spindown result packet arrives; a
		 * failed init response sets it back to false.
		 */
		boolean spindownInProgress;
		
	}

	private static final Logger log = new Logger("CPMCPW_Helper");

	private final Context context;
	private final CPMCPW_Helper.HelperState state = new CPMCPW_Helper.HelperState();
	/**
	 * Copy-on-write, so the runnables posted by the notify methods can iterate without holding the
	 * state lock, and additions or removals during a callback do not disturb an iteration already
	 * running.
	 */
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
	private final SharedPreferences preferences;

	public CPMCPW_Helper(Observer observer, BTLECharacteristic controlPoint, Context context) {
		super(observer, controlPoint);
		this.context = context;
		registerCapability(Capability.CapabilityType.BikeTrainer);
		
		// Per-serial record of calibration data already known to the remote form.
		// submitCalibrationIfNeeded stores "SUBMITTED" under the serial as key and only ever tests
		// whether the key is present.
		preferences = context.getSharedPreferences("CPMCPW_Helper-KickrCalibration", Context.MODE_PRIVATE);
	}

	@Override
	public void addListener(Listener listener) {
		// The set is thread-safe on its own; taking the state lock also serialises listener
		// changes with packet processing.
		synchronized (state) {
			listeners.add(listener);
		}
	}

	@Override
	public AccelerometerInfo getAccelerometerInfo() {
		synchronized (state) {
			// Returns the cached packet itself, or null if no successful accelerometer read has
			// been processed.
			return state.accelerometerPacket;
		}
	}
	
	@Override
	public BikeTrainerMode getBikeTrainerMode() {
		synchronized (state) {
			return state.mode;
		}
	}

	@Override
	public CalibrationInfo getCalibrationInfo() {
		synchronized (state) {
			return state.calibrationPacket;
		}
	}
	
	/**
	 * Returns Integer.MIN_VALUE until a successful capabilities response has been cached.
	 */
	@Override
	public int getDeviceCapabilities() {
		synchronized (state) {
			if (state.deviceCapabilitiesPacket != null) {
				return state.deviceCapabilitiesPacket.getDeviceCapabilities();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	@Override
	public DeviceInfo getDeviceInfo() {
		synchronized (state) {
			return state.deviceInfoPacket;
		}
	}
	
	/**
	 * Returns the committed ERG power only while the cached mode is ERG. For example, after
	 * sendSetErgMode(200) and a successful response this returns 200; after a later successful
	 * resistance-mode response it returns Integer.MIN_VALUE even though 200 is still stored.
	 */
	@Override
	public int getErgModePower() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.ERG) {
				if (state.ergPower.hasValue()) {
					return state.ergPower.getValue();
				}
			}
			
			return Integer.MIN_VALUE;
		}
	}
	
	@Override
	public int getFactoryCalibrateStrainTicks() {
		synchronized (state) {
			if (state.factoryCalibratePacket != null) {
				return state.factoryCalibratePacket.getStrainTicks();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}

	@Override
	public SpinDownResult getLastSpinDownResult() {
		synchronized (state) {
			if (state.spindownResultPacket != null) {
				return state.spindownResultPacket;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, not a negative number, so callers must test
	 * for this sentinel by equality rather than by sign.
	 */
	@Override
	public float getResistanceModeResistance() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.RESISTANCE) {
				if (state.resistance.hasValue()) {
					return state.resistance.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * Each SIM getter answers only while the cached mode is SIM. Grade is committed by either of
	 * the two grade response types, independently of the sim-mode response.
	 */
	@Override
	public float getSimModeGrade() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.SIM) {
				if (state.grade.hasValue()) {
					return state.grade.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}

	/**
	 * Committed by a successful sim-mode response, and by a CPMCPWR_SetRollingResistancePacket
	 * response whatever its success flag says.
	 */
	@Override
	public float getSimModeRollingResistanceCoefficient() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.SIM) {
				if (state.rollingResistance.hasValue()) {
					return state.rollingResistance.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	@Override
	public float getSimModeWeight() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.SIM) {
				if (state.weight.hasValue()) {
					return state.weight.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	@Override
	public float getSimModeWindResistanceCoefficient() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.SIM) {
				if (state.windResistance.hasValue()) {
					return state.windResistance.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * Wind speed is not part of sendSetSimMode, so it has a value only after a set-wind-speed
	 * response has been processed.
	 */
	@Override
	public float getSimModeWindSpeed() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.SIM) {
				if (state.windSpeed.hasValue()) {
					return state.windSpeed.getValue();
				}
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * Unlike the mode setters, slope is not gated on the mode: any committed slope is returned,
	 * whichever mode is cached.
	 */
	@Override
	public float getSlope() {
		synchronized (state) {
			if (state.slope.hasValue()) {
				return state.slope.getValue();
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * The level is committed only by a successful standard-mode response, and is visible only
	 * while that mode is cached.
	 */
	@Override
	public int getStandardModeLevel() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.STANDARD) {
				if (state.standardLevel.hasValue()) {
					return state.standardLevel.getValue();
				}
			}
			
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * Integer.MIN_VALUE means no successful temperature read has been cached yet.
	 */
	@Override
	public int getTemperature() {
		synchronized (state) {
			if (state.temperaturePacket != null) {
				return state.temperaturePacket.getTemperature();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	/**
	 * Not mode-gated, like getSlope; the value is committed when the temp-slope response arrives.
	 */
	@Override
	public float getTempSlope() {
		synchronized (state) {
			if (state.tempSlope.hasValue()) {
				return state.tempSlope.getValue();
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * Not mode-gated; the value is committed when the wheel-circumference response arrives,
	 * whatever its success flag.
	 */
	@Override
	public float getWheelCircumference() {
		synchronized (state) {
			if (state.wheelCircumference.hasValue()) {
				return state.wheelCircumference.getValue();
			}
			
			return Float.MIN_VALUE;
		}
	}
	
	@Override
	public boolean isSpindownInProgress() {
		synchronized (state) {
			return state.spindownInProgress;	
		}
	}
	
	/**
	 * Dispatches on the packet type while holding the state lock, so the getters see the cache
	 * updates and commits for one response all together. The notify methods called here only log
	 * and post runnables, so listener code runs later through mCallbackHandler rather than under
	 * this lock. Types not listed reach the default branch and are ignored.
	 */
	@Override
	public void processPacket(Packet packet) {
		synchronized (state) {
			switch (packet.getType()) {
			// Both this case and the CPMCPWR_SetGradePacket case commit the pending grade; this
			// one reports success without inspecting the packet.
			case CPMCPW_SetGradePacket:
				state.grade.commit();
				notifySetGradeResponse(true);
				break;
			// Reports success without committing the pending rolling resistance. The commit
			// happens only in the CPMCPWR_SetRollingResistancePacket case or on a successful
			// sim-mode response.
			case CPMCPW_SetRollingResistancePacket:
				notifySetRollingResistanceResponse(true);
				break;
			// Caches the result, ends the in-progress flag and hands the result to
			// notifySpindownComplete, which may also submit it remotely.
			case CPMCPW_SpindownResultPacket:
				state.spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;
				state.spindownInProgress = false;
				notifySpindownComplete(state.spindownResultPacket);
				break;
			case CPMCPWR_ReadCalibrationPacket:
				CPMCPWR_ReadCalibrationPacket rcrp = (CPMCPWR_ReadCalibrationPacket) packet;
				// On failure the previously cached calibration packet is kept, and listeners
				// receive null.
				if (rcrp.success()) {
					state.calibrationPacket = rcrp;
					notifyReadCalibrationResponse(true, rcrp);
					// A successful calibration read is one of the two inputs this call waits for.
					// It returns at once if the serial number packet has not arrived yet.
					submitCalibrationIfNeeded();
				} else {
					notifyReadCalibrationResponse(false, null);
				}
				break;
			case CPMCPWR_ReadDeviceInfoPacket:
				CPMCPWR_ReadDeviceInfoPacket rdipr = (CPMCPWR_ReadDeviceInfoPacket) packet;
				// On failure the cached device info is left unchanged.
				if (rdipr.success()) {
					state.deviceInfoPacket = rdipr;
					notifyReadDeviceInfoResponse(true, rdipr);
				} else {
					notifyReadDeviceInfoResponse(false, null);
				}
				break;
			case CPMCPWR_ReadDeviceCapabilitiesPacket:
				CPMCPWR_ReadDeviceCapabilitiesPacket rdcpr = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
				if (rdcpr.success()) {
					state.deviceCapabilitiesPacket = rdcpr;
					notifyReadDeviceCapabilitiesResponse(true, rdcpr.getDeviceCapabilities());
				} else {
					// The failure path reports the same Integer.MIN_VALUE sentinel that
					// getDeviceCapabilities uses for "unknown".
					notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
				}
				break;
			case CPMCPWR_ReadModePacket:
				CPMCPWR_ReadModePacket rmpr = (CPMCPWR_ReadModePacket) packet;
				if (rmpr.success()) {
					// A read reply replaces the cached mode, but it leaves every pending and
					// committed setting untouched.
					state.mode = rmpr.getBikeTrainerMode();
					notifyReadModeResponse(true, state.mode);
				} else {
					notifyReadModeResponse(false, null);
				}
				break;
			case CPMCPWR_ReadTemperaturePacket:
				CPMCPWR_ReadTemperaturePacket rtr = (CPMCPWR_ReadTemperaturePacket) packet;
				if (rtr.success()) {
					state.temperaturePacket = rtr;
					notifyReadTemperatureResponse(true, rtr.getTemperature());
				} else {
					notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
				}
				break;
			case CPMCPWR_AssignDeviceInfoPacket:
				CPMCPWR_AssignDeviceInfoPacket adir = (CPMCPWR_AssignDeviceInfoPacket) packet;
				notifyAssignDeviceInfoResponse(adir.success());
				break;
			// The other input for calibration submission. Whichever of this packet and a
			// successful calibration read arrives second triggers the remote query.
			case SerialNumberPacket:
				state.serialNumberPacket = (SerialNumberPacket) packet;
				submitCalibrationIfNeeded();
				break;
			case CPMCPWR_EnableAntRadioPacket:
				CPMCPWR_EnableAntRadioPacket eapr = (CPMCPWR_EnableAntRadioPacket) packet;
				notifyEnableAntRadioResponse(eapr.success());
				break;
			// Set-mode responses share one pattern. On success the mode is switched and the
			// matching pending value is committed before listeners hear of it; on failure the mode
			// and the committed values stay as they were, and listeners get a null mode.
			case CPMCPWR_SetErgModePacket:
				CPMCPWR_SetErgModePacket semp = (CPMCPWR_SetErgModePacket) packet;
				if (semp.success()) {
					state.mode = BikeTrainerMode.ERG;
					state.ergPower.commit();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_SetGradePacket:
				CPMCPWR_SetGradePacket sgpr = (CPMCPWR_SetGradePacket) packet;
				if (sgpr.success()) {
					state.grade.commit();
					notifySetGradeResponse(true);
				} else {
					notifySetGradeResponse(false);
				}
				break;
			case CPMCPWR_SetResistanceModePacket:
				CPMCPWR_SetResistanceModePacket srmpr = (CPMCPWR_SetResistanceModePacket) packet;
				if (srmpr.success()) {
					state.mode = BikeTrainerMode.RESISTANCE;
					state.resistance.commit();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			// Commits even when the response reports failure, so the getter then returns the
			// requested value. The slope, temp-slope, wheel-circumference, wind-resistance and
			// wind-speed cases below follow the same pattern.
			case CPMCPWR_SetRollingResistancePacket:
				CPMCPWR_SetRollingResistancePacket srrpr = (CPMCPWR_SetRollingResistancePacket) packet;
				state.rollingResistance.commit();
				notifySetRollingResistanceResponse(srrpr.success());
				break;
			case CPMCPWR_SetSimModePacket:
				CPMCPWR_SetSimModePacket ssmpr = (CPMCPWR_SetSimModePacket) packet;
				// sendSetSimMode sets all three values pending, so a successful response makes all
				// three take the values sent with that request.
				if (ssmpr.success()) {
					state.mode = BikeTrainerMode.SIM;
					state.weight.commit();
					state.rollingResistance.commit();
					state.windResistance.commit();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_SetSlopePacket:
				CPMCPWR_SetSlopePacket ssrpr = (CPMCPWR_SetSlopePacket) packet;
				state.slope.commit();
				notifySetSlopeResponse(ssrpr.success());
				break;
			case CPMCPWR_SetStandardModePacket:
				CPMCPWR_SetStandardModePacket ssmpr2 = (CPMCPWR_SetStandardModePacket) packet;
				if (ssmpr2.success()) {
					state.mode = BikeTrainerMode.STANDARD;
					state.standardLevel.commit();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_SetTempSlopePacket:
				CPMCPWR_SetTempSlopePacket stspr = (CPMCPWR_SetTempSlopePacket) packet;
				state.tempSlope.commit();
				notifySetTempSlopeResponse(stspr.success());
				break;
			case CPMCPWR_SetWheelCircumferencePacket:
				CPMCPWR_SetWheelCircumferencePacket swcpr = (CPMCPWR_SetWheelCircumferencePacket) packet;
				state.wheelCircumference.commit();
				notifySetWheelCircumferenceResponse(swcpr.success());
				break;
			case CPMCPWR_SetWindResistancePacket:
				CPMCPWR_SetWindResistancePacket swrpr = (CPMCPWR_SetWindResistancePacket) packet;
				state.windResistance.commit();
				notifySetWindResistanceResponse(swrpr.success());
				break;
			case CPMCPWR_SetWindSpeedPacket:
				CPMCPWR_SetWindSpeedPacket swspr = (CPMCPWR_SetWindSpeedPacket) packet;
				state.windSpeed.commit();
				notifySetWindSpeedResponse(swspr.success());
				break;
			// The flag mirrors the init response. Only the spindown result packet or a later
			// failed init clears it again.
			case CPMCPWR_InitSpindownPacket:
				CPMCPWR_InitSpindownPacket rispr = (CPMCPWR_InitSpindownPacket) packet;
				state.spindownInProgress = rispr.success();
				if (state.spindownInProgress) {
					notifySpindownStarted();
				} else {
					notifySpindownFailed();
				}
				break;
			case CPMCPWR_TestOpPacket:
				CPMCPWR_TestOpPacket topr = (CPMCPWR_TestOpPacket) packet;
				notifyTestOpticalResponse(topr.success());
				break;
			case CPMCPWR_FactoryCalibratePacket:
				CPMCPWR_FactoryCalibratePacket fcpr = (CPMCPWR_FactoryCalibratePacket) packet;
				// Only successful responses are cached, so getFactoryCalibrateStrainTicks keeps
				// the last good strain ticks after a failure.
				if (fcpr.success()) { 
					state.factoryCalibratePacket = fcpr;
					notifyFactoryCalibrateResponse(true, fcpr.getStrainTicks()); 
				} else {
					notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
				}
				break;
			case CPMCPWR_ReadAccelerometerPacket:
				CPMCPWR_ReadAcceleromoterPacket ardp = (CPMCPWR_ReadAcceleromoterPacket) packet;
				// Caches a successful read for getAccelerometerInfo; listeners receive null on
				// failure.
				if (ardp.success()) {
					state.accelerometerPacket = ardp;
					notifyReadAccelerometerResponse(true, ardp);
				} else {
					notifyReadAccelerometerResponse(false, null);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (state) {
			listeners.remove(listener);
		}
	}

	/**
	 * Only the request is sent. notifyAssignDeviceInfoResponse merely logs the reply, so listeners
	 * never learn the outcome.
	 */
	@Override
	public void sendAssignDeviceInfo(int deviceType, long serialNumber) {
		log.i("sendAssignDeviceInfo", deviceType, serialNumber);
		executeWriteCommand(CPMCPWR_AssignDeviceInfoPacket.encodeRequest(64748, deviceType, serialNumber), Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
	}

	@Override
	public void sendEnableAntRadio(boolean enable) {
		log.i("sendEnableAntRadio", enable);
		executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enable), Packet.Type.CPMCPWR_EnableAntRadioPacket);
	}
	
	@Override
	public void sendFactoryCalibrateRequest(byte dpot) {
		log.i("sendFactoryCalibrateRequest", dpot);
		executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(64748, dpot), Packet.Type.CPMCPWR_FactoryCalibratePacket);
	}
	
	@Override
	public void sendGetAccelerometerInfo() {
		log.i("sendGetAccelerometerInfo");
		// Read requests leave the state alone; the cache changes only when processPacket handles
		// the reply.
		executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
	}

	@Override
	public void sendGetBikeTrainerMode() {
		log.i("sendGetBikeTrainerMode");
		executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket);
	}
	
	@Override
	public void sendGetCalibrationInfo() {
		log.i("sendGetCalibrationInfo");
		executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadCalibrationPacket);
	}
	
	@Override
	public void sendGetDeviceCapabilities() {
		log.i("sendGetDeviceCapabilities");
		executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
	}

	@Override
	public void sendGetDeviceInfo() {
		log.i("sendGetDeviceInfo");
		executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
	}

	@Override
	public void sendGetTemperature() {
		log.i("sendGetTemperature");
		executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
	}
	
	/**
	 * No range check is done on the power. It becomes pending only after the write is handed off,
	 * and getErgModePower reports it only once a successful ERG response has been processed.
	 */
	@Override
	public void sendSetErgMode(int power) {
		log.i("sendSetErgMode", power);
		executeWriteCommand(CPMCPWR_SetErgModePacket.encodeRequest(power), Packet.Type.CPMCPWR_SetErgModePacket);
		synchronized (state) {
			state.ergPower.setPending(power);
		}
	}
	
	@Override
	public void sendSetResistanceMode(float resistance) {
		log.i("sendSetResistanceMode", resistance);
		// Validation runs before the write, so an out-of-range value such as 1.5 throws with
		// nothing sent and no pending value changed. The bounds 0 and 1 themselves are accepted.
		if (resistance < 0.f || resistance > 1.f) throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
		executeWriteCommand(CPMCPWR_SetResistanceModePacket.encodeRequest(resistance), Packet.Type.CPMCPWR_SetResistanceModePacket);
		synchronized (state) {
			state.resistance.setPending(resistance);
		}
	}
	
	@Override
	public void sendSetSimMode(float weight, float rollingResistance, float windResistance) {
		// Performs no validation, unlike the other mode setters. All three values are recorded as
		// pending together so that the sim-mode response can commit them as a set.
		log.i("sendSetSimMode", weight, rollingResistance, windResistance, windResistance);
		executeWriteCommand(CPMCPWR_SetSimModePacket.encodeRequest(weight, rollingResistance, windResistance), Packet.Type.CPMCPWR_SetSimModePacket);
		synchronized (state) {
			state.weight.setPending(weight);
			state.rollingResistance.setPending(rollingResistance);
			state.windResistance.setPending(windResistance);
		}
	}
	
	@Override
	public void sendSetSimModeGrade(float grade) {
		log.i("sendSetSimModeGrade", grade);
		// The range is inclusive: -1 and 1 pass, while -1.01 throws before anything is written.
		if (grade < -1.f || grade > 1.f) throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
		executeWriteCommand(CPMCPWR_SetGradePacket.encodeRequest(grade), Packet.Type.CPMCPWR_SetGradePacket);
		synchronized (state) {
			state.grade.setPending(grade);
		}		
	}
	
	@Override
	public void sendSetSimModeRollingResistance(float rollingResistance) {
		log.i("sendSetSimModeRollingResistance", rollingResistance);
		// Setting rolling resistance on its own overwrites the pending slot that sendSetSimMode
		// also uses, so the last request sent wins.
		executeWriteCommand(CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistance), Packet.Type.CPMCPWR_SetRollingResistancePacket);
		synchronized (state) {
			state.rollingResistance.setPending(rollingResistance);
		}
	}
	
	@Override
	public void sendSetSimModeWindResistance(float windResistance) {
		log.i("sendSetWindResistence", windResistance);
		executeWriteCommand(CPMCPWR_SetWindResistancePacket.encodeRequest(windResistance), Packet.Type.CPMCPWR_SetWindResistancePacket);
		synchronized (state) {
			state.windResistance.setPending(windResistance);
		}
	}
	
	@Override
	public void sendSetSimModeWindSpeed(float windSpeed) {
		log.i("sendSetSimModeWindSpeed", windSpeed);
		executeWriteCommand(CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeed), Packet.Type.CPMCPWR_SetWindSpeedPacket);
		synchronized (state) {
			state.windSpeed.setPending(windSpeed);
		}
	}
	
	@Override
	public void sendSetSlope(float slope) {
		log.i("sendSetSlope", slope);
		executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slope, 64748), Packet.Type.CPMCPWR_SetSlopePacket);
		synchronized (state) {
			state.slope.setPending(slope);
		}
	}
	
	@Override
	public void sendSetStandardMode(int level) {
		log.i("sendSetStandardMode", level);
		// The level is an inclusive integer range of 0 to 9, so 10 or -1 throws before any write.
		if (level < 0 || level > 9) throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
		executeWriteCommand(CPMCPWR_SetStandardModePacket.encodeRequest(level), Packet.Type.CPMCPWR_SetStandardModePacket);
		synchronized (state) {
			state.standardLevel.setPending(level);
		}
	}
	
	@Override
	public void sendSetTempSlope(float tempSlope) {
		log.i("sendSetTempSlope", tempSlope);
		executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(tempSlope, 64748), Packet.Type.CPMCPWR_SetTempSlopePacket);
		synchronized (state) {
			state.tempSlope.setPending(tempSlope);
		}
	}
	
	@Override
	public void sendSetWheelCircumference(float wheelCircumference) {
		log.i("sendSetWheelCircumference", wheelCircumference);
		executeWriteCommand(CPMCPWR_SetWheelCircumferencePacket.encodeRequest(wheelCircumference), Packet.Type.CPMCPWR_SetWheelCircumferencePacket);
		synchronized (state) {
			state.wheelCircumference.setPending(wheelCircumference);
		}
	}
	
	@Override
	public void sendStartSpindown() {
		log.i("sendStartSpindown");
		// No state changes here. isSpindownInProgress stays false until the init response reports
		// success.
		executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(), Packet.Type.CPMCPWR_InitSpindownPacket);
	}

	@Override
	public void sendTestOptical() {
		log.i("sendTestOptical");
		executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
	}
	
	/**
	 * Only logs; this response has no listener callback.
	 */
	private void notifyAssignDeviceInfoResponse(final boolean success) {
		log.i("notifyAssignDeviceInfoResponse", success);
	}

	/**
	 * Only logs; listeners are not told whether the radio request succeeded.
	 */
	private void notifyEnableAntRadioResponse(final boolean success) {
		log.i("notifyEnableAntRadioResponse", success);
	}
	
	/**
	 * Only logs. The strain ticks reach callers solely through getFactoryCalibrateStrainTicks.
	 */
	private void notifyFactoryCalibrateResponse(final boolean success, final int ticks) {
		log.i("notifyFactoryCalibrateResponse", success, ticks);
	}

	/**
	 * Skips posting when no listener is registered. Otherwise the runnable iterates the set as it
	 * stands when it runs, so listeners added or removed between the post and the run are included
	 * or skipped accordingly.
	 */
	private void notifyReadAccelerometerResponse(final boolean success, final AccelerometerInfo info) {
		log.i("notifyReadAcceleromoterResponse", success, info);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetAccelerometerInfoResponse(success, info);
				}
			}
		});
	}

	private void notifyReadCalibrationResponse(final boolean success, final CalibrationInfo info) {
		log.i("notifyReadCalibrationResponse", success, info);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetCalibrationInfoResponse(success, info);
				}
			}
		});
	}
	
	private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int deviceCapabilities) {
		log.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
				}
			}
		});
	}
	
	private void notifyReadDeviceInfoResponse(final boolean success, final DeviceInfo info) {
		log.i("notifyReadDeviceInfoResponse", success, info);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetDeviceInfoResponse(success, info);
				}
			}
		});
	}
	
	private void notifyReadModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifyReadModeResponse", success, mode);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}

	private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
		log.i("notifyReadTemperatureResponse", success, temperature);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetTemperatureResponse(success, temperature);
				}
			}
		});
	}
	
	/**
	 * Shared by all four set-mode responses; the mode argument is null on failure, so listeners
	 * must use success to tell which request failed.
	 */
	private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifySetBikeTrainerModeResponse", success, mode);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}

	private void notifySetGradeResponse(final boolean success) {
		log.i("notifySetGradeResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetSimModeGradeResponse(success);
				}
			}
		});
	}

	private void notifySetRollingResistanceResponse(final boolean success) {
		log.i("notifySetRollingResistanceResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetSimModeRollingResistanceResponse(success);
				}
			}
		});	
	}
	
	/**
	 * Only logs; slope responses are visible only through getSlope.
	 */
	private void notifySetSlopeResponse(final boolean success) {
		log.i("notifySetSlopeResponse", success);
	}
	
	/**
	 * Only logs; temp-slope responses are visible only through getTempSlope.
	 */
	private void notifySetTempSlopeResponse(final boolean success) {
		log.i("notifySetTempSlopeResponse", success);
	}
	
	private void notifySetWheelCircumferenceResponse(final boolean success) {
		log.i("notifySetWheelCircumferenceResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetWheelCircumferenceResponse(success);
				}
			}
		});	
	}
	
	private void notifySetWindResistanceResponse(final boolean success) {
		log.i("notifySetWindResistanceResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetSimModeWindResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindSpeedResponse(final boolean success) {
		log.i("notifySetWindSpeedResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetSimModeWindSpeedResponse(success);
				}
			}
		});
	}
	
	/**
	 * Looks up the DeviceInfo capability synchronously while processPacket still holds the state
	 * lock. Without that capability the result is neither submitted nor delivered to listeners,
	 * though it stays cached for getLastSpinDownResult.
	 */
	private void notifySpindownComplete(final SpinDownResult spinDownResult) {
		log.i("notifySpindownComplete", spinDownResult);
		final com.ralrevio.connector.capabilities.DeviceInfo deviceInfoCapability = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
				.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
		if (deviceInfoCapability == null) {
			log.e("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
			return;
		}
		// With no listeners registered, the analytics event and the form submission below are
		// skipped as well.
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				
				// Runs on the callback handler. It records an analytics event with the spindown
				// time passed through a long cast, then submits the result and finally notifies
				// listeners.
				GoogleAnalytics.spindownComplete(context, getObserver().getProductType(), (long) spinDownResult.getTime());
				
				String deviceIdStr = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
				// Missing serial or firmware strings are replaced with "?" so that the form
				// submission still has a value for each field.
				if (deviceIdStr == null) deviceIdStr = "?";
				String firmwareVersion = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
				if (firmwareVersion == null) firmwareVersion = "?";
				KICKRSpindownFormSubmitter.submitSpindownForm(
						getObserver().getProductType().name(),
							deviceIdStr, spinDownResult.getTime(), 
								spinDownResult.getTemp(), spinDownResult.getOffset(), firmwareVersion);
				
				for (Listener listener : listeners) {
					listener.onSpindownComplete(spinDownResult);
				}
			}
		});	
	}

	private void notifySpindownFailed() {
		log.i("notifySpindownFailed");
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSpindownFailed();
				}
			}
		});	
	}

	private void notifySpindownStarted() {
		log.i("notifySpindownStarted");
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSpindownStarted();
				}
			}
		});	
	}

	private void notifyTestOpticalResponse(final boolean success) {
		log.i("notifyTestOpticalResponse", success);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onTestOpticalResponse(success);
				}
			}
		});
	}
	
	@Override
	protected void clearListeners() {
		// Takes the same lock as addListener and removeListener. Runnables already posted still
		// iterate whatever the set holds when they run, which is nothing after this call.
		synchronized (state) {
			listeners.clear();
		}
	}

	@Override
	public void onDeviceConnected() {
		// Requests calibration after the base connect handling. Its successful reply is what
		// starts calibration submission, and the serial number packet arrives independently.
		super.onDeviceConnected();
		sendGetCalibrationInfo();
	}
	
	/**
	 * Two-slot holder: setPending records a request, and commit promotes it to the visible value
	 * and empties the pending slot. It is not synchronized itself; every use in this class happens
	 * under the state lock. A commit with nothing pending makes the value null: setPending(200)
	 * followed by commit gives 200, and a second commit without a new setPending leaves no value.
	 */
	private static class PendingValue<T> {
		
		private T pending;
		private T value;

		public boolean hasValue() {
			return value != null;
		}
		
		void commit() {
			value = pending;
			pending = null;
		}
		
		T getValue() {
			return value;
		}
		
		void setPending(T pending) {
			this.pending = pending;
		}
		
	}
	
	/**
	 * Does nothing until both a calibration packet and a serial number packet are cached. It
	 * copies the needed fields into finals inside its own synchronized block, so the asynchronous
	 * callbacks below work from a stable snapshot even if later packets replace the cached ones.
	 */
	private void submitCalibrationIfNeeded() {
		final String serialNumber;
		final long antId;
		final int dpot;
		final double strainGaugeSlope;
		final double temperatureSlope;
		
		synchronized (state) {
			if (state.calibrationPacket == null) return;
			if (state.serialNumberPacket == null) return;
			
			serialNumber = state.serialNumberPacket.getSerialNumber(); 
			antId = 0L;
			dpot = state.calibrationPacket.getDpot();
			strainGaugeSlope = state.calibrationPacket.getStrainGaugeSlope();
			temperatureSlope = state.calibrationPacket.getTemperatureSlope();
		}
		
		// A serial already stored is skipped without any network call. Only the key's presence
		// matters; the stored value is not read.
		if (preferences.contains(serialNumber)) {
			log.i("checkSubmitCalibrationData KICKR", serialNumber, "already submitted");
		} else {
			log.i("checkSubmitCalibrationData KICKR", serialNumber, "not yet submitted");
			KICKRCalibrationFormSubmitter.queryKickrCalibrationData(serialNumber, new GoogleDocsFormSubmitter.QueryListener() {
				@Override
				public void onQueryComplete(Boolean found) {
					log.i("checkSubmitCalibrationData onQueryComplete found=", found);
					
					// A null result means the query gave no answer. Nothing is stored, so the next
					// calibration or serial-number response will query again.
					if (found == null) {
						// no answer from the query; nothing to do
					} else if (found) {
						// Found remotely, so the serial is recorded and later triggers skip the
						// query. commit() writes the preference synchronously on whichever thread
						// delivers this callback.
						preferences.edit().putString(serialNumber, "SUBMITTED").commit();
					} else {		
						// Not found, so the snapshot values are submitted. The serial is recorded
						// only if the submission reports success; a failed submit is therefore
						// tried again on a later trigger.
						KICKRCalibrationFormSubmitter.submitKickrCalibrationData(serialNumber, antId, strainGaugeSlope, temperatureSlope, dpot, 
								new GoogleDocsFormSubmitter.SubmitListener() {
							@Override
							public void onSubmitComplete(boolean success) {
								log.i("checkSubmitCalibrationData onSubmitComplete success=", success);
								if (success) preferences.edit().putString(serialNumber, "SUBMITTED").commit();
							}
						});
					}
				}
			});
		}
	}

}
