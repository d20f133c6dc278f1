/*
 * Checks that each kind of connection params comes back unchanged from serialize() and
 * deserialize(), and that ConnectionParamsSet merges params by ANT id and round-trips as well. A
 * shared helper saves and reloads the params and checks the common fields. It returns the loaded
 * copy typed like its input, so each test can then check the fields only that subclass has. The
 * last test feeds text that deserialize must reject, expecting null for a single params and for a
 * set holding one bad item. Robolectric supplies the Bluetooth adapter and the application
 * context.
 */
package com.ralrevio.connector.conn.connections.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sensor saved with ConnectionParams.serialize() comes back equal from deserialize(),
 * for every network type, alone and in a ConnectionParamsSet.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionParamsSerializeTest {

    /**
     * Fails unless the reloaded object has the same runtime class, is equal to the original and
     * matches on every shared getter. The assertSame on the class is what makes the unchecked cast
     * to T on return sound.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ConnectionParams> T roundTrip(T cp) {
        String saved = cp.serialize();
        assertNotNull(saved);
        ConnectionParams back = ConnectionParams.deserialize(saved);
        // The saved text is passed as the failure message, so a case that does not parse reports
        // the exact string it could not read.
        assertNotNull(saved, back);
        assertSame(cp.getClass(), back.getClass());
        assertEquals(cp, back);
        assertEquals(cp.getId(), back.getId());
        assertEquals(cp.getName(), back.getName());
        assertEquals(cp.getNetworkType(), back.getNetworkType());
        assertEquals(cp.getSensorType(), back.getSensorType());
        assertEquals(cp.getProductType(), back.getProductType());
        return (T) back;
    }

    /**
     * Robolectric's default adapter builds a device for any well-formed address, with no real
     * radio behind it.
     */
    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Test
    public void everyNetworkTypeRoundTrips() {
        // The assertions below expect the product type and the ANT id to come from the device
        // name: the hex suffix 1A2B is 0x1A2B, which is 6699.
        BTLEConnectionParams btle = roundTrip(new BTLEConnectionParams("TICKR 1A2B", device("C4:7C:8D:6A:3E:11"), SensorType.HEARTRATE));
        assertEquals("C4:7C:8D:6A:3E:11", btle.getBluetoothDevice().getAddress());
        assertEquals(ProductType.WAHOO_TICKR, btle.getProductType());
        assertEquals(0x1A2B, btle.getAntId());

        // The name fixes the sensor type (an RPM is a cadence sensor), and the fixed type is saved.
        BTLEConnectionParams rpm = roundTrip(new BTLEConnectionParams("RPM 00C1", device("C4:7C:8D:6A:3E:12"), SensorType.BIKE_SPEED_CADENCE));
        assertEquals(SensorType.BIKE_CADENCE, rpm.getSensorType());

        ANTSensorConnectionParams ant = roundTrip(new ANTSensorConnectionParams(4321, 5, "HR 4321", ANTSensorType.ANTPLUS_HEART_RATE, SensorType.HEARTRATE));
        assertEquals(4321, ant.getDeviceNumber());
        assertEquals(5, ant.getTransmissionType());
        assertEquals(ANTSensorType.ANTPLUS_HEART_RATE, ant.getAntSensorType());

        // The cast gives roundTrip the SIMConnectionParams type, so the returned copy can be used
        // as one without another cast.
        roundTrip((SIMConnectionParams) SIMConnectionParams.HRM);
        assertEquals(ProductType.WAHOO_RPM, roundTrip((SIMConnectionParams) SIMConnectionParams.RPM).getProductType());

        // None of the arguments is 8.0 or 0.28, so the two motion-detector checks below test
        // values held by the created params. They are compared with a delta of 0, so they must
        // survive the text form exactly.
        GPSConnectionParams gps = GPSConnectionParams.create(RuntimeEnvironment.getApplication(), 1000, 5f, 20f, 4, true);
        assertNotNull(gps);
        GPSConnectionParams gpsBack = roundTrip(gps);
        assertEquals(1000, gpsBack.getMinTimeMs());
        assertEquals(8.0, gpsBack.getMotionDetector_HorAccM_Good(), 0);
        assertEquals(0.28, gpsBack.getMotionDetector_MotionSpeedMps_Good(), 0);

        assertEquals(250, roundTrip(new BaromConnectionParams(250)).getSamplePeriod());
        assertEquals(100, roundTrip(new AccelConnectionParams(100)).getSamplePeriod());
        // TempConnectionParams carries two numbers, and the check reads each one back to catch
        // them being swapped.
        TempConnectionParams temp = roundTrip(new TempConnectionParams(2, 500));
        assertEquals(2, temp.getTempSensorType());
        assertEquals(500, temp.getSamplePeriod());
    }

    @Test
    public void setMergesByAntIdAndRoundTrips() {
        BTLEConnectionParams btle = new BTLEConnectionParams("TICKR 1A2B", device("C4:7C:8D:6A:3E:11"), SensorType.HEARTRATE);
        ANTSensorConnectionParams sameAnt = new ANTSensorConnectionParams(0x1A2B, 1, "HR", ANTSensorType.ANTPLUS_HEART_RATE, SensorType.HEARTRATE);
        ANTSensorConnectionParams otherAnt = new ANTSensorConnectionParams(77, 1, "HR", ANTSensorType.ANTPLUS_HEART_RATE, SensorType.HEARTRATE);

        // The set starts from the TICKR, whose name gives ANT id 0x1A2B, so this is the id that
        // later merges are matched against.
        ConnectionParamsSet set = new ConnectionParamsSet(btle);
        // sameAnt has the TICKR's ANT id, so it merges. Merging it again is ALREADY_MERGED, not a
        // duplicate. Id 77 and the simulated HRM do not match, so both give NOT_MERGED and leave
        // the set unchanged.
        assertEquals(ConnectionParamsSet.ConnectionParamsMergeResult.MERGED, set.merge(sameAnt));
        assertEquals(ConnectionParamsSet.ConnectionParamsMergeResult.ALREADY_MERGED, set.merge(sameAnt));
        assertEquals(ConnectionParamsSet.ConnectionParamsMergeResult.NOT_MERGED, set.merge(otherAnt));
        assertEquals(ConnectionParamsSet.ConnectionParamsMergeResult.NOT_MERGED, set.merge(SIMConnectionParams.HRM));

        ConnectionParamsSet back = ConnectionParamsSet.deserialize(set.serialize());
        assertNotNull(back);
        assertEquals(set, back);
        assertEquals(set.getConnectionParams(), back.getConnectionParams());
        // The address was saved in upper case and is queried in lower case, so the lookup must
        // ignore case.
        assertTrue(back.containsBtleMachAddress("c4:7c:8d:6a:3e:11"));
        assertEquals(ProductType.WAHOO_TICKR, back.getProductType());
        // A TICKR with an ANT+ twin is used over ANT+.
        assertEquals(sameAnt, back.getPreferredConnectionParams(true).iterator().next());
    }

    @Test
    public void unreadableStateGivesNull() {
        // Four inputs must give null: text that is not JSON, BTLE params with only a network type,
        // an unknown network type, and valid ANT params whose "SENSOR" value is changed to
        // "PAIRED".
        assertNull(ConnectionParams.deserialize("not json"));
        assertNull(ConnectionParams.deserialize("{\"networkType\":\"BTLE\"}"));
        assertNull(ConnectionParams.deserialize("{\"networkType\":\"CAN_BUS\",\"sensorType\":\"HEARTRATE\",\"deviceName\":\"x\"}"));
        String ant = new ANTSensorConnectionParams(1, 0, "HR", ANTSensorType.ANTPLUS_HEART_RATE, SensorType.HEARTRATE).serialize();
        assertNull(ConnectionParams.deserialize(ant.replace("\"SENSOR\"", "\"PAIRED\"")));
        // One unreadable item rejects the whole set.
        assertNull(ConnectionParamsSet.deserialize("{\"id\":\"x\",\"connectionParams\":[" + ant + ",{}]}"));
        // The same set text without the empty item loads, which shows that the {} item alone
        // caused the null above. The item that loads keeps its ANT network type.
        assertEquals(NetworkType.ANT, ConnectionParamsSet.deserialize("{\"id\":\"x\",\"connectionParams\":[" + ant + "]}")
                .getConnectionParams().iterator().next().getNetworkType());
    }
}
