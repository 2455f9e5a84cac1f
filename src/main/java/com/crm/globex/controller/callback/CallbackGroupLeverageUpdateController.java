/*
 * Listens on GROUP_LEVERAGE_CALLBACK and parses each message into a group-leverage callback
 * entity. It passes the entity to RiskGroupLeverageService only when the route type is
 * GROUP_LEVERAGE. A payload that parses to null is printed and dropped, and any other route type
 * is consumed silently.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskGroupLeverageService;
import com.crm.rely.backend.core.entity.manager.callback.GroupLeverageUpdateCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/group/leverage/update")
public class CallbackGroupLeverageUpdateController {
    /**
     * Besides this listener, the same service type also takes the EMAIL_SEND mail callback in the
     * mail controller.
     */
    @Autowired
    private RiskGroupLeverageService riskGroupLeverageService;

    /**
     * 分组杠杆修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "GROUP_LEVERAGE_CALLBACK")
    public void callbackAutomaticUpdateUser(String content) throws Exception {
        GroupLeverageUpdateCallbackEntity callbackEntity = JSON.parseObject(content, GroupLeverageUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
        // String switch matching is exact and case-sensitive, so "group_leverage" would reach no
        // handler.
        switch (callbackEntity.getData().getRouteType()) {
            case "GROUP_LEVERAGE":
                riskGroupLeverageService.callbackGroupLeverageUpdate(callbackEntity);
                break;
        }
    }
}
