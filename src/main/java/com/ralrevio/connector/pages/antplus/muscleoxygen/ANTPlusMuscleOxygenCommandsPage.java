/*
 * Builds and parses the muscle oxygen command page. For sending, a CommandId and a TimeInstant are
 * wrapped in Data. encodeData then checks them and writes eight bytes: page number, command code,
 * a fixed 0xFF response byte, the ANT+ timezone offset and the ANT+ time. Those bytes go to the
 * base page constructor. For receiving, the byte-array constructor hands the payload to the base
 * class and decodes the same fields, in the same order, back into a Data held by the page.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.ant.ANTTime;

import java.util.concurrent.TimeUnit;

public class ANTPlusMuscleOxygenCommandsPage extends ANTPlusMuscleOxygenDataPage {
	private static final Logger log = new Logger("ANTPlusMuscleOxygenCommandsPage");
	
	public enum CommandId {
		SET_TIME(0x00),
		START_SESSION(0x01),
		STOP_SESSION(0x02),
		LAP(0x03),
		UNKNOWN(0xFFFF),
		;
		
		private final int code;
		
		@NonNull
		private static final CommandId[] allValues = values();
		
		CommandId(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Linear search over the cached values() array. Any code with no constant, such as 0x07,
		 * yields UNKNOWN rather than null, so callers test for UNKNOWN.
		 */
		public static CommandId fromCode(int code) {
			for (CommandId commandId : allValues) {
				if (commandId.code == code) return commandId;
			}
			return UNKNOWN;
		}
		
		/**
		 * Maps a session state command onto the page command. Any SessionStateCommandType constant
		 * other than START, STOP and LAP has its name passed to Logger.assert_ and gets
		 * STOP_SESSION.
		 */
		@NonNull
		public static CommandId fromSessionStateCommandType(@NonNull SessionStateControl.SessionStateCommandType command) {
			switch (command) {
			case START: 
				return START_SESSION;
			case STOP:
				return STOP_SESSION;
			case LAP:
				return LAP;
			}
			
			Logger.assert_(command.name());
			return STOP_SESSION;
		}
	}
	
	/**
	 * Immutable command content: the command, the local UTC offset in minutes and the timestamp.
	 * equals and hashCode compare all three, so two Data with the same command and instant are
	 * equal.
	 */
	public static class Data {
		private final CommandId commandId;
		private final Integer localTimeOffsetMins;
		private final TimeInstant currentTimestamp;
		
		/**
		 * Creates Data with commandId and a timestamp of "now".
		 * <p>
		 * Use {@link Data#Data(CommandId, TimeInstant)} to add a custom timestamp.
		 *  
		 * @param commandId
		 */
		public Data(CommandId commandId) {
			this(commandId, TimeInstant.now());
		}
		
		/**
		 * Creates Data with commandId and timestamp.
		 *  
		 * @param commandId
		 * @param messageTimestamp
		 */
		private Data(CommandId commandId, TimeInstant messageTimestamp) {
			// The offset is taken from the timestamp itself, and TimeUnit truncates toward zero:
			// 19800 s gives 330 min, -12600 s gives -210 min, and 30 s gives 0.
			this(commandId, messageTimestamp, (int) TimeUnit.SECONDS.toMinutes(messageTimestamp.getOffsetFromUtcSecs()));
		}
		
		/**
		 * Creates Data with commandId and timestamp.
		 * 
		 * @param commandId
		 * @param messageTimestamp
		 * @param localTimeOffsetMins
		 */
		private Data(CommandId commandId, TimeInstant messageTimestamp, int localTimeOffsetMins) {
			if (commandId == null) throw new IllegalArgumentException("Null commandId");
			if (messageTimestamp == null) throw new IllegalArgumentException("Null timestamp");
			this.commandId = commandId;
			this.currentTimestamp = messageTimestamp;
			this.localTimeOffsetMins = localTimeOffsetMins;
		}
		
		/**
		 * A null argument here throws NullPointerException, but the page constructor runs
		 * encodeData first, and encodeData rejects null with IllegalArgumentException.
		 */
		public Data(Data that) {
			this.commandId = that.commandId;
			this.localTimeOffsetMins = that.localTimeOffsetMins;
			this.currentTimestamp = that.currentTimestamp;
		}

		public CommandId getCommandId() {
			return commandId;
		}
		
		public Integer getLocalTimeOffsetMins() {
			return localTimeOffsetMins;
		}
		
		public TimeInstant getCurrentTimestamp() {
			return currentTimestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Data data = (Data) o;

			if (commandId != data.commandId) return false;
			if (localTimeOffsetMins != null ? !localTimeOffsetMins.equals(data.localTimeOffsetMins) : data.localTimeOffsetMins != null)
				return false;
			return currentTimestamp.equals(data.currentTimestamp);
		}

		@Override
		public int hashCode() {
			// Combines the same three fields that equals compares, using the 31 multiplier.
			int result = commandId.hashCode();
			result = 31 * result + (localTimeOffsetMins != null ? localTimeOffsetMins.hashCode() : 0);
			result = 31 * result + currentTimestamp.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "Data{" +
					"mCommandId=" + commandId +
					", mLocalTimeOffsetMins=" + localTimeOffsetMins +
					", mCurrentTimestamp=" + currentTimestamp +
					'}';
		}
	}

	/**
	 * Its page number is what encodeData writes at byte 0.
	 */
	protected static final Type MY_TYPE = Type.COMMANDS;
	
	private final Data data;
	
    /**
     * Create with current timestamp.
     * <p>
     * Use {@link ANTPlusMuscleOxygenCommandsPage#ANTPlusMuscleOxygenCommandsPage(CommandId, TimeInstant)}
     * to create with custom timestamp.
     * 
	 * @param commandId
	 */
	public ANTPlusMuscleOxygenCommandsPage(CommandId commandId) {
		this(new Data(commandId));
	}
	
    /**
     * Create with custom timestamp.
	 * 
	 * @param commandId
	 * @param messageTimestamp
	 */
	public ANTPlusMuscleOxygenCommandsPage(CommandId commandId, TimeInstant messageTimestamp) {
		this(new Data(commandId, messageTimestamp));
	}
	
    /**
     * Create with custom timestamp.
	 * 
	 * @param data
	 */
	public ANTPlusMuscleOxygenCommandsPage(Data data) {
		// super must come first, so the payload is built by the static encodeData. A null Data or
		// an UNKNOWN command therefore throws before the base class sees any bytes.
		super(encodeData(data));
		this.data = new Data(data);
	}

	/**
	 * Create by deserialising ANTDataMessage's dataPayload
	 * 
	 * @param antDataMessagePayload
	 */
	public ANTPlusMuscleOxygenCommandsPage(byte[] antDataMessagePayload) {
		// The base class gets the raw payload unchanged. The page number at byte 0 is read below
		// but not checked.
		super(antDataMessagePayload);

		Decoder d = new Decoder(antDataMessagePayload);

		d.uint8(); // Page number
		int commandCode = d.uint8(); // Page command
		d.uint8(); // Last received response (0xFF)
		// Byte 3 holds the ANT+ timezone offset and bytes 4 to 7 the ANT+ time; ANTTime converts
		// both below.
		int timezoneOffset = d.uint8();
		long rawAntPlusTime = d.uint32();

		CommandId commandId = CommandId.fromCode(commandCode);
		int timezoneOffsetMinutes = ANTTime.toTimezoneOffsetMinutes(timezoneOffset);
		TimeInstant currentTime = TimeInstant.fromMillisecondsSinceRef(ANTTime.toUnixTime(rawAntPlusTime));
		
		// Unlike encodeData, decoding keeps an UNKNOWN command rather than rejecting it, and only
		// logs it. The offset here comes from the payload, not from the timestamp.
		this.data = new Data(commandId, currentTime, timezoneOffsetMinutes);

		if (commandId == CommandId.UNKNOWN) {
			byte[] bytes = new byte[1];
			// Masked to the low byte, so the log shows the command byte as received.
			bytes[0] = (byte) (commandCode&0xFF); 
			log.w("<construct> Unknown command 0x" + Convert.byteToHexString(bytes[0]));
		}
	}
	
	@Override
	public String toString() {
		return "ANTPlusMuscleOxygenCommandsPage{" +
				"mData=" + data +
				'}';
	}
	
	private static byte[] encodeData(Data data) {
		if (data == null) throw new IllegalArgumentException("Null Data");
		// Only known commands can be encoded; UNKNOWN is refused here even though the decoding
		// constructor accepts it.
		if (data.getCommandId() == CommandId.UNKNOWN) throw new IllegalArgumentException("Data with unknown command");
		
		Encoder e = new Encoder();
		e.uint8(MY_TYPE.getPageNumber());		// Page number [0]
		e.uint8(data.getCommandId().getCode());	// Page command [1]
		e.uint8(0xFF); 							// Last received response [2] 
		// The offset in minutes is converted to ANT+ form by ANTTime and written signed. The next
		// line turns the timestamp's milliseconds into ANT+ time for bytes 4 to 7.
		e.int8(ANTTime.toAntPlusTimezoneOffset(data.getLocalTimeOffsetMins())); // [3]
		e.uint32(ANTTime.toAntPlusTime(data.getCurrentTimestamp().asMs())); // [4]
		
		return e.toByteArray();
	}

	@Override
	@NonNull
	public Type getPageType() {
		// Fixed COMMANDS, the same type whose page number encodeData writes at byte 0.
		return Type.COMMANDS;
	}
}
