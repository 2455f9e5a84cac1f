/*
 * Runs the demo account-login job on a thirty-second fixed delay, three times the interval of the
 * non-demo login job.
 */
package com.crm.globex.controller;

import com.crm.globex.service.CustomLoginDemoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/login/demo")
public class CustomLoginDemoController {
    @Autowired
    private CustomLoginDemoService customLoginDemoService;

    /**
     * 账户登录定时任务扫描 30s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleAutomaticLogin() throws Exception {
        // No try block here, so an exception leaves this run and is handled by Spring's scheduler.
        customLoginDemoService.scheduleAutomaticLogin();
    }
}
