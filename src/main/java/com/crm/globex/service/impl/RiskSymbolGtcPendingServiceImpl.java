/*
 * Pending GTC rows whose start time is now or earlier are sent to the manager over MQ and marked
 * processing in one batch save. The manager's reply finds the row by serial and sets it to
 * completed. A failed reply sets it back to pending, so the next run resends it. Rows with a
 * future start time stay untouched until a run at or after that time.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskSymbolGtcPendingRepository;
import com.crm.globex.service.RiskSymbolGtcPendingService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.SymbolToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolGtcPendingUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskSymbolGtcPendingTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Switches GTC pending orders on for a symbol once the row's start time has come: pending rows are sent to the
 * manager and marked processing, and the callback completes them or sends them back to pending.
 */
@Service
public class RiskSymbolGtcPendingServiceImpl implements RiskSymbolGtcPendingService {
    /**
     * Rows are read by start time and status for sending, and by serial for callbacks.
     */
    @Autowired
    private RiskSymbolGtcPendingRepository repository;
    @Autowired
    private MqSendService mqSendService;
    /**
     * Collects each reply that does not end in completed, with its code, route type, platform and
     * serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbolGtcPendingStart() throws ServiceException {
        // The current time is taken once per run; a row whose start time equals it is included,
        // because the query is less-than-or-equal.
        List<RiskSymbolGtcPendingTable> tables =
                repository.findAllByStartTimeLessThanEqualAndGtcPendingStatus(new Date(), Constants.MANAGER_PENDING_STATUS);
        if (tables == null || tables.isEmpty()) {
            return;
        }
        // Each message is sent before its row's status changes, and all rows are saved together
        // after the loop; if any send throws, the transaction rolls back and every row of this run
        // stays pending.
        for (RiskSymbolGtcPendingTable table : tables) {
            sendMq(table);
            table.setGtcPendingStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        repository.save(tables);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolGtcPendingUpdate(SymbolGtcPendingUpdateCallbackEntity callbackEntity) throws ServiceException {
        // Code 200 with data completes the row; anything else with data puts it back to pending for the
        // next run. One without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            // The start time has already passed for this row, so the next scheduled run picks it
            // up again and resends it.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        // The overload writes the status just set on the data to the row found by its serial.
        callbackSymbolGtcPendingUpdate(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Applies a status already decided on the entity; the row is matched only by serial.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolGtcPendingUpdate(Integer code, SymbolToManagerEntity entity) throws ServiceException {
        RiskSymbolGtcPendingTable table = repository.findFirstBySerial(entity.getSerial());
        // An unknown serial is ignored, with nothing saved or reported.
        if (table == null) {
            return;
        }
        table.setGtcPendingStatus(entity.getStatus());
        // Any status other than completed is reported together with the reply code.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code, "SYMBOL_GTC_PENDING", table.getPlatform(), entity.getSerial(), entity);
        }
        repository.save(table);
    }

    /**
     * The serial in the request is the value that the callback later uses to find the row.
     */
    private void sendMq(RiskSymbolGtcPendingTable table) {
        SymbolToManagerEntity managerEntity = new SymbolToManagerEntity();
        managerEntity.setSerial(table.getSerial());
        managerEntity.setSymbol(table.getSymbol());
        managerEntity.setRouteType("SYMBOL_GTC_PENDING");
        // A platform other than MT4 or MT5 sends nothing, but the row is still marked processing.
        String queueName = null;
        if ("MT4".equals(table.getPlatform())) {
            queueName = "MT4_SYMBOL_GTC_PENDING";
        } else if ("MT5".equals(table.getPlatform())) {
            queueName = "MT5_SYMBOL_GTC_PENDING";
        }
        // A null queue name means no message is sent for this row.
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }
}
