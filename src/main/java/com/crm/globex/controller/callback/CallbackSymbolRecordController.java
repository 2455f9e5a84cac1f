/*
 * Consumes symbol-related callbacks from six JMS queues and forwards each one to the risk service
 * for that symbol setting. Each listener parses the payload into the entity type for its queue and
 * stops with a console line if that yields null. It calls the service only when the route type
 * equals the one value that queue accepts. Live and demo symbol updates share SymbolCallbackEntity
 * and RiskSymbolRecordService.callbackSymbol. Trader-date and quote-date callbacks share
 * SymbolDateUpdateCallbackEntity but go to separate services.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskSymbolGtcPendingService;
import com.crm.globex.service.RiskSymbolLeverageService;
import com.crm.globex.service.RiskSymbolQuoteDateService;
import com.crm.globex.service.RiskSymbolRecordService;
import com.crm.globex.service.RiskSymbolTraderDateService;
import com.crm.rely.backend.core.entity.manager.callback.SymbolCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolGtcPendingUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolLeverageUpdateCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/risk/symbol")
public class CallbackSymbolRecordController {
    /**
     * Receives both live and demo symbol updates, so its callbackSymbol must accept entities from
     * either queue.
     */
    @Autowired
    private RiskSymbolRecordService riskSymbolRecordService;
    @Autowired
    private RiskSymbolLeverageService riskSymbolLeverageService;
    @Autowired
    private RiskSymbolGtcPendingService riskSymbolGtcPendingService;

    /**
     * The trader-date and quote-date services take the same entity type; only the queue and route
     * type tell their messages apart.
     */
    @Autowired
    private RiskSymbolTraderDateService riskSymbolTraderDateService;
    @Autowired
    private RiskSymbolQuoteDateService riskSymbolQuoteDateService;

    /**
     * 品种修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "UPDATE_SYMBOL_CALLBACK")
    public void callbackSymbolLive(String content) throws Exception {
        SymbolCallbackEntity callbackEntity = JSON.parseObject(content, SymbolCallbackEntity.class);
        // A payload that parses to null is printed with its raw text and dropped.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        SYMBOL_UPDATE:品种修改
        switch (callbackEntity.getData().getRouteType()) {
            case "SYMBOL_UPDATE":
                riskSymbolRecordService.callbackSymbol(callbackEntity);
                break;
        }
    }

    /**
     * 品种pending信息回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "SYMBOL_GTC_PENDING_CALLBACK")
    public void callbackSymbolGtcPending(String content) throws Exception {
        // Parsed into the GTC pending entity, whose data carries the route type checked below.
        SymbolGtcPendingUpdateCallbackEntity callbackEntity = JSON.parseObject(content, SymbolGtcPendingUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        SYMBOL_GTC_PENDING:pending信息维护
        switch (callbackEntity.getData().getRouteType()) {
            case "SYMBOL_GTC_PENDING":
                riskSymbolGtcPendingService.callbackSymbolGtcPendingUpdate(callbackEntity);
                break;
        }
    }

    /**
     * 交易时间修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "UPDATE_SYMBOL_TRADER_DATE_INFO_CALLBACK")
    public void callbackSymbolTraderDate(String content) throws Exception {
        // Uses the same entity type as the quote-date listener below; only the queue and the
        // accepted route type differ.
        SymbolDateUpdateCallbackEntity callbackEntity = JSON.parseObject(content, SymbolDateUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        SYMBOL_TRADER_DATE:交易时间维护
        switch (callbackEntity.getData().getRouteType()) {
            case "SYMBOL_TRADER_DATE":
                riskSymbolTraderDateService.callbackSymbolTraderDateUpdate(callbackEntity);
                break;
        }
    }

    /**
     * 报价时间修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "UPDATE_SYMBOL_QUOTE_DATE_INFO_CALLBACK")
    public void callbackSymbolQuoteDate(String content) throws Exception {
        // Parsed into the same date entity as trader-date callbacks.
        SymbolDateUpdateCallbackEntity callbackEntity = JSON.parseObject(content, SymbolDateUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        SYMBOL_QUOTE_DATE:报价时间维护
        switch (callbackEntity.getData().getRouteType()) {
            case "SYMBOL_QUOTE_DATE":
                riskSymbolQuoteDateService.callbackSymbolQuoteDateUpdate(callbackEntity);
                break;
        }
    }

    /**
     * 模拟品种修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "DEMO_UPDATE_SYMBOL_CALLBACK")
    public void callbackSymbolDemo(String content) throws Exception {
        // Demo payloads go through the same parse and service method as live ones; only the
        // accepted route type differs.
        SymbolCallbackEntity callbackEntity = JSON.parseObject(content, SymbolCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        DEMO_SYMBOL_UPDATE:品种修改
        switch (callbackEntity.getData().getRouteType()) {
            case "DEMO_SYMBOL_UPDATE":
                riskSymbolRecordService.callbackSymbol(callbackEntity);
                break;
        }
    }

    /**
     * 品种杠杆修改回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "SYMBOL_LEVERAGE_CALLBACK")
    public void callbackSymbolLeverageLive(String content) throws Exception {
        // Leverage updates have their own entity type and service and share no state with the
        // other symbol listeners.
        SymbolLeverageUpdateCallbackEntity callbackEntity = JSON.parseObject(content, SymbolLeverageUpdateCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        SYMBOL_LEVERAGE:多杠杆校验
        switch (callbackEntity.getData().getRouteType()) {
            case "SYMBOL_LEVERAGE":
                riskSymbolLeverageService.callbackSymbolLeverageUpdate(callbackEntity);
                break;
        }
    }
}
