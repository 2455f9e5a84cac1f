/*
 * Returns the leverage rules of one group leverage id by passing the request straight to the
 * repository.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.RiskGroupLeverageRuleRepository;
import com.crm.globex.service.RiskGroupLeverageRuleService;
import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageRuleTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskGroupLeverageRuleServiceImpl implements RiskGroupLeverageRuleService {

    @Autowired
    private RiskGroupLeverageRuleRepository repository;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<RiskGroupLeverageRuleTable> getAllByGroupLeverageId(Long groupLeverageId) throws ServiceException {
        // Runs in a transaction rolled back on any exception and returns the repository's list
        // unchanged, including an empty one.
        return repository.getAllByGroupLeverageId(groupLeverageId);
    }

}
