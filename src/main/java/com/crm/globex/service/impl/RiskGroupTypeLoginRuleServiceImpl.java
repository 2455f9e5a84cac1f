/*
 * Turns each group-type rule row from the mapper into a record-add entity carrying its login,
 * platform and new and old group types, and hands it to the record service on the injected
 * executor, one task per row. Each task returns 200 on success, or logs the exception message and
 * returns 400, so a failing row does not stop the others. The method then blocks on
 * Futures.allAsList until every task has finished, and any exception thrown while waiting is only
 * printed.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.RiskGroupTypeLoginRuleMapper;
import com.crm.globex.service.RiskGroupTypeLoginRuleService;
import com.crm.globex.service.RiskGroupTypeRecordService;
import com.crm.rely.backend.core.entity.risk.group.type.record.RiskGroupTypeRecordAddEntity;
import com.crm.rely.backend.core.pojo.view.RiskGroupTypeRuleView;
import com.crm.rely.backend.exception.ServiceException;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskGroupTypeLoginRuleServiceImpl implements RiskGroupTypeLoginRuleService {
    private static final Logger log = Logger.getLogger(RiskGroupTypeLoginRuleServiceImpl.class);

    @Autowired
    private RiskGroupTypeLoginRuleMapper riskGroupTypeLoginRuleMapper;

    @Autowired
    private RiskGroupTypeRecordService riskGroupTypeRecordService;

    @Autowired
    private ListeningExecutorService listeningExecutorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleGroupTypeRule()  throws ServiceException{
        List<RiskGroupTypeRuleView> views = this.riskGroupTypeLoginRuleMapper.getGroupTypeRule();
        // A null or empty result returns before any task is submitted.
        if(views == null || views.size() <= 0){
            return;
        }

        List<ListenableFuture<Integer>> futures = Lists.newArrayList();
        for(RiskGroupTypeRuleView view : views){
            // The lambda captures the loop's view, so each task builds its entity from its own row
            // on an executor thread.
            futures.add(this.listeningExecutorService.submit( () -> {
                try{
                    RiskGroupTypeRecordAddEntity entity = createRiskGroupTypeRuleRecordAddEntity(view);
                    this.riskGroupTypeRecordService.add(entity);
                    return 200;
                }catch(Exception e1){
                    log.error(e1.getMessage());
                    return 400;
                }
            }));
        }
        try {
            // The tasks catch Exception themselves, so the combined future normally completes only
            // after every task has returned its 200 or 400 code.
            ListenableFuture<List<Integer>> all = Futures.allAsList(futures);
            List<Integer> list = all.get();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only these four properties are copied from the view; the entity's other properties keep
     * their defaults.
     */
    private RiskGroupTypeRecordAddEntity createRiskGroupTypeRuleRecordAddEntity(RiskGroupTypeRuleView view){
        RiskGroupTypeRecordAddEntity entity = new RiskGroupTypeRecordAddEntity();
        entity.setLogin(view.getLogin());
        entity.setPlatform(view.getPlatform());
        entity.setGroupTypeNew(view.getGroupTypeNew());
        entity.setGroupTypeOld(view.getGroupTypeOld());
        return entity;
    }
}
