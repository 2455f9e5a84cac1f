/*
 * Turns each group-type rule row returned by the mapper into a group-type change record, running
 * the adds in parallel on an injected executor. The scheduled method reads all rule rows, submits
 * one task per row that copies login, platform and the old and new group types into an add entity,
 * then blocks until every task has finished. A task that throws logs the message and returns 400
 * instead of 200, so one failed row does not stop the others.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.RiskGroupTypeGroupRuleMapper;
import com.crm.globex.service.RiskGroupTypeGroupRuleService;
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
public class RiskGroupTypeGroupRuleServiceImpl implements RiskGroupTypeGroupRuleService {
    private static final Logger log = Logger.getLogger(RiskGroupTypeGroupRuleServiceImpl.class);

    @Autowired
    private RiskGroupTypeGroupRuleMapper riskGroupTypeGroupRuleMapper;

    @Autowired
    private RiskGroupTypeRecordService riskGroupTypeRecordService;

    @Autowired
    private ListeningExecutorService listeningExecutorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleGroupTypeRule() throws ServiceException {
        List<RiskGroupTypeRuleView> views = riskGroupTypeGroupRuleMapper.getGroupTypeRule();
        if(views == null || views.size() <= 0) {
            return;
        }
        List<ListenableFuture<Integer>> futures = Lists.newArrayList();
        for(RiskGroupTypeRuleView view : views) {
            // Each add runs on a pool thread, outside the transaction this method opens, since
            // Spring binds a transaction to the thread that started it.
            futures.add(listeningExecutorService.submit(() -> {
                try {
                    RiskGroupTypeRecordAddEntity entity = createRiskGroupTypeRuleRecordAddEntity(view);
                    riskGroupTypeRecordService.add(entity);
                    return 200;
                }catch (Exception e1){
                    log.error(e1.getMessage());
                    return 400;
                }
            }));
        }
        try{
            // allAsList would fail if any future failed, but each task catches its own exceptions,
            // so get() only waits for all of them; the collected codes are not examined, and
            // interruption or other errors are printed and swallowed.
            ListenableFuture<List<Integer>> all = Futures.allAsList(futures);
            List<Integer> statuses = all.get();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RiskGroupTypeRecordAddEntity createRiskGroupTypeRuleRecordAddEntity(RiskGroupTypeRuleView view){
        RiskGroupTypeRecordAddEntity entity = new RiskGroupTypeRecordAddEntity();
        entity.setLogin(view.getLogin());
        entity.setPlatform(view.getPlatform());
        entity.setGroupTypeNew(view.getGroupTypeNew());
        entity.setGroupTypeOld(view.getGroupTypeOld());
        return entity;
    }


}
