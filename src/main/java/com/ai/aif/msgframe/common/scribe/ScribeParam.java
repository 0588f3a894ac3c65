/*
 * Plain holder for one subscription's arguments: destination, tag expression, physical queue
 * names, processor class names or instances, the configured subscription entry, and the brokers
 * that were down. It has only getters and setters and checks nothing, so any field may be null
 * until it is set.
 */
package com.ai.aif.msgframe.common.scribe;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.List;

// a subscription, kept while some of its brokers are down
public class ScribeParam {

	private String subject;

	private String tag;

	private List<String> realQueues;

	/**
	 * Processor class names, the form that ConsumerModel instantiates by reflection, whereas
	 * subclassProcessor holds ready instances.
	 */
	private String[] subclass;

	private IConsumerProcessor[] subclassProcessor;

	private Subscribes.Subscribe scribe;

	/**
	 * Brokers that failed isAlive, the kind of list SubjectModel.getFailBrokers fills.
	 */
	private List<BrokerModel> failBrokers;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public List<String> getRealQueues() {
		return realQueues;
	}

	public void setRealQueues(List<String> realQueues) {
		this.realQueues = realQueues;
	}

	public String[] getSubclass() {
		return subclass;
	}

	public void setSubclass(String[] subclass) {
		this.subclass = subclass;
	}

	public IConsumerProcessor[] getSubclassProcessor() {
		return subclassProcessor;
	}

	public void setSubclassProcessor(IConsumerProcessor[] subclassProcessor) {
		this.subclassProcessor = subclassProcessor;
	}

	public Subscribes.Subscribe getScribe() {
		return scribe;
	}

	public void setScribe(Subscribes.Subscribe scribe) {
		this.scribe = scribe;
	}

	public List<BrokerModel> getFailBrokers() {
		return failBrokers;
	}

	public void setFailBrokers(List<BrokerModel> failBrokers) {
		this.failBrokers = failBrokers;
	}
}
