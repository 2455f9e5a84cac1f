/*
 * Runs the automatic account-login job ten seconds after each previous run finishes.
 */
package com.crm.globex.controller;

import com.crm.globex.service.CustomLoginService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/login")
public class CustomLoginController {
    @Autowired
    private CustomLoginService customLoginService;

    /**
     * 账户登录定时任务扫描 10s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleAutomaticLogin() throws Exception {
        // Any exception from the service propagates out of this run to Spring's scheduler.
        customLoginService.scheduleAutomaticLogin();
    }
}
