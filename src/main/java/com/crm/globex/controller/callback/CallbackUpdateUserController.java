/*
 * Consumes three JMS queues of account callbacks: account record updates, deleted-user records and
 * demo account updates. Each listener parses the JSON payload with fastjson into its entity type,
 * prints and discards a payload that parses to null, then switches on the payload's route type to
 * call one injected service. Route types with no case are ignored without output. The record
 * update queue fans out to three services, while the delete and demo queues each accept a single
 * route type.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.AccountLeverageService;
import com.crm.globex.service.CustomLoginDeleteRecordService;
import com.crm.globex.service.CustomLoginDemoService;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.RiskLoginValidService;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.UserDeleteCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/update/user")
public class CallbackUpdateUserController {

    @Autowired
    private CustomLoginService customLoginService;
    @Autowired
    private AccountLeverageService accountLeverageService;
    @Autowired
    private CustomLoginDemoService customLoginDemoService;
    @Autowired
    private RiskLoginValidService riskLoginValidService;
    @Autowired
    private CustomLoginDeleteRecordService customLoginDeleteRecordService;

    /**
     * USER_RECORD_UPDATE goes to the live login service, USER_RECORD_LEVERAGE_UPDATE to the
     * leverage service and USER_ENABLE_READ_ONLY_UPDATE to the risk login validity service; all
     * three receive the same AccountUpdateCallbackEntity.
     */
    @JmsListener(destination = "USER_RECORD_UPDATE_CALLBACK")
    public void callbackAutomaticUpdateUser(String content) throws Exception {
        AccountUpdateCallbackEntity callbackEntity = JSON.parseObject(content, AccountUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            //添加路由类型
            case "USER_RECORD_UPDATE":
                customLoginService.callbackAutomaticAccount(callbackEntity);
                break;

            case "USER_RECORD_LEVERAGE_UPDATE":
                accountLeverageService.callbackAutomaticLeverage(callbackEntity);
                break;

            case "USER_ENABLE_READ_ONLY_UPDATE":
                riskLoginValidService.callback(callbackEntity);
                break;

            default:
                break;
        }
    }
    /**
     * Delete payloads use their own entity type, UserDeleteCallbackEntity, and only the route
     * USER_RECORD_DELETE_INFO_CALLBACK is acted on.
     */
    @JmsListener(destination = "USER_RECORD_DELETE_INFO_CALLBACK")
    public void callbackAutomaticDeleteUpdateUser(String content) throws Exception {
        UserDeleteCallbackEntity callbackEntity = JSON.parseObject(content, UserDeleteCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            //添加路由类型
            case "USER_RECORD_DELETE_INFO_CALLBACK":
                customLoginDeleteRecordService.callbackAutomaticAccount(callbackEntity);
                break;

            default:
                break;
        }
    }

    /**
     * Demo updates share the AccountUpdateCallbackEntity shape with the live queue but go to the
     * demo login service, and only under route DEMO_USER_RECORD_UPDATE.
     */
    @JmsListener(destination = "DEMO_USER_RECORD_UPDATE_CALLBACK")
    public void callbackAutomaticUpdateUserDemo(String content) throws Exception {
        AccountUpdateCallbackEntity callbackEntity = JSON.parseObject(content, AccountUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            //添加路由类型
            case "DEMO_USER_RECORD_UPDATE":
                customLoginDemoService.callbackAutomaticAccount(callbackEntity);
                break;

            default:
                break;
        }
    }

}
