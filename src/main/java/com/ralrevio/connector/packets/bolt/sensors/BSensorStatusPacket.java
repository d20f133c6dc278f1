/*
 * Builds and parses the sensor status exchange: a one-byte request holding the status opcode, and
 * a response whose body is serialized as a blob and split across raw packets. encodeRsp writes the
 * status fields in a fixed order and passes the bytes to BlobUtils, which chunks them under the
 * status and status-last opcodes. On the receiving side, decodeRspPart wraps each raw chunk as an
 * RspPart. decodeRsp reads a whole blob back field by field into a BSensorStatusImplem. The two
 * methods must keep the same field order and widths, or every field after the first mismatch is
 * misread.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.ArrayList;
import java.util.List;

public class BSensorStatusPacket extends BSensorPacket {

    /////////////////////////////////////////////////////////////////////////////////
    // Partial Rsp

    public static class RspPart extends BSensorStatusPacket implements IBlobPacket {

        /**
         * The decoded chunk that RspPart hands every IBlobPacket call to, so the subclass only
         * adds the status packet type to a generic blob chunk.
         */
        @NonNull
        final IBlobPacket blobPacket;

        public RspPart(@NonNull IBlobPacket blobPacket) {
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        @NonNull
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BSensorStatusPacket.RspPart []";
        }
    }


    /////////////////////////////////////////////////////////////////////////////////
    // BSensorStatusPacket

    @NonNull
    private static final Logger L = new Logger("BSensorStatusPacket");

    /**
     * Protected, so instances come only from subclasses such as RspPart; the type passed up tags
     * every one of them as a status packet.
     */
    protected BSensorStatusPacket() {
        super(Packet.Type.BSensorStatusPacket);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Decoders

    @Nullable
    public static BSensorStatusImplem decodeRsp(@NonNull IBlob blob) {
        final byte[] blobData = blob.getData();
        final Decoder d = new Decoder(blobData);

        try {
            // Only index 0 (available) and index 1 (paired) are used below; encodeRsp writes false
            // into the other six bits.
            final boolean[] flags = d.flags();

            final int sensorId = d.uint16();

            // The byte is still read so that the cursor stays aligned with the fields encodeRsp
            // writes after it.
            d.uint8(); // deprecated network type code, ignored

            final int productTypeCode = d.uint8();

            d.stringWithLen(); // deprecated connection params id, ignored

            d.stringWithLen(); // deprecated display name, ignored

            final int stateCode = d.uint8();

            // RSSI travels as a positive magnitude, so a stored 65 becomes -65 here, the reverse
            // of the negation in encodeRsp.
            final int rssi = d.uint8() * -1;

            final String hardwareVersion;
            final String firmwareVersion;
            // The trailing sections are read only while bytes remain, so a payload that ends after
            // RSSI still decodes, with empty version strings.
            if (d.remaining() > 0) {
                hardwareVersion = d.stringWithLen();
                firmwareVersion = d.stringWithLen();
            } else {
                hardwareVersion = "";
                firmwareVersion = "";
            }

            final List<BoltSensor.BANTSensorId> antSensorIds = new ArrayList<>();
            final List<BoltSensor.BBTLESensorId> btleSensorIds = new ArrayList<>();
            {
                // One check guards both lists: if any byte remains, both the ANT count and the
                // BTLE count are read, so a payload with the ANT list must also carry the BTLE
                // count.
                if (d.remaining() > 0) {
                    final int antSensorIdsLen = d.uint8();
                    // Each ANT entry takes 5 bytes (network code, device type, device number). An
                    // entry with an unknown code is logged and dropped after its bytes are
                    // consumed, so the list can end up shorter than the count without shifting
                    // later fields.
                    for (int i = 0; i < antSensorIdsLen; i++) {
                        final int antNetworkTypeCode = d.uint8();
                        final int deviceTypeCode = d.uint16();
                        final int deviceNum = d.uint16();

                        ANTNetworkType antNetworkType = ANTNetworkType.fromCode(antNetworkTypeCode);
                        if (antNetworkType == null) {
                            L.e("decodeRsp invalid antNetworkTypeCode", antNetworkTypeCode);
                        } else {
                            final ANTSensorType antSensorType = ANTSensorType.fromDeviceTypeCode(antNetworkType, deviceTypeCode);
                            if (antSensorType == null) {
                                L.e("decodeRsp invalid antSensorType", antNetworkType, deviceTypeCode);
                            } else {
                                BANTSensorIdImplem antSensorId = new BANTSensorIdImplem(antSensorType, deviceNum);
                                antSensorIds.add(antSensorId);
                            }
                        }
                    }

                    final int btleSensorIdsLen = d.uint8();
                    for (int i = 0; i < btleSensorIdsLen; i++) {
                        // Each BTLE entry is a 6-byte address followed by a length-prefixed name;
                        // the address bytes are converted to a string before storing.
                        final byte[] machAddressBytes = d.bytes(6);
                        final String advertisingName = d.stringWithLen();
                        final String machAddressStr = Decode.machAddress(machAddressBytes);
                        btleSensorIds.add(new BBTLESensorIdImplem(machAddressStr, advertisingName));
                    }
                }
            }

            final String serialNumber;
            if (d.remaining() > 0) {
                serialNumber = d.stringWithLen();
            } else {
                serialNumber = "";
            }

            final boolean available = flags[0];
            final boolean paired = flags[1];

            // Product and state are checked only after every field has been read. Unlike a bad ANT
            // entry, an unknown code here discards the whole status and returns null.
            final ProductType productType = ProductType.fromCode(productTypeCode);
            if (productType == null) {
                L.e("decodeRsp invalid productTypeCode", productTypeCode);
                return null;
            }

            final HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.fromCode(stateCode);
            if (state == null) {
                L.e("decodeRsp invalid stateCode", stateCode);
                return null;
            }

            final BSensorStatusImplem rtv = new BSensorStatusImplem(sensorId, productType, state, paired, available, rssi,
                    hardwareVersion, firmwareVersion, serialNumber, antSensorIds, btleSensorIds);

            return rtv;
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static RspPart decodeRspPart(@NonNull Decoder d, boolean isLast) {
        // Returns null when BlobUtils cannot parse the chunk; otherwise the parsed chunk is
        // wrapped so it carries the status packet type.
        final IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(d, true, isLast);
        if (blobPacket == null) {
            L.e("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }
        return new RspPart(blobPacket);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Encoders

    @NonNull
    public static byte[] encodeReq() {
        Encoder e = new Encoder();
        // The request is the opcode byte alone, with no payload.
        e.uint8(OpCode.SENSOR_STATUS.getCode());
        return e.toByteArray();
    }

    @NonNull
    public static Array<byte[]> encodeRsp(int blobId, @NonNull BoltSensor.BSensorStatus status, int maxPacketSize) {
        Encoder e = new Encoder();

        // Deprecated fields, written with fixed placeholder values
        final int networkTypeCode = HardwareConnectorTypes.NetworkType.BTLE.getCode();
        final String uuid = "";
        final String displayName = "";

        // Bit order must match decodeRsp: the first flag is read as available, the second as
        // paired.
        e.flags(
                status.isAvailable(),
                status.isPaired(),
                false,
                false,
                false,
                false,
                false,
                false);
        // From here the fields are written in exactly the order decodeRsp reads them, including
        // the ignored network type, uuid and display name slots.
        e.uint16_latch(status.getSensorId());
        e.uint8(networkTypeCode);
        e.uint8(status.getProductType().getCode());
        e.stringWithLen(uuid);
        e.stringWithLen(displayName);
        e.uint8(status.getConnectionState().getCode());
        // A negative reading such as -65 is written as 65, and decodeRsp negates it back.
        e.uint8_latch(status.getRssi() * -1);
        // Versions are always written here, so payloads from this encoder always take decodeRsp's
        // version branch and its list branch.
        e.stringWithLen(status.getHardwareVersion());
        e.stringWithLen(status.getFirmwareVersion());

        final List<BoltSensor.BANTSensorId> bantSensorIds = status.getBANTSensorIds();
        // The count is one byte and comes before the entries, matching the uint8 count that
        // decodeRsp reads.
        e.uint8_latch(bantSensorIds.size());
        for (BoltSensor.BANTSensorId antSensorId : bantSensorIds) {
            L.v("encodeRsp encoding", antSensorId);
            final ANTSensorType antSensorType = antSensorId.getANTSensorType();
            e.uint8_latch(antSensorType.getAntNetworkType().getCode());
            e.uint16_latch(antSensorType.getDeviceTypeCode());
            e.uint16_latch(antSensorId.getDeviceNumber());
        }

        final List<BoltSensor.BBTLESensorId> bBtleSensorId = status.getBBTLESensorIds();
        e.uint8_latch(bBtleSensorId.size());
        for (BoltSensor.BBTLESensorId btleSensorId : bBtleSensorId) {
            L.v("encodeRsp encoding", btleSensorId);
            byte[] btleMachAddress = Encode.machAddress(btleSensorId.getMachAddress());
            // When the address cannot be converted, six zero bytes are written instead, so the
            // entry still takes 6 bytes and the name and later fields stay aligned.
            if (btleMachAddress == null) btleMachAddress = new byte[6];
            e.bytes(btleMachAddress);
            String advertisingName = btleSensorId.getAdvertisingName();
            e.stringWithLen(advertisingName);
        }


        // Serial number comes last; decodeRsp reads it only if bytes remain after the lists.
        e.stringWithLen(status.getSerialNumber());

        final byte opCode = OpCode.SENSOR_STATUS.getCode();
        final byte opCodeLast = OpCode.SENSOR_STATUS_LAST.getCode();
        byte[] blobData = e.toByteArray();
        // BlobUtils splits the serialized body into raw packets tagged with blobId, using the
        // status opcode and the separate last opcode; the 0 and maxPacketSize are passed through
        // unchanged.
        Array<byte[]> rawPackets = BlobUtils.encodeBlobToPackets(blobData, blobId, 0, opCode, opCodeLast,
                maxPacketSize);
        return rawPackets;
    }

}
