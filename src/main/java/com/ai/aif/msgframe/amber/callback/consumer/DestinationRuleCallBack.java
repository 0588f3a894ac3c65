/*
 * Reacts to a change of destination_rule.xml by stopping the consumer service, reloading the
 * custom destination rules from the new content, and restarting the consumers with their last
 * subscribe arguments. Loading the class also initialises the environment configuration in
 * AmberUtil.
 */
package com.ai.aif.msgframe.amber.callback.consumer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.consumer.MfServiceStartup;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate("destination_rule.xml")
public class DestinationRuleCallBack implements IAmbUpListener {

    private static final Logger logger = LoggerFactory.getLogger(DestinationRuleCallBack.class);

    static {
        try {
            // The shared initialized flag lets the environment setup run at most once per process;
            // a failure is only logged, so the class still loads.
            if (AmberUtil.getInitialized().compareAndSet(false, true)) {
                logger.info("开始初始化msgframe amber配置。。。");
                AmberUtil.initEnvironmentConfig();
                logger.info("初始化msgframe amber配置成功");
            }
        } catch (Exception e) {
            logger.error("初始化msgframe amber配置错误，错误原因", e);
        }
    }

    @Override
    public void reload(InputStream inputStream) {
        // Unlike the configuration callback, this does not check whether any subscription exists,
        // so a rule change always stops and restarts the service.
        try {
            logger.error("配置文件发生修改和动态生效操作，开始停止消费者订阅......");
            MfServiceStartup.shutdown();
            logger.error("消费者订阅停止成功,开始更新配置");
            CustomDestinationRule.reloadRule(inputStream);
        } catch (Exception e) {
            logger.error("消费者停止失败", e);

        }

        // Reached after the catch too, so the restart happens even if shutdown or reloadRule
        // failed.
        logger.error("配置更新成功，开始重启消费者");
        MfServiceStartup.main(MfServiceStartup.getSubscribeArgs());
        logger.error("消费者订阅重启成功");

    }

}
