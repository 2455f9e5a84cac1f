/*
 * Triggers the commission-application service's schedule method on a ten-second fixed delay.
 */
package com.crm.globex.controller;

import com.crm.globex.service.CustomCommissionApplyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/login")
public class CustomCommissionApplyController {

    @Autowired
    private CustomCommissionApplyService customCommissionApplyService;

    /**
     * 佣金申请定时任务扫描 10s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleAutomatic() throws Exception {
        // Exceptions are not caught here and go to Spring's scheduler rather than being printed by
        // this class.
        customCommissionApplyService.schedule();
    }
}
