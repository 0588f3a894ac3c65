/*
 * Reacts to a change of the configuration file at the path given by msgframe.config.path by
 * stopping the consumer service, loading the new configuration into the shared ContainerModel, and
 * starting the consumers again with the arguments they were last started with. It acts only after
 * a subscribe call has set the shared consumed flag in AmberUtil.
 */
package com.ai.aif.msgframe.amber.callback.consumer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.consumer.MfServiceStartup;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 队列管理后台配置修改
 *
 */
@AmberUpdate("{msgframe.config.path}")
public class AmberConfigCallBack implements IAmbUpListener {

    private static final Logger log = LoggerFactory.getLogger(AmberConfigCallBack.class);

    @Override
    public void reload(InputStream inputStream) {
        // compareAndSet(true, true) succeeds only when the flag is already true, which
        // MfConsumerClient.subscribe sets, so before any subscription a change is ignored and the
        // new configuration is not loaded.
        if (AmberUtil.getIsconsumed().compareAndSet(true, true)) {
            try {
                log.error("配置文件发生修改和动态生效操作，开始停止消费者订阅......");
                MfServiceStartup.shutdown();
                log.error("消费者订阅停止成功,开始更新配置");
                ContainerModel.getInstance().updateConfig(inputStream);

            } catch (MsgFrameClientException e) {
                log.error("消费者停止失败", e);

            }

            // This runs after the catch as well, so consumers are restarted even when shutdown or
            // updateConfig threw.
            log.error("配置更新成功，开始重启消费者");
            MfServiceStartup.main(MfServiceStartup.getSubscribeArgs());
            log.error("消费者订阅重启成功");
        }
    }

}
