/*
 * Starts RocketMQ consumers on one topic, the queue, through the name server of its broker, and
 * hands each received message to every processor in turn. Push subscriptions register a concurrent
 * listener whose result decides whether RocketMQ redelivers the batch. Pull subscriptions start a
 * thread that polls for as long as the consumer runs. Processors come either as instances or as
 * class names built by reflection, and if any name fails nothing starts. Started consumers are
 * kept in two lists so unsubscribe can shut them all down, and tag records the tags of the most
 * recent consumer that started.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One physical queue (a RocketMQ topic) on one broker of a destination, and the consumers started on it.
 */
public class ConsumerModel {

	private static final Logger log = LoggerFactory.getLogger(ConsumerModel.class);

	private final String subject;

	private final String queue;

	private final BrokerModel broker;

	/**
	 * Stays null until a consumer starts, and unsubscribe does not reset it.
	 */
	private String tag;

	/**
	 * Copy-on-write, so the loops in unsubscribe are not disturbed by a consumer added at the same
	 * time.
	 */
	private final List<DefaultMQPushConsumer> pushConsumers = new CopyOnWriteArrayList<DefaultMQPushConsumer>();

	private final List<DefaultLitePullConsumer> pullConsumers = new CopyOnWriteArrayList<DefaultLitePullConsumer>();

	public ConsumerModel(String subject, String queue, BrokerModel broker) {
		this.subject = subject;
		this.queue = queue;
		this.broker = broker;
	}

	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		// newProcessors trims each name, so a comma-separated list such as "a.B, c.D" split on
		// commas still resolves.
		pushSubscribe(tags, scribe, newProcessors(subclass));
	}

	// null processors: the named classes could not be instantiated, nothing starts
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor... processors) {
		if (null == processors) {
			return;
		}
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(groupName(tags));
		consumer.setNamesrvAddr(broker.getAddr());
		// The broker name as instance name keeps the clients for different brokers apart within
		// one JVM.
		consumer.setInstanceName(broker.getName());
		consumer.registerMessageListener(new MessageListenerConcurrently() {
			@Override
			public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
				// One processor exception fails the whole batch, and RECONSUME_LATER has RocketMQ
				// redeliver all of it, including messages that were already processed.
				return process(msgs, processors) ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS
						: ConsumeConcurrentlyStatus.RECONSUME_LATER;
			}
		});
		// If subscribe or start throws, the consumer is not kept, tag is left unchanged, and the
		// error is only logged.
		try {
			consumer.subscribe(queue, tags);
			consumer.start();
			pushConsumers.add(consumer);
			tag = tags;
		} catch (Exception e) {
			log.error("Consumer failed to start, queue=" + queue + ",tags=" + tags, e);
		}
	}

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		pullSubscribe(tags, scribe, newProcessors(subclass));
	}

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor... processors) {
		if (null == processors) {
			return;
		}
		final DefaultLitePullConsumer consumer = new DefaultLitePullConsumer(groupName(tags));
		consumer.setNamesrvAddr(broker.getAddr());
		consumer.setInstanceName(broker.getName());
		try {
			consumer.subscribe(queue, tags);
			consumer.start();
			pullConsumers.add(consumer);
			tag = tags;
		} catch (Exception e) {
			log.error("Consumer failed to start, queue=" + queue + ",tags=" + tags, e);
			// Returning here keeps the polling thread from starting on a consumer that never ran.
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends once shutdown makes isRunning false, and the thread then exits.
				while (consumer.isRunning()) {
					try {
						// poll waits at most 1000 ms, so isRunning is checked about once a second.
						// An empty list goes through process without calling any processor. The
						// boolean result is not used on this path.
						process(consumer.poll(1000), processors);
					} catch (IllegalStateException e) {
						// shut down while polling
					}
				}
			}
		}, "MsgFrame_Pull_" + queue).start();
	}

	/**
	 * Shuts down every consumer of this queue whatever subject and tag are passed. After the lists
	 * are cleared, a later subscribe starts fresh consumers.
	 */
	public void unsubscribe(String subject, String tag) {
		for (DefaultMQPushConsumer consumer : pushConsumers) {
			consumer.shutdown();
		}
		for (DefaultLitePullConsumer consumer : pullConsumers) {
			consumer.shutdown();
		}
		pushConsumers.clear();
		pullConsumers.clear();
	}

	public String getSubject() {
		return subject;
	}

	public String getQueue() {
		return queue;
	}

	public String getTag() {
		return tag;
	}

	// RocketMQ refuses some characters in a group name
	private String groupName(String tags) {
		// \w keeps letters, digits and underscore. For example, queue svc_q with tags * gives
		// svc_q__, and push_q1 with A||B gives push_q1_A__B, so each tag expression on a queue
		// gets its own group.
		return (queue + "_" + tags).replaceAll("[^\\w-]", "_");
	}

	/**
	 * Calls every processor on every message, in order. The first exception skips the remaining
	 * processors and messages and yields false.
	 */
	private static boolean process(List<MessageExt> msgs, IConsumerProcessor[] processors) {
		try {
			for (MessageExt msg : msgs) {
				for (IConsumerProcessor processor : processors) {
					processor.process(msg);
				}
			}
			return true;
		} catch (Exception e) {
			log.error("Message processing failed", e);
			return false;
		}
	}

	/**
	 * Each trimmed name is built with its no-argument constructor. Any failure, such as a missing
	 * class, a class that is not an IConsumerProcessor or an inaccessible constructor, yields null
	 * rather than a partial array. An empty name array gives an empty processor array, whose
	 * consumer acknowledges messages without handing them on.
	 */
	private static IConsumerProcessor[] newProcessors(String[] subclass) {
		IConsumerProcessor[] processors = new IConsumerProcessor[subclass.length];
		try {
			for (int i = 0; i < subclass.length; i++) {
				processors[i] = (IConsumerProcessor) Class.forName(subclass[i].trim()).newInstance();
			}
			return processors;
		} catch (Exception e) {
			log.error("Processor class not instantiated", e);
			return null;
		}
	}
}
