// Stand-in for the designer's metadata model: creates attributes.
package com.stambia.md.util;

import com.stambia.md.Attribute;

public final class MdFactoryHelper {

	private MdFactoryHelper() {
	}

	public static Attribute createAttribute(String type) {
		return new Attribute(type);
	}
}
