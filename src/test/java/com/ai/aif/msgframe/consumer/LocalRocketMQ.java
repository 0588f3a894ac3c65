/*
 * Runs a RocketMQ name server and a broker inside the test JVM and sends single messages for the
 * consumer tests. start runs at most once per broker name: it wipes that broker's store, brings up
 * the name server and then the broker, and returns only after the broker's route is registered.
 * send uses a new producer for each message.
 */
package com.ai.aif.msgframe.consumer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

// main("9876", "10911", "broker-a"): a name server and broker in this JVM; main("send", nameServer, topic, tag, body)
public class LocalRocketMQ {

	/**
	 * Names already started in this JVM, guarded by the synchronized start and never removed.
	 */
	private static final Set<String> started = new HashSet<String>();

	public static void main(String... args) throws Exception {
		// Any first argument other than send must be a number, or parseInt throws.
		if ("send".equals(args[0])) {
			send(args[1], args[2], args[3], args[4]);
		} else {
			start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		}
	}

	public static synchronized void start(int nameServerPort, int brokerPort, String name) throws Exception {
		// A repeated name returns at once, even when other ports are given.
		if (!started.add(name)) {
			return;
		}
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, "" + MQVersion.CURRENT_VERSION);
		// Raising the disk thresholds to 99% keeps a nearly full build disk from making the broker
		// refuse writes.
		System.setProperty("rocketmq.broker.diskSpaceWarningLevelRatio", "0.99");
		System.setProperty("rocketmq.broker.diskSpaceCleanForciblyRatio", "0.99");
		String home = "target/rocketmq/" + name;
		// Each start begins with an empty store, so messages from earlier runs are not delivered
		// again.
		UtilAll.deleteFile(new File(home));
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(nameServerPort);
		NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerName(name);
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr("127.0.0.1:" + nameServerPort);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(brokerPort);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(home);
		store.setStorePathCommitLog(home + "/commitlog");
		// 16 << 20 is 16 MiB per commit-log file, far below the default, which keeps test stores
		// small.
		store.setMappedFileSizeCommitLog(16 << 20);
		// The HA port is brokerPort + 1, 10912 for 10911, so broker-b on 10921 uses 10922 and
		// nothing collides.
		store.setHaListenPort(brokerPort + 1);
		store.setDiskMaxUsedSpaceRatio(95);
		BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		broker.initialize();
		broker.start();
		// Registers again every 200 ms until the name server has a route for the auto-create key
		// topic, so that when start returns, sends to topics that do not exist yet can be routed.
		while (null == namesrv.getRouteInfoManager().pickupTopicRouteData(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC)) {
			broker.registerBrokerAll(true, false, true);
			Thread.sleep(200);
		}
	}

	// a topic that does not exist yet is created with one queue
	public static void send(String nameServer, String topic, String tag, String body) throws Exception {
		DefaultMQProducer producer = new DefaultMQProducer("msgframe_test");
		producer.setNamesrvAddr(nameServer);
		// The name server as instance name keeps producers for different name servers in one JVM
		// apart.
		producer.setInstanceName(nameServer);
		producer.setDefaultTopicQueueNums(1);
		producer.start();
		try {
			producer.send(new Message(topic, tag, body.getBytes("UTF-8")));
		} finally {
			// The producer is shut down even when send throws.
			producer.shutdown();
		}
	}
}
