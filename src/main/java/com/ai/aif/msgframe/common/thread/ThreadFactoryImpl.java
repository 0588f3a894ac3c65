/*
 * Inherits RocketMQ's thread factory, which names each thread from the given prefix.
 */
package com.ai.aif.msgframe.common.thread;

public class ThreadFactoryImpl extends org.apache.rocketmq.common.ThreadFactoryImpl {

	public ThreadFactoryImpl(String threadNamePrefix) {
		super(threadNamePrefix);
	}
}
