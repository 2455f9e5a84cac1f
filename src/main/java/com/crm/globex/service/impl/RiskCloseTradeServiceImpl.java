/*
 * A scheduled job reads the accounts due for a risk close from the mapper's view. It copies each
 * row into an add entity and passes the whole list to the record service's batch add in a single
 * call.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.RiskCloseTradeMapper;
import com.crm.globex.service.RiskCloseTradeRecordService;
import com.crm.globex.service.RiskCloseTradeService;
import com.crm.rely.backend.core.entity.risk.close.trade.record.RiskCloseTradeRecordAddEntity;
import com.crm.rely.backend.core.pojo.view.RiskCloseTradeView;
import com.crm.rely.backend.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskCloseTradeServiceImpl implements RiskCloseTradeService {
    @Autowired
    private RiskCloseTradeMapper mapper;
    @Autowired
    private RiskCloseTradeRecordService riskCloseTradeRecordService;
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleCloseTrade() throws ServiceException {
        List<RiskCloseTradeView> views = mapper.getRiskCloseTradeView();
        // A null or empty result ends the run with no records created.
        if (views == null || views.size() <= 0)
            return;

        List<RiskCloseTradeRecordAddEntity> entities = new ArrayList<>(views.size());
        for (RiskCloseTradeView view : views) {
            RiskCloseTradeRecordAddEntity riskCloseTradeRecordAddEntity = new RiskCloseTradeRecordAddEntity();
            // Only properties with matching names are copied, so the view must provide the login
            // and platform that the record service reads.
            BeanUtils.copyProperties(view, riskCloseTradeRecordAddEntity);
            entities.add(riskCloseTradeRecordAddEntity);
        }

        // The batch add assigns serials, saves the records as pending, invalidates the logins and
        // pushes the closes, all inside this transaction.
        riskCloseTradeRecordService.add(entities);
    }
}
