/*
 * Exposes one shared CmdQueue through static methods. start() creates and starts it, and stop()
 * stops and discards it. While no queue is running, every other method logs an error and returns
 * nothing, 0, false or null instead of forwarding. addP1 and addP2 call add with true and false.
 * The add, clear and start/stop methods are synchronized on the class, while clearClient,
 * clearTag, containsTag and onCmdRsp are not.
 */
package com.ralrevio.connector.conn.devices.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

public class BTLECmdQueue {

    private static final Logger logger = new Logger("BTLECmdQueue");

    /**
     * The only queue instance; null before start() and again after stop().
     */
    private static CmdQueue INSTANCE;

    /**
     * With no queue started the command is dropped after the log line, so commands added before
     * start() or after stop() are lost.
     */
    public synchronized static void add(boolean p1, @NonNull CmdQueue.Cmd cmd) {
        if (INSTANCE == null) {
            logger.e("add queue not started");
            return;
        }
        INSTANCE.add(p1, cmd);
    }

    public synchronized static void addP1(@NonNull CmdQueue.Cmd cmd) {
        add(true, cmd);
    }

    public synchronized static void addP2(@NonNull CmdQueue.Cmd cmd) {
        add(false, cmd);
    }

    public static int clearClient(@NonNull Object clientId) {
        if (INSTANCE == null) {
            logger.e("clearClient queue not started");
            return 0;
        }
        return INSTANCE.clearClient(clientId);
    }

    public static int clearTag(@NonNull Object clientId, @NonNull Object tag) {
        if (INSTANCE == null) {
            logger.e("clearTag queue not started");
            return 0;
        }
        return INSTANCE.clearTag(clientId, tag);
    }

    public static boolean containsTag(@NonNull Object clientId, @NonNull Object tag) {
        if (INSTANCE == null) {
            logger.e("containsTag queue not started");
            return false;
        }
        return INSTANCE.containsTag(clientId, tag);
    }

    public synchronized static void clearP1() {
        if (INSTANCE == null) {
            logger.e("clearP1 queue not started");
            return;
        }
        INSTANCE.clearP1();
    }

    public synchronized static void clearP2() {
        if (INSTANCE == null) {
            logger.e("clearP2 queue not started");
            return;
        }
        INSTANCE.clearP2();
    }

    /**
     * Hands the response to the running queue and returns the CmdQueue.Cmd it gives back, or null
     * when no queue is running.
     */
    @Nullable
    public static CmdQueue.Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId,
            boolean success, @Nullable Object reason) {
        if (INSTANCE == null) {
            logger.e("onCmdRsp not started", clientId);
            return null;
        }
        return INSTANCE.onCmdRsp(clientId, cmdId, success, reason);
    }

    @Nullable
    public static CmdQueue.Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId,
            boolean success) {
        return onCmdRsp(clientId, cmdId, success, null);
    }

    /**
     * A second start() only logs; the existing queue keeps running and is not replaced.
     */
    public synchronized static void start() {
        if (INSTANCE == null) {
            logger.i("start");
            INSTANCE = new CmdQueue("BTLECmdQueue");
            INSTANCE.start();
        } else {
            logger.e("start already started");
        }
    }

    /**
     * Clearing the reference after stopping lets a later start() build a fresh queue.
     */
    public synchronized static void stop() {
        if (INSTANCE != null) {
            logger.i("stop");
            INSTANCE.stop();
            INSTANCE = null;
        } else {
            logger.e("stop already stopped");
        }
    }

}
