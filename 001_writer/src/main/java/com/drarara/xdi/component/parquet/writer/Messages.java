/*
 * Looks up externalized strings by key in one resource bundle that is loaded when the class is
 * first used. A missing key does not throw: for key "a.b" the result is "!a.b!", so the absent
 * text stays visible.
 */
package com.drarara.xdi.component.parquet.writer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Accessor of the externalized strings in messages.properties. */
public class Messages {
	private static final String BUNDLE_NAME = "com.drarara.xdi.component.parquet.writer.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
