/*
 * Static front for one shared CmdQueue that serializes BTLE commands: start creates and starts it,
 * stop stops and discards it, and every other method forwards to it. Between stop and the next
 * start the field is null. In that state each forwarding call logs an error and returns a neutral
 * result (nothing, 0, false or null) instead of queuing.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

/**
 * Used to serialize BTLE commands (reads/writes/etc).
 */
public class BTLECmdQueue {
	
	private static final Logger L = new Logger("BTLECmdQueue");
	
	/**
	 * Null until start and again after stop; the null check at the head of each method depends on
	 * this.
	 */
	private static CmdQueue INSTANCE = null;
	
	/**
	 * isHighPriority picks which of the queue's two levels receives cmd; addP1 passes true and
	 * addP2 passes false.
	 */
	public static synchronized void add(boolean isHighPriority, @NonNull CmdQueue.Cmd cmd) {
		if (INSTANCE == null) {
			L.e("add queue not started");
			return;
		}
		
		INSTANCE.add(isHighPriority, cmd);
	}
	
	public static synchronized void addP1(@NonNull CmdQueue.Cmd cmd) {
		add(true, cmd);
	}
	
	public static synchronized void addP2(@NonNull CmdQueue.Cmd cmd) {
		add(false, cmd);
	}

	public static int clearClient(@NonNull Object clientId) {
		if (INSTANCE == null) {
			L.e("clearClient queue not started");
			return 0;
		}
		return INSTANCE.clearClient(clientId);
	}
	
	public static int clearTag(@NonNull Object clientId, @NonNull Object tag) {
		if (INSTANCE == null) {
			L.e("clearTag queue not started");
			return 0;
		}
		return INSTANCE.clearTag(clientId, tag);
	}
	
	public static boolean containsTag(@NonNull Object clientId, @NonNull Object tag) {
		if (INSTANCE == null) {
			L.e("containsTag queue not started");
			return false;
		}
		return INSTANCE.containsTag(clientId, tag);
	}
	
	public static synchronized void clearP1() {
		if (INSTANCE == null) {
			L.e("clearP1 queue not started");
			return;
		}
		
		INSTANCE.clearP1();
	}
	
	public static synchronized void clearP2() {
		if (INSTANCE == null) {
			L.e("clearP2 queue not started");
			return;
		}
		
		INSTANCE.clearP2();
	}
	
	public static @Nullable CmdQueue.Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object tag, boolean isSuccess, @Nullable Object value) {
		if (INSTANCE == null) {
			L.e("onCmdRsp not started", clientId);
			return null;
		}
		
		return INSTANCE.onCmdRsp(clientId, tag, isSuccess, value);
	}
	
	/**
	 * For responses that carry no value; forwards null as the value.
	 */
	public static @Nullable CmdQueue.Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object tag, boolean isSuccess) {
		return onCmdRsp(clientId, tag, isSuccess, null);
	}
	
	public static synchronized void start() {
		if (INSTANCE == null) {
			L.i("start");
			INSTANCE = new CmdQueue("BTLECmdQueue");
			INSTANCE.start();
		} else {
			// A second start keeps the running queue instead of replacing it, so that queue and
			// whatever it holds stay as they are.
			L.e("start already started");
		}
	}
	
	public static synchronized void stop() {
		if (INSTANCE != null) {
			L.i("stop");
			INSTANCE.stop();
			// Clearing the field makes a later start build a fresh CmdQueue.
			INSTANCE = null;
		} else {
			L.e("stop already stopped");
		}
	}
	
}
