/*
 * Consumes JMS password callback messages from two queues, parses each JSON payload with fastjson
 * into a callback entity, and hands it to one injected service chosen by the payload's route type.
 * The first listener covers master and investor password changes and resets, including merchant
 * accounts; the second covers password verification. A payload that parses to null is printed to
 * standard output and discarded, and route types with no case are dropped without output. The
 * class keeps no state between messages beyond the injected services.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.AccountDealPasswordChangeService;
import com.crm.globex.service.AccountDealPasswordResetService;
import com.crm.globex.service.AccountInvestorPasswordChangeService;
import com.crm.globex.service.AccountPasswordVerifyService;
import com.crm.globex.service.MerchantLoginSubscribeService;
import com.crm.globex.service.MerchantLoginUnsubscribeService;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordVerifyCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/password")
public class CallbackUpdatePasswordController {

    @Autowired
    private AccountDealPasswordChangeService accountDealPasswordChangeService;
    @Autowired
    private AccountDealPasswordResetService accountDealPasswordResetService;
    @Autowired
    private AccountInvestorPasswordChangeService accountInvestorPasswordChangeService;
    @Autowired
    private AccountPasswordVerifyService accountPasswordVerifyService;
    @Autowired
    private MerchantLoginSubscribeService subscribeService;
    @Autowired
    private MerchantLoginUnsubscribeService unsubscribeService;

    /**
     * Listener for the password update queue; the route type picks the service, so
     * USER_RECORD_MASTER_PASSWORD_REST_UPDATE, for example, reaches the reset service's
     * callbackAutomaticDealRest. Exceptions thrown by a service propagate out to the JMS listener
     * container.
     */
    @JmsListener(destination = "USER_RECORD_PASSWORD_UPDATE_CALLBACK")
    public void callbackAutomaticDealChange(String content) throws Exception {
        AccountPasswordCallbackEntity callbackEntity = JSON.parseObject(content, AccountPasswordCallbackEntity.class);
        // A null parse result ends handling here, after the raw content is printed, so no service
        // is called.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            //添加路由类型
            case "USER_RECORD_MASTER_PASSWORD_CHANGE_UPDATE":
                accountDealPasswordChangeService.callbackAutomaticDealChange(callbackEntity);
                break;

            case "USER_RECORD_MASTER_PASSWORD_REST_UPDATE":
                accountDealPasswordResetService.callbackAutomaticDealRest(callbackEntity);
                break;

            case "USER_RECORD_INVESTOR_PASSWORD_REST_UPDATE":
                accountInvestorPasswordChangeService.callbackAutomaticInvestorPasswordChange(callbackEntity);
                break;

            // Merchant master password changes and resets go to the merchant login subscribe and
            // unsubscribe services respectively, not to the account services above.
            case "USER_RECORD_MERCHANT_MASTER_PASSWORD_CHANGE_UPDATE":
                subscribeService.callbackChange(callbackEntity);
                break;

            case "USER_RECORD_MERCHANT_MASTER_PASSWORD_REST_UPDATE":
                unsubscribeService.callbackRest(callbackEntity);
                break;

            default:
                break;
        }
    }

    /**
     * Listener for the verify queue; only route type USER_PASSWORD_VERIFY_CALLBACK, the same text
     * as the queue name, reaches the verify service, and any other route is ignored.
     */
    @JmsListener(destination = "USER_PASSWORD_VERIFY_CALLBACK")
    public void callbackAutomaticVerify(String content) throws Exception {
        AccountPasswordVerifyCallbackEntity callbackEntity = JSON.parseObject(content, AccountPasswordVerifyCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            //添加路由类型
            case "USER_PASSWORD_VERIFY_CALLBACK":
                accountPasswordVerifyService.callbackAutomaticAccountPasswordVerify(callbackEntity);
                break;

            default:
                break;
        }
    }

}
