package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

/**
 * Muscle oxygen profile on CHANNEL_CONFIG_MOXY. Every Parent callback is posted to mHandler, so
 * releaseAccess discards any that are still queued.
 */
public class ANTCustomPccMuscleOxygen extends ANTCustomPcc {
	
	public interface Parent {

		public void onNewDataPage(@NonNull ANTPlusMuscleOxygenDataPage page);

		public void onAcknowledgedDataRequestResult(@NonNull CommandRequestResult commandResult); 
		
		public void onCanSendAcknowledgedData();
	}
	
	@NonNull
	private static final Logger logger = new Logger("ANTCustomPccMuscleOxygen");
	
	@NonNull
	private final Parent parent;
	
	public ANTCustomPccMuscleOxygen(@NonNull Context context, @NonNull ANTSensorConnectionParams savedParams, @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, @NonNull Parent parent) {
		super(context, savedParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_MOXY);
		this.parent = parent;
	}
	
	@Override
	protected String getPluginPrintableName() {
		return "ANT+ Muscle Oxygen";
	}

	@Override
	protected void processDeviceTypeSpecificPage(@NonNull ANTDataPage dataPage) {
		final ANTPlusMuscleOxygenDataPage page = ANTPlusMuscleOxygenDataPage.Factory.create(dataPage.getDataMessagePayload());
		// Payloads the factory cannot parse are dropped without logging.
		if (page == null) return;
		
		mHandler.post(new Runnable() {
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
		logger.v("onAcknowledgedDataRequestResult", commandResult);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				parent.onAcknowledgedDataRequestResult(commandResult);
			}
		});
	};

	@Override
	protected void onCanSendAcknowledgedData() {
		logger.v("onCanSendAcknowledgedData");
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				parent.onCanSendAcknowledgedData();
			}
		});
	};
	
}
