/*
 * Called once for each consumed message, and a thrown exception fails the whole batch in
 * ConsumerModel.
 */
package com.ai.aif.msgframe.consumer.facade;

import org.apache.rocketmq.common.message.MessageExt;

public interface IConsumerProcessor {

	void process(MessageExt message) throws Exception;
}
