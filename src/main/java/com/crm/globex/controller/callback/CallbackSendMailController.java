/*
 * Consumes mail-send callbacks from EMAIL_SEND_CALLBACK and routes each one by its route type to
 * one of two services. EMAIL_SEND goes to the group-leverage service, and EMAIL_SEND_LEVERAGE_RULE
 * goes to the leverage-record service. Both services receive the same entity type, so the route
 * type alone decides which one handles a message.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskGroupLeverageService;
import com.crm.globex.service.RiskLeverageRecordService;
import com.crm.rely.backend.core.entity.manager.callback.SendMailCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/send/mail")
public class CallbackSendMailController {
    @Autowired
    private RiskGroupLeverageService riskGroupLeverageService;
    /**
     * Handles the EMAIL_SEND_LEVERAGE_RULE route; the field name does not follow its type name.
     */
    @Autowired
    private RiskLeverageRecordService leverageRecordService;

    /**
     * 邮件发送回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "EMAIL_SEND_CALLBACK")
    public void callbackAutomaticUpdateUser(String content) throws Exception {
        SendMailCallbackEntity callbackEntity = JSON.parseObject(content, SendMailCallbackEntity.class);
        // A payload that parses to null is printed and dropped.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        // Route types other than the two cases are consumed with no effect.
        switch (callbackEntity.getData().getRouteType()) {
            case "EMAIL_SEND":
                riskGroupLeverageService.callbackSendMail(callbackEntity);
                break;
            case "EMAIL_SEND_LEVERAGE_RULE":
                leverageRecordService.callbackSendMail(callbackEntity);
                break;
        }
    }
}
