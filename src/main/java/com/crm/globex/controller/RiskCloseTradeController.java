/*
 * Feeds close-trade records into the record service from three paths: a POST endpoint, a JMS queue
 * listener, and a scheduled job. The scheduled job runs the close-trade pass and then the record
 * pass every 30 seconds. The POST and queue paths both end in the same add call. The HTTP path
 * returns a success result, while the queue path logs and drops any message that fails to parse or
 * fails to store.
 */
package com.crm.globex.controller;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.RiskCloseTradeRecordService;
import com.crm.globex.service.RiskCloseTradeService;
import com.crm.rely.backend.core.constant.FeignClientAnnotation;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.risk.close.trade.record.RiskCloseTradeRecordAddEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/close/trade")
public class RiskCloseTradeController {

    /**
     * The log4j logger is used only by the queue listener. The scheduled method prints stack
     * traces instead.
     */
    private static final Logger log = Logger.getLogger(RiskCloseTradeController.class);

    @Autowired
    private RiskCloseTradeRecordService riskCloseTradeRecordService;

    @Autowired
    private RiskCloseTradeService riskCloseTradeService;

    /**
     * 30 000 ms after each run ends, close-trade processing runs before record processing. Each is
     * isolated so that one failing does not skip the other.
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void schedule() throws Exception {
        try {
            riskCloseTradeService.scheduleCloseTrade();
        } catch (Exception ex) {
            // Swallowed so scheduleCloseTradeRecord below still runs in this cycle.
            ex.printStackTrace();
        }

        try {
            riskCloseTradeRecordService.scheduleCloseTradeRecord();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Success is returned only if add completes. An exception from add leaves the handler, so the
     * caller does not get the success result.
     */
    @PostMapping("/activity/add")
    @FeignClientAnnotation
    public BaseResultDto add(@RequestBody RiskCloseTradeRecordAddEntity entity) throws Exception {
        riskCloseTradeRecordService.add(entity);
        return BaseResultDto.success();
    }

    /**
     * Receives each message on the RISK_CLOSE_TRADE_RECORD destination as a JSON string. Every
     * exception is caught inside, so nothing is rethrown to the listener container.
     */
    @JmsListener(destination = "RISK_CLOSE_TRADE_RECORD")
    public void add(String content) throws Exception {
        try {
            // Malformed JSON throws here and lands in the catch below, while input that fastjson
            // maps to null is handled by the null check.
            RiskCloseTradeRecordAddEntity entity =
                    JSON.parseObject(content, RiskCloseTradeRecordAddEntity.class);
            if (entity != null) {
                riskCloseTradeRecordService.add(entity);
            } else {
                // A null entity is logged with its raw content and is not stored.
                log.error(
                        String.format(
                                "RiskCloseTradeRecordAddEntity is null,content:%s", content));
            }
        } catch (Exception ex) {
            // Logs the exception first and then the raw message content, so the failed record can
            // be traced and replayed by hand.
            log.error(ex);
            log.error(String.format("riskCloseTradeRecordService.add exception,content:%s", content));
        }
    }
}
