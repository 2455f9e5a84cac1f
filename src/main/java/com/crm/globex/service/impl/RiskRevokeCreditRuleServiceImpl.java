/*
 * Reads the logins picked by the revoke-credit rule query and passes them to the record service.
 * That service stores each one as a pending record, which its own scheduled job later sends to the
 * manager. Only login and platform are filled here; the record service sets the serial and status.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.RiskRevokeCreditRuleMapper;
import com.crm.globex.service.RiskRevokeCreditRecordService;
import com.crm.globex.service.RiskRevokeCreditRuleService;
import com.crm.rely.backend.core.entity.risk.revoke.credit.record.RiskRevokeCreditRecordAddEntity;
import com.crm.rely.backend.core.pojo.view.RiskRevokeCreditRuleView;
import com.crm.rely.backend.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns the logins that the revoke-credit rules pick into revoke-credit records.
 */
@Service
public class RiskRevokeCreditRuleServiceImpl implements RiskRevokeCreditRuleService {
    /**
     * 撤销信用规则
     */
    @Autowired
    private RiskRevokeCreditRuleMapper riskRevokeCreditRuleMapper;
    /**
     * 撤销信用记录
     */
    @Autowired
    private RiskRevokeCreditRecordService riskRevokeCreditRecordService;

    /**
     * Runs in one transaction together with the record service's add, so an exception while saving
     * rolls back every record from this run.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleRevokeCredit() throws ServiceException {
        // The rule query already leaves out logins with a pending or processing record.
        List<RiskRevokeCreditRuleView> views = riskRevokeCreditRuleMapper.getRiskRevokeCreditRule();
        // When the rule query returns nothing, no records are made and the record service is not
        // called.
        if (views == null || views.isEmpty()) {
            return;
        }
        List<RiskRevokeCreditRecordAddEntity> entities = new ArrayList<>(views.size());
        for (RiskRevokeCreditRuleView view : views) {
            RiskRevokeCreditRecordAddEntity entity = new RiskRevokeCreditRecordAddEntity();
            entity.setLogin(view.getLogin());
            entity.setPlatform(view.getPlatform());
            entities.add(entity);
        }
        // The whole list goes in one call, so all records of this run are saved together.
        riskRevokeCreditRecordService.add(entities);
    }
}
