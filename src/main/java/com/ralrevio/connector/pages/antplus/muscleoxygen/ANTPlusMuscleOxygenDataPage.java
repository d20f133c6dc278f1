/*
 * Shared base for muscle oxygen pages. Type maps the first payload byte to a page kind, and
 * Factory uses that kind to build the matching subclass from a received payload. Each subclass
 * passes its payload on to ANTDataPage and reports its kind through getPageType.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTPlusMuscleOxygenDataPage extends ANTDataPage {
	public enum Type {

		MUSCLE_OXYGEN_DATA(0x01),
		COMMANDS(0x10),
		UNKNOWN(0xFF),
		;

		private final int pageNumber;

		@NonNull
		private static final Type[] allValues = values();

		Type(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		private boolean matchesPageNumber(int pageNumber) {
			return pageNumber == this.pageNumber;
		}

		@NonNull
		public static Type fromPageNumber(int pageNumber) {
			Type type = UNKNOWN;
			for (Type t : allValues) {
				if (t.matchesPageNumber(pageNumber)) {
					type = t;
					break;
				}
			}
			return type;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
	}
	
	public static class Factory {
		private static final Logger log = new Logger("ANTPlusMuscleOxygenDataPageFactory");

		@Nullable
		public static ANTPlusMuscleOxygenDataPage create(@NonNull byte[] antDataMessagePayload) {
			
			// The byte is sign-extended, so 0x80 and above become negative and fall to UNKNOWN;
			// 0xFF, for example, gives -1, and -1 is what gets logged. An empty payload throws
			// ArrayIndexOutOfBoundsException.
			int pageNumber = antDataMessagePayload[0];
			Type type = Type.fromPageNumber(pageNumber);
			switch (type) {
			case MUSCLE_OXYGEN_DATA:
				return new ANTPlusMuscleOxygenMeasurementDataPage(antDataMessagePayload);
			case COMMANDS:
				// Received command pages are not built here; null is returned, as for unknown
				// pages, but with no warning.
				return null;
			case UNKNOWN:
				log.w("Received unknown data page: " + pageNumber);
				return null;
			}
			
			Logger.assert_(type);
			return null;
		}
	}
	
	protected ANTPlusMuscleOxygenDataPage(@NonNull byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
	}

	@NonNull
	public abstract Type getPageType();
}
