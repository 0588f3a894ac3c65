/*
 * Walks the subscribe entries of the loaded configuration and hands each selected one, with its
 * comma-separated processor class names, to MfConsumerClient.subscribe. shutdown unsubscribes
 * everything and empties the client's model list.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the subscriptions of the configuration: those of the destinations named in args, all when none are.
 */
public class MfServiceStartup {

	private static volatile String[] subscribeArgs;

	public static void main(String... args) {
		subscribeArgs = args;
		// Null or empty args select every entry, while main("svc") keeps only entries whose sub
		// destination is svc.
		List<String> destinations = null == args ? null : Arrays.asList(args);
		// Calling getCfg initialises ContainerModel, which reads the configuration on first use,
		// and if reading failed cfg is null here.
		for (Subscribes.Subscribe scribe : ContainerModel.getCfg().getSubscribes().getSubscribeArray()) {
			if (null == destinations || destinations.isEmpty() || destinations.contains(scribe.getSubDestination())) {
				MfConsumerClient.subscribe(scribe.getSubDestination(), scribe.getTags(), scribe, null,
						scribe.getSubclass().split(","));
			}
		}
	}

	public static String[] getSubscribeArgs() {
		return subscribeArgs;
	}

	public static void shutdown() {
		MfConsumerClient.unsubscribe(null, null);
		MfConsumerClient.getModelList().clear();
	}
}
