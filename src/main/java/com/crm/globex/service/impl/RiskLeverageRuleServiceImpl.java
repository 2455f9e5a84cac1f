/*
 * Turns the leverage rules returned by RiskLeverageRuleMapper.getLeverageRule into leverage change
 * records. scheduleLeverageRule submits one task per rule view to a shared
 * ListeningExecutorService. Each task builds a RiskLeverageRuleRecordAddEntity and passes it to
 * RiskLeverageRecordService.add, so records are saved independently and one failing task does not
 * stop the others. The method then waits for all tasks before it returns.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.RiskLeverageRuleMapper;
import com.crm.globex.service.RiskLeverageRecordService;
import com.crm.globex.service.RiskLeverageRuleService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.risk.leverage.record.RiskLeverageRuleRecordAddEntity;
import com.crm.rely.backend.core.pojo.view.RiskLeverageRuleView;
import com.crm.rely.backend.exception.ServiceException;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RiskLeverageRuleServiceImpl implements RiskLeverageRuleService {

    private final static Logger log = Logger.getLogger(RiskLeverageRuleServiceImpl.class);

    @Autowired
    private RiskLeverageRuleMapper riskLeverageRuleMapper;
    @Autowired
    private RiskLeverageRecordService riskLeverageRecordService;

    /**
     * Tasks run on this pool, so add may be called concurrently for different views.
     */
    @Autowired
    private ListeningExecutorService listeningExecutorService;

    @Override
    public void scheduleLeverageRule() throws ServiceException {
        //1.获取系统规则
        List<RiskLeverageRuleView> views = riskLeverageRuleMapper.getLeverageRule();
        // When there are no rules, no tasks are submitted.
        if (views == null || !(views.size() > 0)) {
            return;
        }

        //2.将信息添加到记录表中
        List<ListenableFuture<Integer>> futures = Lists.newArrayList();

        for (RiskLeverageRuleView view : views) {
            futures.add(listeningExecutorService.submit(() -> {
                try {
                    RiskLeverageRuleRecordAddEntity riskLeverageRuleRecordAddEntity = createRiskLeverageRuleRecordAddEntity(view);
                    riskLeverageRecordService.add(riskLeverageRuleRecordAddEntity);
                    return 200;
                }catch (Exception e1) {
                    log.error(e1.getMessage());
                }
                return 400;
            }));
        }

        try {
            // get blocks until every submitted task has finished.
            ListenableFuture<List<Integer>> all = Futures.allAsList(futures);
            List<Integer> list = all.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Neither a serial nor an email status is set here; add assigns the serial, and an addTime of
     * now starts the 30-minute window used by scheduleLeverageEndRecord.
     */
    private RiskLeverageRuleRecordAddEntity createRiskLeverageRuleRecordAddEntity(RiskLeverageRuleView view) {
        RiskLeverageRuleRecordAddEntity riskLeverageRuleRecordAddEntity = new RiskLeverageRuleRecordAddEntity();
        riskLeverageRuleRecordAddEntity.setLogin(view.getLogin());
        riskLeverageRuleRecordAddEntity.setPlatform(view.getPlatform());
        riskLeverageRuleRecordAddEntity.setLoginType(view.getLoginType());
        riskLeverageRuleRecordAddEntity.setLeverageNew(view.getLeverageNew());
        riskLeverageRuleRecordAddEntity.setLeverageOld(view.getLeverageOld());
        // New records start pending so scheduleLeverageRecord picks them up.
        riskLeverageRuleRecordAddEntity.setLeverageStatus(Constants.MANAGER_PENDING_STATUS);
        riskLeverageRuleRecordAddEntity.setAddTime(new Date());
        riskLeverageRuleRecordAddEntity.setCId(view.getCId());
        riskLeverageRuleRecordAddEntity.setCountry(view.getCountry());
        return riskLeverageRuleRecordAddEntity;
    }
}
