/*
 * Holds two process-wide flags and sets the default configuration path before ContainerModel reads
 * it.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class AmberUtil {

	private static final AtomicBoolean isconsumed = new AtomicBoolean(false);

	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Returns the shared AtomicBoolean itself, so callers can change it with set or compareAndSet.
	 */
	public static AtomicBoolean getIsconsumed() {
		return isconsumed;
	}

	public static AtomicBoolean getInitialized() {
		return initialized;
	}

	/**
	 * Publishes the configuration path, so that {msgframe.config.path} names the file ContainerModel reads.
	 */
	public static void initEnvironmentConfig() {
		// Keeps a path that is already set, for example by -Dmsgframe.config.path, and otherwise
		// sets msgframe.xml.
		System.setProperty("msgframe.config.path", System.getProperty("msgframe.config.path", "msgframe.xml"));
	}
}
