/*
 * Records message bodies for the tests to wait on, both per instance and in one static set that
 * every instance shares. Both sets are concurrent because consumer threads call process.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.common.message.MessageExt;

// prints each message and keeps its body in received (this instance) and RECEIVED (all)
public class TestProcessor implements IConsumerProcessor {

	/**
	 * Never cleared, so it collects the bodies of every test in the JVM.
	 */
	static final Set<String> RECEIVED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	final Set<String> received = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	@Override
	public void process(MessageExt message) throws Exception {
		// Decodes as UTF-8, the charset that LocalRocketMQ.send encodes with.
		String body = new String(message.getBody(), "UTF-8");
		System.out.println("received " + message.getTopic() + " tag " + message.getTags() + ": " + body);
		received.add(body);
		RECEIVED.add(body);
	}
}
