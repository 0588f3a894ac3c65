/*
 * Integration tests of subscription through MfConsumerClient. They cover push and pull delivery by
 * tag, limits by physical queue, processor instances, rejected subscriptions, recovery of a broker
 * that was down, the service entry points, and reloads pushed through the Amber callbacks.
 * broker-a starts once for the class, and after each test MfServiceStartup.shutdown stops every
 * consumer. The static RECEIVED set keeps its contents across tests, so each test sends distinct
 * bodies.
 */
package com.ai.aif.msgframe.consumer;

import static com.ai.aif.msgframe.consumer.TestProcessor.RECEIVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.amber.callback.consumer.AmberConfigCallBack;
import com.ai.aif.msgframe.amber.callback.consumer.DestinationRuleCallBack;
import com.ai.aif.msgframe.common.ConsumerModel;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// each job through MfConsumerClient, against RocketMQ in this JVM and the test msgframe.xml
public class MfConsumerClientTest {

	/**
	 * Passed by name, so the bodies this processor receives land in the static RECEIVED set.
	 */
	static final String PROCESSOR = TestProcessor.class.getName();

	@BeforeClass
	public static void startRocketMQ() throws Exception {
		// start runs once per name, so broker-a is not started twice if several test classes share
		// the JVM.
		LocalRocketMQ.start(9876, 10911, "broker-a");
	}

	@After
	public void unsubscribe() {
		MfServiceStartup.shutdown();
	}

	@Test
	public void pushHandsTheSubscribedTagsToTheNamedProcessor() throws Exception {
		subscribeAOrBAndSendABC("push", "push_q1", "push_q2");
	}

	@Test
	public void pullHandsTheSubscribedTagsToTheNamedProcessor() throws Exception {
		subscribeAOrBAndSendABC("pull", "pull_q", "pull_q");
	}

	@Test
	public void physicalQueuesLimitWhatIsConsumed() throws Exception {
		// Tag * alone would select both push queues, and the queue list narrows it to push_q2, so
		// physical-1 must not arrive within a second after physical-2 has.
		MfConsumerClient.subscribe("push", "*", null, Arrays.asList("push_q2"), PROCESSOR);
		send("push_q1", "A", "physical-1");
		send("push_q2", "A", "physical-2");
		await(RECEIVED, "physical-2");
		Thread.sleep(1000);
		assertFalse(RECEIVED.contains("physical-1"));
	}

	@Test
	public void processorInstancesReceiveTheMessages() throws Exception {
		TestProcessor processor = new TestProcessor();
		// An instance records into its own received set, which processors of other tests never
		// touch.
		MfConsumerClient.subscribe("push", "B", processor);
		send("push_q2", "B", "instance-B");
		await(processor.received, "instance-B");
	}

	@Test
	public void conflictingOrUnconfiguredSubscriptionsStartNothing() {
		List<ConsumerModel> models = MfConsumerClient.getModelList();
		// An empty tag expression is expected to subscribe both push queues under tag *, and C,
		// which overlaps *, adds nothing.
		MfConsumerClient.subscribe("push", "", PROCESSOR);
		assertEquals(2, models.size());
		assertEquals("*", models.get(0).getTag());
		MfConsumerClient.subscribe("push", "C", PROCESSOR);
		assertEquals(2, models.size());

		MfServiceStartup.shutdown();
		// A||B takes both queues, B||C and * overlap it and add nothing, while C is disjoint from
		// A||B and adds one model per queue.
		MfConsumerClient.subscribe("push", "A||B", PROCESSOR);
		MfConsumerClient.subscribe("push", "B||C", PROCESSOR);
		MfConsumerClient.subscribe("push", "*", PROCESSOR);
		assertEquals(2, models.size());
		MfConsumerClient.subscribe("push", "C", PROCESSOR);
		assertEquals(4, models.size());

		// A destination missing from the configuration adds no models.
		MfConsumerClient.subscribe("missing", "A", PROCESSOR);
		assertEquals(4, models.size());
	}

	@Test
	public void consumersOfABrokerThatWasDownStartWhenItIsBack() throws Exception {
		TestProcessor processor = new TestProcessor();
		// Only broker-a runs at first, so both subscriptions start on rec_qa alone.
		MfConsumerClient.subscribe("recover", "A", PROCESSOR);
		MfConsumerClient.subscribe("recover", "B", processor);
		send("rec_qa", "A", "recover-a-A");
		send("rec_qa", "B", "recover-a-B");
		await(RECEIVED, "recover-a-A");
		await(processor.received, "recover-a-B");

		// Once broker-b is up, its consumers must start with each subscription's own processor,
		// the named class for A and the instance for B.
		LocalRocketMQ.start(9877, 10921, "broker-b");
		LocalRocketMQ.send("127.0.0.1:9877", "rec_qb", "A", "recover-b-A");
		LocalRocketMQ.send("127.0.0.1:9877", "rec_qb", "B", "recover-b-B");
		await(RECEIVED, "recover-b-A");
		await(processor.received, "recover-b-B");
		// Two subscriptions on two brokers with one queue each give four models.
		assertEquals(4, MfConsumerClient.getModelList().size());
	}

	@Test
	public void mainSubscribesTheNamedDestinationAndShutdownStopsIt() throws Exception {
		MfConsumerClient.main("svc");
		assertEquals("{svc=[A, B]}", MfConsumerClient.getSubscribeMap().toString());
		send("svc_q", "B", "service-1");
		await(RECEIVED, "service-1");

		MfServiceStartup.shutdown();
		assertTrue(MfConsumerClient.getModelList().isEmpty());
		// Nothing consumes for 3 s after shutdown. The new main uses the same group name and
		// resumes from the stored offset, so service-2 is delivered then.
		send("svc_q", "A", "service-2");
		Thread.sleep(3000);
		assertFalse(RECEIVED.contains("service-2"));
		MfConsumerClient.main("svc");
		await(RECEIVED, "service-2");
	}

	@Test
	public void configurationPushedByAmberIsApplied() throws Exception {
		MfConsumerClient.main("svc");
		String cfg = new String(Files.readAllBytes(Paths.get(getClass().getResource("/msgframe.xml").toURI())), "UTF-8");
		// Adds queue svc_q2 to destination svc by editing the test configuration text, and its
		// messages must then be consumed.
		new AmberConfigCallBack().reload(new ByteArrayInputStream(
				cfg.replace("\"svc_q\"/>", "\"svc_q\"/><queue name=\"svc_q2\"/>").getBytes("UTF-8")));
		send("svc_q2", "A", "config-1");
		await(RECEIVED, "config-1");

		// A truncated document fails to parse, and the svc_q2 subscription must keep working.
		new AmberConfigCallBack().reload(new ByteArrayInputStream("<cfg".getBytes("UTF-8")));
		send("svc_q2", "A", "config-2");
		await(RECEIVED, "config-2");
	}

	@Test
	public void destinationRulePushedByAmberKeepsTheTagToItsQueue() throws Exception {
		MfConsumerClient.main("rule");
		new DestinationRuleCallBack().reload(new ByteArrayInputStream(("<rules xmlns=\"http://msgframe.asiainfo.com\">"
				+ "<rule destination=\"rule\" tag=\"A\" queue=\"rule_q1\"/></rules>").getBytes("UTF-8")));
		// rule-2 is sent before rule-1, so once rule-1 has arrived plus another second, rule-2
		// would have shown up if A were still read from rule_q2.
		send("rule_q2", "A", "rule-2");
		send("rule_q1", "A", "rule-1");
		await(RECEIVED, "rule-1");
		Thread.sleep(1000);
		assertFalse(RECEIVED.contains("rule-2"));
	}

	// C goes first to the queue of A: once A and B have arrived, C was passed over
	private static void subscribeAOrBAndSendABC(String destination, String queue, String otherQueue) throws Exception {
		// For push the bodies go to two queues, while for pull queue and otherQueue are the same
		// single queue.
		MfConsumerClient.subscribe(destination, "A||B", PROCESSOR);
		send(queue, "C", destination + "-C");
		send(queue, "A", destination + "-A");
		send(otherQueue, "B", destination + "-B");
		await(RECEIVED, destination + "-A", destination + "-B");
		assertFalse(RECEIVED.contains(destination + "-C"));
	}

	private static void send(String queue, String tag, String body) throws Exception {
		LocalRocketMQ.send("127.0.0.1:9876", queue, tag, body);
	}

	// waits up to 40 s until every body has arrived
	private static void await(Set<String> received, String... bodies) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 40000;
		while (!received.containsAll(Arrays.asList(bodies)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// The failure message lists what did arrive, to show which body is missing.
		assertTrue(received + " lacks one of " + Arrays.toString(bodies), received.containsAll(Arrays.asList(bodies)));
	}
}
