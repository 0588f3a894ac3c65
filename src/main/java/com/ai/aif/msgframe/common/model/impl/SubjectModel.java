/*
 * Builds one BrokerModel per configured broker of a destination and answers lookups across them,
 * by tag or by queue name. Each lookup probes every broker with isAlive and asks only the live
 * ones, so a down broker contributes no models. getFailBrokers collects the brokers that fail
 * their own probe. Because it probes separately, a broker that changes state between calls can be
 * missed by both or counted by both.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.asiainfo.msgframe.Cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * A destination and its brokers. Lookups skip brokers that are down: the recovery scan starts their consumers.
 */
public class SubjectModel {

	private final List<BrokerModel> brokers = new ArrayList<BrokerModel>();

	public SubjectModel(Cfg.Destination destination) {
		for (Cfg.Destination.Broker broker : destination.getBrokerArray()) {
			brokers.add(new BrokerModel(destination.getName(), broker));
		}
	}

	public List<ConsumerModel> findConsumerModel(String[] tags) throws MsgFrameClientException {
		List<ConsumerModel> models = new ArrayList<ConsumerModel>();
		for (BrokerModel broker : brokers) {
			// Each probe can wait up to 1000 ms, so a lookup takes about a second per broker that
			// is down.
			if (broker.isAlive()) {
				broker.findConsumerModel(models, tags);
			}
		}
		return models;
	}

	public List<ConsumerModel> findConsumerModel(List<String> queues) throws MsgFrameClientException {
		List<ConsumerModel> models = new ArrayList<ConsumerModel>();
		for (BrokerModel broker : brokers) {
			if (broker.isAlive()) {
				broker.findConsumerModel(models, queues);
			}
		}
		return models;
	}

	/**
	 * Appends to and returns the caller's list, so the failed brokers of several destinations can
	 * be gathered in one list.
	 */
	public List<BrokerModel> getFailBrokers(List<BrokerModel> failBrokers) {
		for (BrokerModel broker : brokers) {
			if (!broker.isAlive()) {
				failBrokers.add(broker);
			}
		}
		return failBrokers;
	}
}
