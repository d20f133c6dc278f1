/*
 * Handles the user-data control point on fitness equipment: it writes the user's weight, age,
 * gender and name, and passes the device's replies to listeners. sendSetUserData encodes the
 * values into one or more request byte arrays and writes each one. processPacket later receives
 * the response and in-effect packets and hands them to the listeners through mCallbackHandler. The
 * listener set is shared by the add, remove and clear calls and by the posted callbacks.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataInput;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEUserDataInputHelper extends ControlPointHelper implements
		FEUserDataInput {

    private static final Logger log = new Logger("FEUserDataInputHelper");
    
    /**
     * A copy-on-write set, so callbacks running on the handler thread iterate over a snapshot
     * while listeners are added or removed on other threads. Adding the same listener twice keeps
     * only one entry.
     */
    private final CopyOnWriteArraySet<FEUserDataInput.Listener> listeners = new CopyOnWriteArraySet<FEUserDataInput.Listener>();

    public FEUserDataInputHelper(Observer observer) {
       this(observer, null);
    }

    public FEUserDataInputHelper(Observer observer, BTLECharacteristic.Type wrappedFeType) {
        super(observer, wrappedFeType);
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // Registered after the superclass connect handling, so the capability is only announced
        // once the device is connected.
        registerCapability(Capability.CapabilityType.FEUserDataInput);
    }

    @Override
    public void processPacket(Packet packet) {
        Packet.Type type = packet.getType();
        
        switch (type) {
        // The response packet carries a response code, and listeners receive it as a boolean.
        case GCUDCPR_UserDataInputPacket:
            GCUDCPR_UserDataInputPacket uidp = (GCUDCPR_UserDataInputPacket) packet;
            
            notifySetUserDataResult(uidp.getRspCode());
            break;
        // This packet carries no data that is read here; only its arrival is passed on to the
        // listeners.
        case GCUDCPE_UserInfoInEffectPacket:
            notifyUserDataInEffect();
            break;
        // Other packet types reaching this helper are ignored.
        default:
            break;        
        }
    }

    public void addListener(FEUserDataInput.Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(FEUserDataInput.Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Set user's vital info on the FE.
     * 
     * @param weight
     *            Weight, may be null
     * @param age
     *            Age, may be null
     * @param gender
     *            FEGender, may be null
     * @param name
     *            User's name, may be null
     * @return true if every write command succeeded
     */
	public boolean sendSetUserData(Weight weight, Integer age, FEGender gender, String name) {
        // Null arguments are logged as -1, except the name, which is logged as given.
        log.i("sendSetUserData", weight != null ? weight.asKg() : -1, age != null ? age : -1, gender != null ? gender.getCode() : -1, name);
        
        // The gender is mapped by its numeric code onto the GymConn gender enum used by the
        // encoder, and null stays null. The encoder may split the request into several byte
        // arrays.
        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(weight, age, gender != null ? com.ralrevio.connector.util.gymconn.GymConnUserData.FEGender.fromCode(gender.getCode()) : null, name);
        
        boolean success = true;
        
        // The loop does not stop at a failed write, so every array is still attempted. For three
        // arrays where only the second fails, all three are sent and the method returns false. If
        // the array list is empty, it returns true.
        for (byte[] packet : packets) {
            if (!executeWriteCommand(packet, Packet.Type.GCUDCPR_UserDataInputPacket).success()) {
                success = false;
            }
        }
        
        return success;
    }


    /**
     * Turns the device's response code into a boolean and delivers it to each listener on
     * mCallbackHandler rather than on the thread that is processing packets.
     */
    private void notifySetUserDataResult(final GCUDCPR_Packet.GCUDCP_RspCode rspCode) {
        log.i("notifyUserDataSuccess");

        // Nothing is posted when no listener is registered. A listener added after this check but
        // before the Runnable runs still receives the result.
        if (listeners.isEmpty()) 
            return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataInput.Listener listener : listeners) {
                    listener.onSetUserData(rspCode.success());
                }
            }
        });
    }

    /**
     * Tells each listener on mCallbackHandler that the device reported the user data as in effect.
     * It skips the post when the set is empty.
     */
    private void notifyUserDataInEffect() {
        log.i("notifyUserDataInEffect");

        if (listeners.isEmpty()) 
            return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataInput.Listener listener : listeners) {
                    listener.onUserDataInEffect();
                }
            }
        });
    }

}
