package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.asiainfo.msgframe.RulesDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules of destination_rule.xml: which queue of a destination holds a tag.
 */
public class CustomDestinationRule {

	private static volatile Map<String, String> rules = new HashMap<String, String>();

	public static void reloadRule(InputStream inputStream) throws MsgFrameClientException {
		try {
			Map<String, String> newRules = new HashMap<String, String>();
			for (RulesDocument.Rules.Rule rule : RulesDocument.Factory.parse(inputStream).getRules().getRuleArray()) {
				newRules.put(rule.getDestination() + "/" + rule.getTag(), rule.getQueue());
			}
			rules = newRules;
		} catch (Exception e) {
			throw new MsgFrameClientException("Destination rules not parsed", e);
		}
	}

	/**
	 * @return the queue of the rule for this tag of the destination, null when there is none
	 */
	public static String getQueue(String destination, String tag) {
		return rules.get(destination + "/" + tag);
	}
}
