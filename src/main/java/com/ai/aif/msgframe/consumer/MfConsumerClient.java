/*
 * Subscribes consumer implementations to topics, rejecting a subscription whose tags overlap tags
 * already registered for the same topic, then picks consumer models from the topic's destination
 * by physical queue or by tag and pull- or push-subscribes them according to the matching
 * subscribe configuration. If some brokers of the destination are down when subscribing, the
 * parameters are kept and a lazily started scheduled task checks every 5 seconds for recovered
 * brokers and subscribes their consumers. Every subscribed model is appended to modelList, which
 * unsubscribe walks to stop consumers before stopping the checker and clearing both registries.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.scribe.ScribeParam;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfConsumerClient {
	private static final Logger log = LoggerFactory.getLogger(MfConsumerClient.class);
	private static final ContainerModel CONTAINER = ContainerModel.getInstance();
	/**
	 * 每个队列的订阅信息
	 */
	private static volatile Map<String, Set<String>> SUBSCRIBE_MAP = new HashMap<String, Set<String>>();

	/**
	 * Subscribe parameters for topics that had down brokers, read by the recovery task; entries
	 * are removed only when unsubscribe clears the map.
	 */
	private static ConcurrentHashMap<ScribeParam, SubjectModel> scribesForDownBrokers = new ConcurrentHashMap<ScribeParam, SubjectModel>();

	/**
	 * 该参数主要是为了服务停的时保存对应的消费者的信息。
	 *
	 */
	private static List<ConsumerModel> modelList = new CopyOnWriteArrayList<ConsumerModel>();

	/**
	 * Created on the first subscribe that finds a down broker and set back to null by unsubscribe,
	 * so a later failure can start a new one.
	 */
	private static ScheduledExecutorService scheduledExecutor = null;

	/**
	 * 订阅消息
	 * 
	 * @param topicName
	 *            订阅队列名称
	 * @param tags
	 *            tags
	 * @param subclass
	 *            实现订阅接口类
	 */
	public static void subscribe(String topicName, String tags,String ... subclass) {
		// With no subscribe configuration and no physical queues, the configuration is looked up
		// by topic and the models are chosen by tags.
		subscribe(topicName, tags, null,null, subclass);
	}
		
	/**
	 * A non-empty physicalQueue list selects models by queue instead of by tags; a null scribe is
	 * replaced by the first configured subscribe whose destination equals the topic.
	 */
	public static void subscribe(String topicName, String tags, Subscribes.Subscribe scribe,List<String> physicalQueue,String ... subclass) {
		//标识订阅状态改变
		AmberUtil.getIsconsumed().compareAndSet(false, true);
		
		// 默认如果不设置过滤条件，则为“ * ”。
		if (StringUtils.isEmpty(tags)) {
			// "*" conflicts with every other tag in checkSubscribe, so a default subscription
			// excludes any further one on the same topic.
			tags = "*";
		}
		log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
		try {
			List<ConsumerModel> models = null;
			// 检测订阅关系是否存在
			checkSubscribe(topicName, tags);

			SubjectModel subjectModel = CONTAINER.findDestination(topicName);
			//该参数用于处理当部分broker宕机而导致消费者订阅失败的情况下，启动检查broker是否正常的条件 首先判断是否有宕机的
			ScribeParam parm = new ScribeParam();
			parm.setSubject(topicName);
			parm.setRealQueues(physicalQueue);
			parm.setSubclass(subclass);
			parm.setScribe(scribe);
			parm.setTag(tags);
			// Down brokers are registered for recovery before models are looked up, so the
			// recovery task is set up even if this call returns early below.
			checkFailbrokers(parm, subjectModel);
			if (null != physicalQueue && !physicalQueue.isEmpty()) {
					models = subjectModel.findConsumerModel(physicalQueue);
			} else {
				// Tags are split on the literal "||", so "A||B" selects models for "A" and for
				// "B".
				models = subjectModel.findConsumerModel(tags.split("\\|\\|"));
			}
			
			// The tags registered by checkSubscribe remain in SUBSCRIBE_MAP here, so repeating the
			// same tags for this topic is later rejected as a conflict.
			if(null == models || models.isEmpty()){
				log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
				return;
			}else{
				if (null == scribe) {
					for (Subscribes.Subscribe s : ContainerModel.getCfg().getSubscribes().getSubscribeArray()) {
						if (s.getSubDestination().equals(topicName)) {
							scribe = s;
							break;
						}
					}
				}
				
				if(null != scribe){
					// Only the exact consume type "pull" uses pullSubscribe; any other value uses
					// pushSubscribe.
					if (scribe.getConsumeType().toString().equals("pull")) {
						for (ConsumerModel model : models) {
							model.pullSubscribe(tags, scribe, subclass);
							modelList.add(model);
						}
					} else {
						for (ConsumerModel model : models) {
							model.pushSubscribe(tags, scribe, subclass);
							modelList.add(model);
						}
					}
					
					log.info("订阅主题成功，destination={},tags={}", topicName, tags);
				}else{
					log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
				}
			}
			
			
		} catch (MsgFrameClientException e) {
			// This includes the conflict thrown by checkSubscribe; it is logged and not rethrown,
			// so the caller cannot tell the subscription failed.
			log.error("订阅主题失败，destination=" + topicName + ",tags=" + tags, e);
		}
	}

	/**
	 * @param topicName
	 * @param tags
	 * @param subclass
	 */
	public static void subscribe(String topicName, String tags,IConsumerProcessor ... subclass) {
		// 标识订阅状态改变
		AmberUtil.getIsconsumed().compareAndSet(false, true);

		// 默认如果不设置过滤条件，则为“ * ”。
		if (StringUtils.isEmpty(tags)) {
			tags = "*";
		}
		log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
		try {
			// 检测订阅关系是否存在
			checkSubscribe(topicName, tags);
			SubjectModel subjectModel = CONTAINER.findDestination(topicName);
			ScribeParam parm = new ScribeParam();
			parm.setSubject(topicName);
			parm.setSubclassProcessor(subclass);
			parm.setTag(tags);
			checkFailbrokers(parm, subjectModel);
			// This variant always selects models by tags and takes the subscribe configuration
			// only from the loaded configuration.
			List<ConsumerModel> models = subjectModel.findConsumerModel(tags.split("\\|\\|"));
			
			if(null == models || models.isEmpty()){
				log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
				return;
			}
			
			Subscribes.Subscribe scribe = null;
			for (Subscribes.Subscribe s : ContainerModel.getCfg().getSubscribes().getSubscribeArray()) {
				if (s.getSubDestination().equals(topicName)) {
					scribe = s;
					break;
				}
			}
			
			if(null != scribe){
				if (scribe.getConsumeType().toString().equals("pull")) {
					for (ConsumerModel consumerModel : models) {
						consumerModel.pullSubscribe(tags, scribe, subclass);
						modelList.add(consumerModel);
					}
				} else {
					for (ConsumerModel consumerModel : models) {
						consumerModel.pushSubscribe(tags, scribe, subclass);
						modelList.add(consumerModel);
					}
				}
				
				log.info("订阅主题成功，destination={},tags={}", topicName, tags);
			}else{
				log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
			}
			
		} catch (MsgFrameClientException e) {
			log.error("订阅主题失败，destination=" + topicName + ",tags=" + tags, e);
		}
	}

	/**
	 * 检测订阅关系是否存在
	 * 
	 * @param topicName
	 * @param tags
	 */
	private static void checkSubscribe(String topicName, String tags) throws MsgFrameClientException {

		// 首先查询一把，让其尽快返回
		if (!SUBSCRIBE_MAP.containsKey(topicName)) {
			// Double-checked so that only one thread creates a topic's entry; the first subscriber
			// registers its tags and skips the conflict check.
			synchronized (SUBSCRIBE_MAP) {
				if (!SUBSCRIBE_MAP.containsKey(topicName)) {
					// 先新加进去。
					Set<String> s = new HashSet<String>();
					s.add(tags);
					SUBSCRIBE_MAP.put(topicName, s);
					return;
				}
			}
		}

		// 有订阅关系，需要检测是否已经订阅，若已经订阅则判断是否新增意义不同TAGS
		Set<String> existSet = SUBSCRIBE_MAP.get(topicName);
		// Two tag strings conflict when any single tag is equal after trimming or either side is
		// "*": existing "A||B" with new "B" throws, existing "A" with new "C" passes and stores
		// "C".
		for (String existTags : existSet) {

			String[] existArr = existTags.split("\\|\\|");
			String[] currArr = tags.split("\\|\\|");

			for (String t1 : existArr) {
				for (String t2 : currArr) {
					if (t1.trim().equals(t2.trim()) || "*".equals(t1.trim()) || "*".equals(t2.trim())) {
						throw new MsgFrameClientException("存在互斥的订阅关系，队列名称：" + topicName + " 请求的订阅关系:" + tags
								+ " 存在的订阅关系:" + existTags);
					}
				}
			}

		}

		// 执行到这说明没有重复，存储新增TAG
		for (String t2 : tags.split("\\|\\|")) {
			// Tags are stored one by one so later checks compare them individually.
			SUBSCRIBE_MAP.get(topicName).add(t2);
		}

	}
	//有宕机的broker时，定时检查其是否恢复，并为恢复的broker重新启动对应的消费者
	private static void checkFailbrokers(final ScribeParam parms,SubjectModel subjectModel) {
		// A non-empty result means some broker of this destination was down at subscribe time.
		List<BrokerModel> brokerList = subjectModel.getFailBrokers(new CopyOnWriteArrayList<BrokerModel>());
		if (brokerList.size() > 0) {
			parms.setFailBrokers(brokerList);
			scribesForDownBrokers.put(parms, subjectModel);
			// Only the first failure starts the checker; later ones just add their parameters to
			// the map it reads.
			if (scheduledExecutor == null) {

				scheduledExecutor = Executors.newScheduledThreadPool(6,
						new ThreadFactoryImpl("Check_DouwnBroker_ForConsumer_"));

				// Starts 10 seconds after creation and repeats every 5 seconds over all stored
				// parameters.
				scheduledExecutor.scheduleAtFixedRate(new Runnable() {

					@Override
					public void run() {
						for (Map.Entry<ScribeParam, SubjectModel> entry : scribesForDownBrokers.entrySet()) {
							ScribeParam scribeParamTmp = entry.getKey();
							try {
								// Recovered brokers are those recorded as failed at subscribe time
								// that are absent from the destination's current failed list.
								List<BrokerModel> recoverBrokers = getRecoverBroker(scribeParamTmp.getFailBrokers(),CONTAINER.findDestination(scribeParamTmp.getSubject()).getFailBrokers(new ArrayList<BrokerModel>()));
								if (recoverBrokers.size() > 0) {
									List<ConsumerModel> list = new ArrayList<ConsumerModel>();
									for (BrokerModel brokerModel : recoverBrokers) {
										// Brokers without consumers are skipped; matches from the
										// others are collected into one list.
										if (brokerModel.getConsumers().size() > 0) {
											try {
												if(scribeParamTmp.getRealQueues() != null){
													brokerModel.findConsumerModel(list, scribeParamTmp.getRealQueues());
												}else{
													brokerModel.findConsumerModel(list, scribeParamTmp.getTag().split("\\|\\|"));
												}
											} catch (MsgFrameClientException e) {
												// The error is logged and the loop continues with
												// the remaining recovered brokers.
												log.error(scribeParamTmp.getSubject()+"主题找不到单个过滤条件,physicalQueue="+scribeParamTmp.getRealQueues());
											}
										}
									}
									startRecoverConsumer(list,scribeParamTmp );
									// Removing the recovered brokers keeps them from being
									// subscribed again on the next run; the entry stays with a
									// shorter or empty failed list.
									scribeParamTmp.getFailBrokers().removeAll(recoverBrokers);
								}
							} catch (MsgFrameClientException e1) {
								log.error("启动已经恢复broker对应的消费者出现异常", e1);
							}
						}
					}
				}, 10, 5, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Copies the old list and removes every entry equal to one in the new list: old [b1, b2], new
	 * [b2] gives [b1].
	 */
	private static List<BrokerModel> getRecoverBroker(List<BrokerModel> oldBrokers,List<BrokerModel> newBrokers){
		List<BrokerModel> resultList = new ArrayList<BrokerModel>(
				oldBrokers);
		resultList.removeAll(newBrokers);

		return resultList;
	}
	/**
	 * 在停止消费者的时候保存订阅的主题相关的信息，用来处理当部分broker宕机而导致消费者订阅失败的broker重启之后的
	 * 重新订阅
	 * @param models
	 * @param scribeParamTmp
	 * @return
	 */
	public static boolean startRecoverConsumer(List<ConsumerModel> models, ScribeParam scribeParamTmp) {
		
		// Returns false when no model was found, leaving subscription to a later run.
		if(null == models || models.isEmpty()){
			return false;
		}
		 else{
				Subscribes.Subscribe  scribe = scribeParamTmp.getScribe();
				if (null == scribe) {
					for (Subscribes.Subscribe s : ContainerModel.getCfg().getSubscribes().getSubscribeArray()) {
						if (s.getSubDestination().equals(scribeParamTmp.getSubject())) {
							scribe = s;
							break;
						}
					}
				}
				
				if(null != scribe){
					if (scribe.getConsumeType().toString().equals("pull")) {
						for (ConsumerModel model : models) {
							// In pull mode both a class-name set and a processor set each
							// subscribe the model; in push mode the class names take precedence.
							if(scribeParamTmp.getSubclass() != null){
								model.pullSubscribe(scribeParamTmp.getTag(), scribe, scribeParamTmp.getSubclass());
								modelList.add(model);
							}
							
							if(scribeParamTmp.getSubclassProcessor() != null){
								model.pullSubscribe(scribeParamTmp.getTag(), scribe, scribeParamTmp.getSubclassProcessor());
								modelList.add(model);
							}
						}
					} else {
						for (ConsumerModel model : models) {
							if(scribeParamTmp.getSubclass() != null){
								model.pushSubscribe(scribeParamTmp.getTag(), scribe, scribeParamTmp.getSubclass());
								modelList.add(model);
							}else if(scribeParamTmp.getSubclassProcessor() != null){
								model.pushSubscribe(scribeParamTmp.getTag(), scribe, scribeParamTmp.getSubclassProcessor());
								modelList.add(model);
							}
						}
					}
					
					log.info("订阅主题成功，destination={},tags={}", scribeParamTmp.getSubject(), scribeParamTmp.getTag());
					// Returns true whenever a subscribe configuration was found, even if neither
					// subclass form was set.
					return true;
				}else{
					log.error("警告：找不到主题的订阅信息，destination={},tags={}", scribeParamTmp.getSubject(), scribeParamTmp.getTag());
					return false;
				}
			}
	   
	}
	
	/**
	 * Returns the shared list itself, so callers see later additions.
	 */
	public static List<ConsumerModel> getModelList(){
		return modelList;
	}
	
	
	/**
	 * The arguments are not used; every model in modelList is unsubscribed with its own subject
	 * and tag, and an error on one does not stop the rest.
	 */
	public static void unsubscribe(String topicName,String tags){
		for(ConsumerModel model:modelList){
			try {
				model.unsubscribe(model.getSubject(),model.getTag());
			} catch (Exception e) {
				log.error("消费者停止出现异常",e);
				
			}
		}
		if(scheduledExecutor != null){
			try {
				// shutdownNow interrupts a running check; resetting to null lets the next failure
				// create a new checker.
				scheduledExecutor.shutdownNow();
				scheduledExecutor = null;
			} catch (Exception e) {
				log.error("停止宕机broker检查线程出现中断异常",e);
			}
		}
		scribesForDownBrokers.clear();
		// Clearing the tag registry lets the same tags be subscribed again after a restart without
		// a conflict.
		getSubscribeMap().clear();
	}
	
	
	   public static void main(String ... args){
	    	// Delegates to the service startup with the given arguments.
	    	MfServiceStartup.main(args);
	    }
	   
	   protected static Map<String, Set<String>> getSubscribeMap(){
	    	return SUBSCRIBE_MAP;
	    }
}
