/*
 * Receives account-creation callbacks from JMS queues and sends them to the live or demo account
 * service. A live callback is parsed once only to check that it yields an entity. That entity is
 * then republished to USER_RECORD_CREATE_CALLBACKSY with a delay argument, and a second listener
 * on that queue dispatches it by route type to AccountApplyService. Demo callbacks arrive on their
 * own queue, skip the relay, and go straight to AccountApplyDemoService.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.AccountApplyDemoService;
import com.crm.globex.service.AccountApplyService;
import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;
import com.crm.rely.backend.service.MqSendService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/callback/create/user")
public class CallbackCreateUserController {
    /**
     * Reached only through the relay queue, so live creation callbacks get to it after the delayed
     * hop rather than straight away.
     */
    @Autowired
    private AccountApplyService accountApplyService;
    @Autowired
    private AccountApplyDemoService accountApplyDemoService;

    /**
     * Called only by the first listener to republish its parsed callback.
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * 账户创建回调，延迟转发到辅助MQ通道
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "USER_RECORD_CREATE_CALLBACK")
    public void callbackAutomaticCreateUser(String content) throws Exception {
        AccountCallbackEntity callbackEntity = JSON.parseObject(content, AccountCallbackEntity.class);
        // A payload that parses to null is printed with its raw text, and the message is consumed
        // without being relayed.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        // The parsed entity is sent rather than the original string, so the second listener parses
        // whatever form MqSendService writes; 120000L is the delay the Javadoc refers to.
        mqSendService.send("USER_RECORD_CREATE_CALLBACKSY", callbackEntity, 120000L);
    }

    /**
     * 账户创建回调辅助MQ通道
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "USER_RECORD_CREATE_CALLBACKSY")
    public void callbackSyAutomaticCreateUser(String content) throws Exception {
        AccountCallbackEntity callbackEntity = JSON.parseObject(content, AccountCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        // Only USER_RECORD_CREATE reaches the service; any other route type on the relay queue is
        // consumed with no effect.
        switch (callbackEntity.getData().getRouteType()) {
            case "USER_RECORD_CREATE":
                accountApplyService.callbackAutomaticAccount(callbackEntity);
                break;
        }
    }

    /**
     * 模拟账户创建回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "DEMO_USER_RECORD_CREATE_CALLBACK")
    public void callbackAutomaticCreateUserDemo(String content) throws Exception {
        AccountCallbackEntity callbackEntity = JSON.parseObject(content, AccountCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        // Demo messages must carry DEMO_USER_RECORD_CREATE, not the live route name, to reach the
        // demo service.
        switch (callbackEntity.getData().getRouteType()) {
            case "DEMO_USER_RECORD_CREATE":
                accountApplyDemoService.callbackAutomaticAccount(callbackEntity);
                break;
        }
    }
}
