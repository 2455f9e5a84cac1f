/*
 * Consumes trade-import and copy-trading callbacks from two queues and dispatches them by the
 * route type in the payload. The live listener sends one queue's messages to three services:
 * import records, single copy-trade open and close, and array copy-trade open and close. The demo
 * listener accepts only DEMO_IMPORT_TRSDE and sends it to the same import-record service method as
 * the live import route, so that method receives both live and demo entities.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskCopyTradeArrayService;
import com.crm.globex.service.RiskCopyTradeService;
import com.crm.globex.service.RiskImportTradeRecordService;
import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/risk/symbol/record")
public class CallbackImportTradeRecordController {
    /**
     * Shared by the live and demo listeners through the same callbackImportTrade method.
     */
    @Autowired
    private RiskImportTradeRecordService riskImportTradeRecordService;
    @Autowired
    private RiskCopyTradeService riskCopyTradeService;
    @Autowired
    private RiskCopyTradeArrayService riskCopyTradeArrayService;

    /**
     * 导入交易及跟单回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "IMPORT_TRSDE_CALLBACK")
    public void callbackSymbolLive(String content) throws Exception {
        ImportTradeCallbackEntity callbackEntity = JSON.parseObject(content, ImportTradeCallbackEntity.class);
        // A payload that parses to null is printed with its raw text and dropped before any
        // service is called.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        COPY_TRADE_OPEN:跟单开仓
//        COPY_TRADE_CLOSE:跟单平仓
//        COPY_TRADE_ARRAY_OPEN:阵列跟单开仓
//        COPY_TRADE_ARRAY_CLOSE:阵列跟单平仓
//        IMPORT_TRSDE:导入交易
        switch (callbackEntity.getData().getRouteType()) {
            case "IMPORT_TRSDE":
                riskImportTradeRecordService.callbackImportTrade(callbackEntity);
                break;
            case "COPY_TRADE_OPEN":
                riskCopyTradeService.callbackImportTradeOpen(callbackEntity);
                break;
            case "COPY_TRADE_CLOSE":
                riskCopyTradeService.callbackImportTradeClose(callbackEntity);
                break;
            case "COPY_TRADE_ARRAY_OPEN":
                riskCopyTradeArrayService.callbackImportTradeArrayOpen(callbackEntity);
                break;
            case "COPY_TRADE_ARRAY_CLOSE":
                riskCopyTradeArrayService.callbackImportTradeArrayClose(callbackEntity);
                break;
        }
    }

    /**
     * 模拟账户导入交易回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "DEMO_IMPORT_TRSDE_CALLBACK")
    public void callbackSymbolDemo(String content) throws Exception {
        ImportTradeCallbackEntity callbackEntity = JSON.parseObject(content, ImportTradeCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        DEMO_IMPORT_TRSDE:导入交易
        switch (callbackEntity.getData().getRouteType()) {
            case "DEMO_IMPORT_TRSDE":
                riskImportTradeRecordService.callbackImportTrade(callbackEntity);
                break;
        }
    }
}
