/*
 * Runs the login delete-record job on a 300-second fixed delay, which leaves five minutes between
 * the end of one run and the start of the next.
 */
package com.crm.globex.controller;

import com.crm.globex.service.CustomLoginDeleteRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 渠道登录删除记录
 *
 */
@RestController
@RequestMapping("/custom/login/delete/record")
public class CustomLoginDeleteRecordController {

    @Autowired
    private CustomLoginDeleteRecordService customLoginDeleteRecordService;
    
    /**
     * 渠道登录删除记录 定时任务扫描 300s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 300)
    public void schedule() throws Exception {
        // The failure is printed and swallowed, so it never reaches the scheduler.
        try {
            customLoginDeleteRecordService.scheduleAutomatic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
