/*
 * Keeps one binding to the ANT radio service alive and hands out adapter and channel providers
 * from it. A state machine (Ready, WaitServices, Binding, Bound, Recovering) held in ML receives
 * every event through handleEvent under the ML lock: bind and unbind requests, service connect and
 * disconnect callbacks, poller ticks and ANT package installs. Binding and Recovering keep the
 * poller running, so a stalled bind times out and a failed one is retried after a pause. Entering
 * Bound starts a background probe that waits for adapters and reports the free channel count, or
 * raises unbound when there are none. acquireChannel uses the bound service to create and
 * configure channels, and the first channel's version string fixes the static RSSI bias that
 * fixRssi later applies.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.PackageInstallIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class manages {@link AntService} binding. <br>
 * 
 * When <code>bind</code> is invoked the class will attempt to bind to {@link AntService}, retrying while recovering, until it gets a {@link Event#bound} event from
 * {@link android.content.ServiceConnection#onServiceConnected}<br>
 */
class ANTServiceBinder {

    @NonNull
    private static final Logger L = new Logger("ANTServiceBinder");

    // ============================================================================================

    private enum Event {
        /**
         * bind_req and unbind_req come from bind() and unbind(), and bound and unbound come from
         * the service connection or from failed remote calls. bound carries the new AntService as
         * args[0], poll carries the poller's count as args[0], and ant_install comes from the
         * package listener.
         */
        bind_req,
        unbind_req,
        bound,
        unbound,
        poll,
        ant_install;
    }

    @NonNull
    private final Context mContext;

    /**
     * Lock object whose only field is the current state. Every read and write of the state
     * synchronizes on it, and setState and checkBind run nested inside handleEvent's lock, which
     * Java's reentrant monitors allow.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Stays null until checkSetRssiBias runs for the first acquired channel, then is fixed at 0 or
     * -55. It is shared by all instances and guarded by the class lock that the two static
     * synchronized methods hold.
     */
    private static Integer sRssiBias;

    // ============================================================================================

    ANTServiceBinder(@NonNull Context context) {
        mContext = context;
    }

    // ============================================================================================

    /**
     * @return {@link Collection} of {@link AdapterInfo}s which may be empty, never null.
     */
    @NonNull
    public Collection<AdapterInfo> getAdaptersInfo() {
        // Callers get an empty list, never null, both before a service is bound and after any
        // failure.
        AntAdapterProvider adapterProvider = getAntAdapterProvider();

        if (adapterProvider == null) {
            L.w("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        }

        try {
            long startTs = TimePeriod.upTimeMs();
            Collection<AdapterInfo> adapters = adapterProvider.getAdaptersInfo(mContext);
            if (adapters == null) {
                adapters = new ArrayList<>();
            }

            L.v("getAdaptersInfo", adapters.size(), "took", (TimePeriod.upTimeMs() - startTs), "ms");
            return adapters;

        } catch (ChannelNotAvailableException e) {
            // A channel-availability failure is not treated as a lost service, so the binding is
            // left as it is.
            L.e("getAdaptersInfo ChannelNotAvailableException", e);
            e.printStackTrace();
            return new ArrayList<>();
        } catch (Exception e) {
            // Any other failure is taken as a dead service: unbound is raised, which moves Bound
            // to Recovering.
            L.e("getAdaptersInfo Exception", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
            return new ArrayList<>();
        }
    }

    /**
     * @return {@link AntAdapterProvider} or null if unavailable.
     */
    @Nullable
    public AntAdapterProvider getAntAdapterProvider() {
        // A RemoteException means the service connection has died, so unbound is raised.
        // UnsupportedFeatureException only reports a missing feature and keeps the binding.
        AntService service = getAntService();

        if (service == null) {
            L.w("getAntAdapterProvider no service (yet)");
            return null;
        }

        try {
            return service.getAdapterProvider();
        } catch (RemoteException e) {
            L.e("getAntAdapterProvider RemoteException", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
            return null;
        } catch (UnsupportedFeatureException e) {
            L.e("getAntAdapterProvider UnsupportedFeatureException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return {@link AntChannelProvider} or null if unavailable.
     */
    @Nullable
    public AntChannelProvider getAntChannelProvider() {
        // Same contract as getAntAdapterProvider: null while no service is bound, and unbound is
        // raised when the remote call fails.
        AntService service = getAntService();

        if (service == null) {
            L.e("getAntChannelProvider no service");
            return null;
        }

        try {
            return service.getChannelProvider();
        } catch (RemoteException e) {
            L.e("getAntChannelProvider RemoteException", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
            return null;
        }
    }

    // ============================================================================

    public void handleEventUnbound() {
        // Lets outside callers report a dead service. The effect depends on the state: Binding and
        // Bound move to Recovering, Recovering ignores it, and Ready and WaitServices log it as
        // unexpected.
        L.w("handleEventUnbound");
        handleEvent(Event.unbound);
    }

    // ============================================================================

    @Override
    public String toString() {
        return "ANTServiceBinder []";
    }

    // ============================================================================================ //

    /**
     * RemoteException -> treated as service disconnected
     * <p>
     * UnsupportedFeatureException -> also thrown when assigning the channel fails
     */
    @Nullable
    ANTChannel acquireChannel(@NonNull Context context, @NonNull ANTChannelCfg channelCfg,
            @NonNull IAntAdapterEventHandler adapterEventReceiver,
            @NonNull IAntChannelEventHandler channelEventReceiver) {

        // Returns null whenever the provider or any configuration step fails. Once a channel
        // exists, failures release it so a half-configured AntChannel is not kept. Steps run in
        // this order: acquire on the chosen network, attach both handlers, assign, then set
        // frequency, period, proximity, the optional search timeout and the adapter-wide output
        // flags.
        long startTs = TimePeriod.upTimeMs();

        AntChannelProvider channelProvider = getAntChannelProvider();
        if (channelProvider == null) {
            L.i("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        L.v("acquireChannel", channelCfg);

        AntChannel antChannel = null;
        try {
            ANTNetworkType networkType = channelCfg.getANTNetworkType();

            Capabilities capabilities = null;
            ExtendedAssignment extendedAssignment = new ExtendedAssignment();
            // Background scanning must be asked for twice: as a capability when the channel is
            // acquired and as an extended assignment flag when it is assigned.
            if (channelCfg.isBackground()) {
                capabilities = new Capabilities();
                capabilities.supportBackgroundScanning(true);
                extendedAssignment.enableBackgroundScanning();
            }

            // ANT_PLUS uses the predefined network, while SHIMANO acquires on a private network
            // keyed by getShimanoKey.
            switch (networkType) {
                case ANT_PLUS:
                    antChannel = channelProvider
                            .acquireChannel(context, PredefinedNetwork.ANT_PLUS, null, capabilities);
                    break;
                case SHIMANO:
                    NetworkKey password = getShimanoKey();
                    antChannel = channelProvider
                            .acquireChannelOnPrivateNetwork(context, password, null, capabilities);
                    break;
            }

            antChannel.setAdapterEventHandler(adapterEventReceiver);
            antChannel.setChannelEventHandler(channelEventReceiver);

            try {
                // A failed assign is rethrown as UnsupportedFeatureException, so it lands in that
                // catch below, which releases the channel and returns null.
                antChannel.assign(channelCfg.getChannelType(), extendedAssignment);
            } catch (AntCommandFailedException e) {
                e.printStackTrace();
                throw new UnsupportedFeatureException(e.getMessage());
            }

            antChannel.disableEventBuffer();

            antChannel.setRfFrequency(channelCfg.getFrequency());
            antChannel.setPeriod(channelCfg.getMessagePeriod());
            antChannel.setProximityThreshold(channelCfg.getProximity());

            LowPrioritySearchTimeout searchTimeout = channelCfg.getLowPrioritySearchTimeout();
            if (searchTimeout != null) {
                antChannel.setSearchTimeout(searchTimeout);
            }

            // Channel-id and RSSI output are enabled for the whole adapter, not only this channel;
            // RSSI readings taken this way are what fixRssi corrects.
            LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            antChannel.setAdapterWideLibConfig(libConfig);

            ANTChannel channel = new ANTChannel(antChannel);

            // Only the first successful acquire decides the RSSI bias; later calls return at once
            // because the bias is already set.
            checkSetRssiBias(context, channel.getVersionString());

            L.i("acquireChannel OK took", TimePeriod.upTimeElapsedMs(startTs) + "ms");

            return channel;

        } catch (ChannelNotAvailableException e) {
            L.e("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
            return null;
        } catch (RemoteException e) {
            // The channel is released before unbound is raised, so Bound moves to Recovering with
            // no orphaned channel left behind.
            L.e("acquireChannel RemoteException", e);
            releaseChannel(antChannel);
            e.printStackTrace();
            handleEvent(Event.unbound);
            return null;
        } catch (UnsupportedFeatureException e) {
            L.e("acquireChannel UnsupportedFeatureException", e);
            releaseChannel(antChannel);
            e.printStackTrace();
            return null;
        } catch (AntCommandFailedException e) {
            L.e("acquireChannel", ANTChannelManager.toHrString(e));
            releaseChannel(antChannel);
            e.printStackTrace();
            return null;
        }
    }

    // ============================================================================================

    private static void releaseChannel(@Nullable AntChannel antChannel) {
        // Null is allowed because a failure can happen before acquireChannel has assigned
        // antChannel.
        if (antChannel != null) {
            antChannel.release();
        }
    }

    /**
     * The install listener starts before the request, so an ANT install that arrives while in
     * WaitServices can trigger a new bind attempt. In Ready the request runs checkBind; Binding,
     * Bound and Recovering ignore it, and WaitServices logs it as unexpected.
     */
    void bind() {
        L.i("bind");
        mPackageInstallIntentListener.start(mContext);
        handleEvent(Event.bind_req);
    }

    /**
     * Stops the install listener and returns to Ready from every state except Ready, which ignores
     * the request. Binding, Bound and Recovering call unbindService before switching.
     */
    void unbind() {
        L.i("unbind");
        mPackageInstallIntentListener.stop();
        handleEvent(Event.unbind_req);
    }

    // ============================================================================================

    @Nullable
    AntService getAntService() {
        // Only State_Bound returns a service, so callers see null while the binder is ready,
        // waiting, binding or recovering.
        synchronized (ML) {
            return ML.state.getAntService();
        }
    }

    // ============================================================================================

    @NonNull
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in AntService and passes it with the bound event. Binding and
            // Recovering store it in a new Bound state, while Ready unbinds it again.
            L.i("<< SERVICE onServiceConnected", name);
            handleEvent(Event.bound, new AntService(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection is reported as unbound: Bound and Binding move to Recovering, and
            // Recovering ignores it.
            L.i("<< SERVICE onServiceDisconnected", name);
            handleEvent(Event.unbound);
        }
    };

    // ============================================================================================

    @NonNull
    private final Poller mPoller = new Poller(1000, "ANTService") {
        @Override
        protected void onPoll() {
            // The handlers cast args[0] to Long and compare it with their timeouts, so the count
            // must arrive boxed as a Long.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    // ============================================================================================

    @NonNull
    private final PackageInstallIntentListener mPackageInstallIntentListener = new PackageInstallIntentListener() {
        @Override
        protected void onPackageAdded(@NonNull String packageName) {
            // Any added package whose name contains both substrings counts as an ANT install. Only
            // WaitServices acts on it, by running checkBind again.
            if (packageName.contains("ant") && packageName.contains("dsi")) {
                L.i("<< PackageInstallIntentListener onPackageAdded", packageName);
                handleEvent(Event.ant_install);
            }
        }
    };

    // ============================================================================================

    private abstract class State {

        /**
         * @return true if successfully handled, false if error.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * Only State_Bound overrides this; every other state exposes no service.
         */
        @Nullable
        AntService getAntService() {
            return null;
        }

        @NonNull
        @Override
        public abstract String toString();

        /**
         * Whether the poller should run while this state is current; setState reads it on every
         * switch.
         */
        boolean polls() {
            return false;
        }

        /**
         * Binds only when ANTChecker reports SUPPORTED. If bindService returns true the state
         * moves to Binding to wait for onServiceConnected; if it returns false the state moves to
         * Recovering to retry on poll. Missing or unsupported services park the state in
         * WaitServices until an ANT package is installed. Returns true only when a bind was
         * started.
         */
        protected boolean checkBind() {
            ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(mContext);
            L.i("checkBind", antStatus);

            switch (antStatus) {
                case SUPPORTED:
                    if (AntService.bindService(mContext, mServiceConnection)) {
                        L.i("checkBind bindService OK");
                        setState(new State_Binding());
                        return true;
                    } else {
                        L.e("checkBind bindService FAIL");
                        setState(new State_Recovering());
                        return false;
                    }
                case MISSING_SERVICES:
                case NOT_SUPPORTED:
                    L.i("checkBind waiting for services");
                    setState(new State_WaitServices());
                    return false;
                default:
                    Logger.assert_(antStatus);
                    return false;

            }
        }

        /**
         * Returns false, but the outer handleEvent drops the result, so this differs from ignore
         * only in log level and wording.
         */
        boolean unexpected(Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }

        boolean ignore(Event event) {
            L.i("handleEvent ignore", event);
            return true; // dont treat as error
        }
    }

    /**
     * The initial state and the target of every unbind request. A bound event here means a
     * connection arrived after unbinding, so it is unbound again right away.
     */
    private class State_Ready extends State {
        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                    L.i("handleEvent", event);
                    return checkBind();
                case bound:
                    L.w("handleEvent", event, "unbindService");
                    unbindService("unexpected " + event + " in READY");
                    return true;
                case poll:
                case unbound:
                    return unexpected(event);
                case unbind_req:
                case ant_install:
                    return ignore(event);
                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }
    }

    /**
     * Does not poll; only an ANT install (which retries checkBind) or an unbind request (which
     * returns to Ready) leaves this state.
     */
    private class State_WaitServices extends State {
        @NonNull
        @Override
        public String toString() {
            return "WaitServices";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpected(event);
                case unbind_req:
                    return setState(new State_Ready());
                case ant_install:
                    return checkBind();
                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for onServiceConnected while polling, so a bind that never completes is abandoned.
     */
    private class State_Binding extends State {
        @NonNull
        @Override
        public String toString() {
            return "Binding";
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                    return ignore(event);
                case bound:
                    L.i("handleEvent", event);
                    // The bound event always carries the AntService created in onServiceConnected
                    // as args[0].
                    AntService service = (AntService) args[0];
                    assert service != null;
                    return setState(new State_Bound(service));
                case unbound:
                    L.e("handleEvent", event, "recovering");
                    return setState(new State_Recovering());
                case poll:
                    Long stateTimeSec = (Long) args[0];
                    assert stateTimeSec != null;
                    // Gives up once the count exceeds 30, so a count of 31 moves to Recovering.
                    // Below that, it warns on every multiple of 5, for example at 5, 10 and 15.
                    if (stateTimeSec > 30) {
                        L.e("handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if (stateTimeSec % 5 == 0) {
                        L.w("handleEvent still binding");
                    }
                    return true;
                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in BINDING");
                    return setState(new State_Ready());
                case ant_install:
                    return ignore(event);
                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }
    }

    /**
     * The only state that holds a service. Its antService is what getAntService returns to all
     * provider lookups.
     */
    private class State_Bound extends State {
        @NonNull
        final AntService antService;

        State_Bound(@NonNull AntService antService) {
            this.antService = antService;
        }

        @NonNull
        @Override
        AntService getAntService() {
            return antService;
        }

        @NonNull
        @Override
        public String toString() {
            return "Bound";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                case ant_install:
                    return ignore(event);
                case bound:
                case poll:
                    return unexpected(event);
                // A lost connection, or a failed remote call reported as unbound, sends the binder
                // to Recovering, which then retries the bind.
                case unbound:
                    L.i("handleEvent", event);
                    return setState(new State_Recovering());
                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    return setState(new State_Ready());
                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }
    }

    /**
     * Polls so the binder can tear down any stale connection and try binding again after a short
     * pause.
     */
    private class State_Recovering extends State {
        @NonNull
        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req: // must ignore otherwise we attempt to re-bind again
                case unbound:
                case ant_install:
                    return ignore(event);
                // A connection that arrives late is still accepted and the binder moves straight
                // to Bound.
                case bound:
                    L.w("handleEvent", event, "unexpected");
                    AntService service = (AntService) args[0];
                    assert service != null;
                    return setState(new State_Bound(service));
                case poll:
                    // always unbindService, checkBind only after 5 seconds in this state
                    unbindService("recovery poll");
                    Long stateTimeSec = (Long) args[0];
                    assert stateTimeSec != null;
                    // Every tick unbinds, and unbindService swallows the error when nothing is
                    // bound. From a count of 5 the tick also calls checkBind, which on success
                    // moves to Binding and leaves this state, so counts below 5 only unbind.
                    if (stateTimeSec >= 5) {
                        checkBind();
                    }
                    return true;
                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    return setState(new State_Ready());
                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }
    }

    // ============================================================================================

    private void handleEvent(@NonNull Event event, @NonNull Object... args) {
        // Events from the connection callbacks, the poller, the install listener and the
        // background probe are serialized on ML. The handler's boolean result is discarded.
        synchronized (ML) {
            ML.state.handleEvent(event, args);
        }
    }

    /**
     * Always returns true, so handlers can return its result directly. The poller is restarted or
     * stopped to match the new state's polls().
     */
    @SuppressLint("StaticFieldLeak")
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            L.i("setState", ML.state, "to", state);

            ML.state = state;

            L.setPrefix(state.toString());

            if (ML.state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            // Entering Bound starts a thread-pool task that runs outside the ML lock. It checks
            // getAdaptersInfo up to 5 times, sleeping 500 ms before each check (about 2.5 s at
            // most), and stops early once an adapter is listed. It then reads the number of free
            // channels.
            if (state instanceof State_Bound) {

                L.i(">> AsyncTask executeOnExecutor in setState");
                new AsyncTask<Void, Void, Integer>() {

                    @NonNull
                    @Override
                    protected Integer doInBackground(Void... params) {

                        for (int i = 0; i < 5; i++) {
                            L.i("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (!getAdaptersInfo().isEmpty()) {
                                break;
                            }
                        }

                        AntChannelProvider channelProvider = getAntChannelProvider();
                        if (channelProvider == null) {
                            L.e("setState no provider");
                            // -1 marks a failure, which onPostExecute treats like zero channels.
                            return -1;
                        }

                        try {
                            return channelProvider.getNumChannelsAvailable();
                        } catch (RemoteException e) {
                            L.e("setState RemoteException", e);
                            e.printStackTrace();
                            return -1;
                        }
                    }

                    @Override
                    protected void onPostExecute(@NonNull Integer channelCount) {
                        // A positive count is broadcast through ANTChannelIntentListener. A count
                        // of zero or -1 raises unbound, which the current state handles: from
                        // Bound it moves to Recovering and so retries the bind.
                        boolean ok = channelCount > 0;
                        L.ie(ok, "<< AsyncTask onPostExecute in setState channelCount", channelCount);

                        if (ok) {
                            ANTChannelIntentListener.notifyChannelCount(mContext, channelCount);
                        } else {
                            handleEvent(Event.unbound);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
        return true;
    }

    // ============================================================================================

    private void unbindService(@NonNull String reason) {
        // Exceptions from unbinding a connection that is not bound are logged and swallowed, which
        // is what lets Recovering call this on every poll.
        L.i("unbindService", reason);
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            L.w("unbindService Exception", e);
        }
    }

    // ============================================================================================

    private static synchronized void checkSetRssiBias(@NonNull Context context,
            @Nullable String versionString) {

        // Decides the bias once and returns at once after that. A null version string gives 0.
        // Only the two listed version strings are candidates: for them, a service version code at
        // or below 40700 gives -55 and a higher code gives 0.
        if (sRssiBias != null)
            return;

        if (versionString == null) {
            L.e("checkSetRssiBias antChannel.getVersionString returned null");
            sRssiBias = 0;
            return;
        }

        // == Check if this is a bad ANT Service that needs rssi bias ==
        boolean needCheckBias = versionString.equals("AVN1.01B04") || versionString.equals("AVN1.01B05");
        if (!needCheckBias) {
            L.i("checkSetRssiBias rssi bias not needed");
            sRssiBias = 0;
            return;
        }

        // == Check if ANT Service has been patched ==
        if (AntService.getVersionCode(context) <= 40700) {
            L.w("checkSetRssiBias rssi bias needed");
            sRssiBias = -55;
        } else {
            L.i("checkSetRssiBias rssi bias not needed");
            sRssiBias = 0;
        }
    }

    /**
     * Adds the bias to the reading; before any channel has set the bias, rssi is returned
     * unchanged. For example, with a bias of -55 a reading of -20 becomes -75.
     */
    public static synchronized int fixRssi(int rssi) {
        int bias = sRssiBias != null ? sRssiBias : 0;
        return rssi + bias;
    }

    // =============================================================================================

    private class MustLock {
        /**
         * Every binder starts in Ready until bind() is called.
         */
        @NonNull
        State state = new State_Ready();
    }

    // =============================================================================================

    private static NetworkKey getShimanoKey() {
        // Builds a new NetworkKey from a 16-byte array on each call; acquireChannel uses it for
        // SHIMANO private-network channels.
        byte[] shimano_key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        return new NetworkKey(shimano_key);
    }
}
