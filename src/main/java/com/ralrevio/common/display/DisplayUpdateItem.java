/*
 * Holds one pending display update and produces its payload bytes. An item either targets one
 * property of a display element, chosen by a Type code, or carries a global string. getUpdateData
 * picks whichever field is set, and getPageIndex reports the element's parent page, or 0xff for
 * global strings.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;

public class DisplayUpdateItem {
	
	public enum Type {
		VALUE(0x00),
		FRAME(0x01),
		ALIGN(0x02),
		FONT(0x03),
		FORMAT(0x04),
		MASK(0x05),
		SCROLL(0x06),
		DELAY(0x07),
		ENABLED(0x08),
		HIDDEN(0x09),
		VALUE_UINT8(0x0A),
		VALUE_DECIMAL8(0x0B),
		;

		private final byte code;

		private Type(int code) {
			// Codes are stored as a byte, and every listed value fits, so widening back to int in
			// getCode gives the same number.
			this.code = (byte) code;
		}

		public int getCode() {
			return code;
		}
	}

	private static final Logger log = new Logger("DisplayUpdateItem");
	
	private final DisplayElement element;
	private final Type type;
	private final DisplayGlobalString displayGlobalString;

	public DisplayUpdateItem(DisplayElement element, Type type) {
		Assert.assertNotNull(element);
		this.element = element;
		this.type = type;
		this.displayGlobalString = null;
	}

	public DisplayUpdateItem(DisplayGlobalString displayGlobalString) {
		this.element = null;
		this.type = null;
		this.displayGlobalString = displayGlobalString;
	}

	public Type getType() {
		return type;
	}

	public DisplayElement getElement() {
		return element;
	}

	public int getPageIndex() {
		if (element != null) {
			return element.getParentPage().getPageIndex();
		} else {
			return 0xff;
		}
	}

	public ByteArrayOutputStream getUpdateData() {
		try {
			if (element != null)
				return element.updateDataForProperty(type.getCode());
			else
				return displayGlobalString.updateData();
		} catch (Exception e) {
			// Any failure, including a null type passed to the element constructor, is logged and
			// becomes a null result, so callers must check for null.
			log.e("getUpdateData", e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {
		return "DisplayUpdateItem [mElement=" + element + ", mType=" + type + "]";
	}
}
