/*
 * Loads the XML configuration when the class initialises and turns each configured destination
 * into a SubjectModel kept under its name. The path comes from msgframe.config.path, which
 * AmberUtil defaults first, and an existing file at that path wins over a classpath resource.
 * updateConfig parses the new stream and builds a complete new map before swapping it in, so
 * lookups see either the old or the new set of destinations. A parse failure leaves both
 * untouched.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.asiainfo.msgframe.Cfg;
import com.asiainfo.msgframe.CfgDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration (system property msgframe.config.path: a file, else a classpath resource) and its models.
 */
public class ContainerModel {

	private static final Logger log = LoggerFactory.getLogger(ContainerModel.class);

	/**
	 * Declared before INSTANCE and without an initialiser, so the value the constructor sets
	 * during static initialisation is not overwritten. Moving it below INSTANCE with "= null"
	 * would wipe the loaded configuration.
	 */
	private static volatile Cfg cfg;

	private static final ContainerModel INSTANCE = new ContainerModel();

	private volatile Map<String, SubjectModel> destinations = new HashMap<String, SubjectModel>();

	private ContainerModel() {
		// Must run first: it defaults the property, so path is never null below.
		AmberUtil.initEnvironmentConfig();
		String path = System.getProperty("msgframe.config.path");
		try (InputStream in = new File(path).isFile() ? new FileInputStream(path)
				: ContainerModel.class.getClassLoader().getResourceAsStream(path)) {
			updateConfig(in);
		} catch (Exception e) {
			// The failure is only logged, so the singleton still exists, with an empty destination
			// map and a null cfg.
			log.error("Configuration not read, path=" + path, e);
		}
	}

	public static ContainerModel getInstance() {
		return INSTANCE;
	}

	public static Cfg getCfg() {
		return cfg;
	}

	public SubjectModel findDestination(String name) throws MsgFrameClientException {
		SubjectModel subjectModel = destinations.get(name);
		if (null == subjectModel) {
			throw new MsgFrameClientException("Destination not configured: " + name);
		}
		return subjectModel;
	}

	/**
	 * synchronized keeps two reloads from interleaving their assignments.
	 */
	public synchronized void updateConfig(InputStream inputStream) throws MsgFrameClientException {
		Cfg newCfg;
		try {
			newCfg = CfgDocument.Factory.parse(inputStream).getCfg();
		} catch (Exception e) {
			throw new MsgFrameClientException("Configuration not parsed", e);
		}
		Map<String, SubjectModel> newDestinations = new HashMap<String, SubjectModel>();
		for (Cfg.Destination destination : newCfg.getDestinationArray()) {
			newDestinations.put(destination.getName(), new SubjectModel(destination));
		}
		// destinations is assigned before cfg, so a reader can briefly see the new destinations
		// alongside the old cfg.
		destinations = newDestinations;
		cfg = newCfg;
	}
}
