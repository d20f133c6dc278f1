/*
 * Adapts the ANT custom plugin base to muscle oxygen sensors: the constructor builds a Moxy
 * channel configuration from the saved connection parameters, and the base class then drives the
 * overridden hooks. Device-specific payloads are parsed into data pages. Each parsed page,
 * acknowledged-send result and send-ready signal is passed to the one Parent through a Runnable
 * posted on getThread(), so parent code runs later on that thread rather than inside the hook.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

/**
 * Muscle oxygen profile on the Moxy channel configuration. Every Parent callback is posted to the
 * parent's thread.
 */
public class ANTCustomPccMuscleOxygen extends ANTCustomPcc {
	
	public interface Parent extends ANTCustomPcc.Parent {

		public void onNewDataPage(@NonNull ANTPlusMuscleOxygenDataPage page);

		public void onAcknowledgedDataRequestResult(@NonNull CommandRequestResult commandResult); 
		
		public void onCanSendAcknowledgedData();
	}
	
	@NonNull
	private static final Logger logger = new Logger("ANTCustomPccMuscleOxygen");
	
	/**
	 * Typed as this profile's Parent so the three added callbacks can be called; the same object
	 * also goes to the base constructor.
	 */
	@NonNull
	private final Parent parent;
	
	public ANTCustomPccMuscleOxygen(@NonNull Context context, @NonNull ANTSensorConnectionParams savedParams, @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, @NonNull Parent parent) {
		// The same saved parameters feed both the base class and createMoxy, so the channel
		// matches the stored connection.
		super(parent, savedParams, deviceStateChangeReceiver, ANTChannelCfg.createMoxy(savedParams));
		this.parent = parent;
	}
	
	@Override
	protected String getPluginPrintableName() {
		return "ANT+ Muscle Oxygen";
	}

	@Override
	protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payload) {
		// Final so the anonymous Runnable below can capture it.
		final ANTPlusMuscleOxygenDataPage page = ANTPlusMuscleOxygenDataPage.Factory.create(payload);
		// Payloads the factory cannot parse are dropped without logging.
		if (page == null) return;
		
		getThread().post(new Runnable() {
			@Override
			public void run() {
				parent.onNewDataPage(page);
			}
		});
	}

	@Override
	@NonNull
	protected Logger L() {
		return logger;
	}
	
	/**
	 * Overrides the base no-op hook so ack outcomes reach the parent on the handler thread.
	 */
	@Override
	protected void onAcknowledgedDataRequestResult(@NonNull final CommandRequestResult commandResult) {
		// Logged before posting, so the log shows when the base reported the result, not when the
		// parent handled it.
		logger.v("onAcknowledgedDataRequestResult", commandResult);
		
		getThread().post(new Runnable() {
			@Override
			public void run() {
				parent.onAcknowledgedDataRequestResult(commandResult);
			}
		});
	};

	@Override
	protected void onCanSendAcknowledgedData() {
		logger.v("onCanSendAcknowledgedData");
		
		getThread().post(new Runnable() {
			@Override
			public void run() {
				parent.onCanSendAcknowledgedData();
			}
		});
	};
	
}
