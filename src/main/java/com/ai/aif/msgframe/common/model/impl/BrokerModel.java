/*
 * Holds one configured broker's name and name-server address, and builds one ConsumerModel per
 * configured queue, passing itself so that each consumer can read that address. Lookups append
 * matching models to a list the caller supplies, so the results of several brokers gather in one
 * list. isAlive probes the name server with a plain TCP connect.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.asiainfo.msgframe.Cfg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A broker of a destination: addr is its name server, and each queue is one consumer model.
 */
public class BrokerModel {

	private final String name;

	private final String addr;

	/**
	 * Filled once in the constructor, in queue order, and getConsumers returns this list itself.
	 */
	private final List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();

	public BrokerModel(String subject, Cfg.Destination.Broker broker) {
		this.name = broker.getName();
		this.addr = broker.getAddr();
		for (Cfg.Destination.Broker.Queue queue : broker.getQueueArray()) {
			consumers.add(new ConsumerModel(subject, queue.getName(), this));
		}
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public List<ConsumerModel> getConsumers() {
		return consumers;
	}

	/**
	 * "*" selects every queue, a tag with a rule the queue of that rule, a tag without one every queue.
	 */
	public void findConsumerModel(List<ConsumerModel> models, String[] tags) throws MsgFrameClientException {
		for (ConsumerModel model : consumers) {
			for (String tag : tags) {
				// Example: with a rule A to rule_q1, tag A matches only the model of rule_q1,
				// while tag B without a rule gives null and matches every queue. The break keeps a
				// model from being added twice when several tags match.
				String queue = "*".equals(tag.trim()) ? null : CustomDestinationRule.getQueue(model.getSubject(), tag.trim());
				if (null == queue || queue.equals(model.getQueue())) {
					models.add(model);
					break;
				}
			}
		}
	}

	public void findConsumerModel(List<ConsumerModel> models, List<String> queues) throws MsgFrameClientException {
		for (ConsumerModel model : consumers) {
			// Matches queue names exactly, and names that no model has are ignored.
			if (queues.contains(model.getQueue())) {
				models.add(model);
			}
		}
	}

	public boolean isAlive() {
		int colon = addr.lastIndexOf(':');
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1))), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
