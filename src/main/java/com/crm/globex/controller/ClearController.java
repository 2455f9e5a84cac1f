/*
 * Once a day at 23:55 server time (second 0, minute 55, hour 23), runs the removal of risk
 * leverage records.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskLeverageRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/clear")
public class ClearController {
    @Autowired
    private RiskLeverageRecordService riskLeverageRecordService;
    
    /**
     * 风险杠杠记录清除 每天23:55执行
     * 
     * @throws Exception
     */
    @Scheduled(cron = "0 55 23 * * ?")
    public void scheduleRemoveRecord() throws Exception {
        // The exception is printed and swallowed, so a failed clear simply waits for the next
        // night's run.
        try {
            riskLeverageRecordService.scheduleRemoveRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
