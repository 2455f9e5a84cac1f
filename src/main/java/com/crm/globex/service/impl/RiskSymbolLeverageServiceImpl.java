/*
 * Pushes time-windowed symbol leverage changes to a manager queue and records the manager's
 * replies. The two scheduled methods select rows whose start or end time has passed and hand each
 * one to sendMq. sendMq advances the row's start or end status from pending to processing and
 * publishes either the risk leverage or the normal leverage. The callback methods use the suffix
 * of the returned serial to decide whether the start or end status gets the reported result. Each
 * phase of a row moves from pending to processing and then to completed, or back to pending after
 * a failed callback, so the end phase only runs once the start phase is completed.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskSymbolLeverageRepository;
import com.crm.globex.service.RiskSymbolLeverageService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.SymbolLeverageUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolLeverageUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskSymbolLeverageTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.SynchronizedKey;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskSymbolLeverageServiceImpl implements RiskSymbolLeverageService {
    @Autowired
    private RiskSymbolLeverageRepository repository;
    @Autowired
    private MqSendService mqSendService;

    /**
     * Receives the code, platform, serial and entity of every callback that did not end in the
     * completed status.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbolLeverageStart() throws ServiceException {
        Date time = new Date();
        // Picks rows whose start time has arrived and whose start phase is still pending; rows
        // whose start is processing or completed are left alone.
        List<RiskSymbolLeverageTable> tables = 
            repository.findAllByStartTimeLessThanEqualAndStartStatus(time, Constants.MANAGER_PENDING_STATUS);
        if (tables != null) {
            for (RiskSymbolLeverageTable table : tables) {
                // The lock key is the class name plus row id, the same key the callback uses, so
                // the status change and save for a row go through one key.
                SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() -> {
                    this.sendMq(table);
                    repository.save(table);
                }));
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbolLeverageEnd() throws ServiceException {
        // The end phase is only picked once the start phase is completed, so a row whose start
        // failed back to pending never sends its end leverage.
        List<RiskSymbolLeverageTable> tables = 
            repository.findAllByEndTimeLessThanEqualAndStartStatusAndEndStatus(new Date(),
             Constants.MANAGER_COMPLETED_STATUS, Constants.MANAGER_PENDING_STATUS);
        if (tables != null) {
            for (RiskSymbolLeverageTable table : tables) {
                this.sendMq(table);
            }
            // All selected rows are saved in one batch after every message has gone out; unlike
            // the start path, no per-row key is taken here.
            repository.save(tables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolLeverageUpdate(SymbolLeverageUpdateCallbackEntity callbackEntity)
        throws ServiceException{
        // Any code other than 200 puts the phase back to pending; missing data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        // Passes the code along so the overload can report it when the status is not completed.
        this.callbackSymbolLeverageUpdate(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
	public void callbackSymbolLeverageUpdate(Integer code, SymbolLeverageUpdateToManagerEntity entity) 
        throws ServiceException {
        // Sent serials carry a phase suffix: serial "ABC_start" splits into ["ABC", "start"], and
        // row "ABC" gets its start status set; a serial without an underscore is ignored.
        String[] serials =  entity.getSerial().split("_");
        if (serials.length < 2) {
            return;
        }
		RiskSymbolLeverageTable table =  repository.findFirstBySerial(serials[0]);
		if (table == null) {
			return;
		}
		SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() -> {
            // Any suffix other than "start", including "end", updates the end status.
            if ("start".equals(serials[1])) {
                table.setStartStatus(entity.getStatus());
            } else {
                table.setEndStatus(entity.getStatus());
            }
            // Anything short of completed, such as the pending status set for a non-200 code, is
            // reported under the "GROUP_LEVERAGE" label with the row's platform.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                this.toManagerErrorService.addErrorInfo(
                    code, "GROUP_LEVERAGE", 
                    table.getPlatform(), entity.getSerial(), entity);
            }
			repository.save(table);
        }));
    }

    private void sendMq(RiskSymbolLeverageTable table) {
        Integer start = 0;
        SymbolLeverageUpdateToManagerEntity managerEntity = new SymbolLeverageUpdateToManagerEntity();
        // A pending start phase wins over a pending end phase, so sending the start leverage
        // ("_start" serial, risk leverage) always comes first.
        if (Constants.MANAGER_PENDING_STATUS.equals(table.getStartStatus())) {
            managerEntity.setSerial(table.getSerial() + "_start");
            table.setStartStatus(Constants.MANAGER_PROCESSING_STATUS);
            managerEntity.setLeverage(table.getRiskLeverage());
            start = 1;
        } else if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getStartStatus()) 
            && Constants.MANAGER_PENDING_STATUS.equals(table.getEndStatus())) {
            // The end message restores the normal leverage under the "_end" serial.
            managerEntity.setSerial(table.getSerial() + "_end");
            table.setEndStatus(Constants.MANAGER_PROCESSING_STATUS);
            managerEntity.setLeverage(table.getNormalLeverage());
            start = 0;
        } else {
            // A row in neither sendable state is marked completed in both phases and no message is
            // sent; the caller still saves it.
            table.setStartStatus(Constants.MANAGER_COMPLETED_STATUS);
            table.setEndStatus(Constants.MANAGER_COMPLETED_STATUS);
            return;
        }
        String queueName = null;
        // "MT5" goes to its own queue; "MT4", any other platform and a null platform all use the
        // MT4 queue.
        if ("MT4".equals(table.getPlatform())) {
            queueName = "MT4_SYMBOL_LEVERAGE";
        } else if ("MT5".equals(table.getPlatform())){
            queueName = "MT5_SYMBOL_LEVERAGE";
        } else {
            queueName = "MT4_SYMBOL_LEVERAGE";
        }
        managerEntity.setSymbol(table.getSymbol());
        managerEntity.setRouteType("SYMBOL_LEVERAGE");
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }
}
