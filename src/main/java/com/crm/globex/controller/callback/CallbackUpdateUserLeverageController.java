/*
 * Consumes the leverage info callback queue, parsing each JSON payload into an
 * AccountLeverageUpdateCallbackEntity and passing route USER_LEVERAGE_RISK_RULE_INFO to the
 * leverage record service; null parses are printed and dropped, other routes ignored.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskLeverageRecordService;
import com.crm.rely.backend.core.entity.manager.callback.AccountLeverageUpdateCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/update/user/leverage")
public class CallbackUpdateUserLeverageController {

    @Autowired
    private RiskLeverageRecordService riskLeverageRecordService;

    /**
     * synchronized locks on this controller instance, so even when the container runs several
     * consumers, leverage callbacks reach the service one at a time.
     */
    @JmsListener(destination = "USER_LEVERAGE_INFO_CALLBACK")
    public synchronized void callbackAutomaticUpdateUser(String content) throws Exception {
        AccountLeverageUpdateCallbackEntity callbackEntity = JSON.parseObject(content, AccountLeverageUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()) {
            case "USER_LEVERAGE_RISK_RULE_INFO":
                riskLeverageRecordService.callbackUpdateLeverage(callbackEntity);
                break;
            default:
                break;
        }
    }

}
