package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskLoginValidRepository;
import com.crm.globex.service.RiskLoginValidService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.AccountUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.risk.login.valid.RiskLoginValidAddEntity;
import com.crm.rely.backend.core.pojo.table.RiskLoginValidTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Puts a login into read-only on the trading platform (valid 0) after a risk close: each record is sent to the
 * manager as a user update and moves from pending to processing to completed through its callback.
 */
@Service
public class RiskLoginValidServiceImpl implements RiskLoginValidService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 账户校验记录
     */
    @Autowired
    private RiskLoginValidRepository repository;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(List<RiskLoginValidAddEntity> entities) throws ServiceException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        List<RiskLoginValidTable> tables = new ArrayList<>(entities.size());
        for (RiskLoginValidAddEntity entity : entities) {
            // The callback finds the row by this serial.
            entity.setSerial(String.valueOf(entity.getLogin()) + GetRandom.getOrderNo());
            RiskLoginValidTable table = new RiskLoginValidTable();
            BeanUtils.copyProperties(entity, table);
            table.setStatus(Constants.MANAGER_PENDING_STATUS);
            tables.add(table);
        }
        repository.save(tables);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(RiskLoginValidAddEntity entity) throws ServiceException {
        if (entity == null) {
            return;
        }
        add(Collections.singletonList(entity));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleLoginValid() throws ServiceException {
        List<RiskLoginValidTable> tables = repository.findAllByStatus(Constants.MANAGER_PENDING_STATUS);
        if (tables == null || tables.isEmpty()) {
            return;
        }
        // Marked processing and written before the sends: the rows stay locked until commit, so a quick
        // callback waits instead of being overwritten by this save. A platform other than MT4 or MT5 sends
        // nothing, but the row is still marked processing.
        for (RiskLoginValidTable table : tables) {
            table.setStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        repository.saveAllAndFlush(tables);
        for (RiskLoginValidTable table : tables) {
            AccountUpdateToManagerEntity entity = new AccountUpdateToManagerEntity();
            entity.setSerial(table.getSerial());
            entity.setLogin(table.getLogin());
            entity.setValid(table.getValid());
            entity.setRouteType("USER_ENABLE_READ_ONLY_UPDATE");
            if ("MT4".equals(table.getPlatform())) {
                mqSendService.send("MT4_USER_RECORD_UPDATE", JSON.toJSONString(entity));
            } else if ("MT5".equals(table.getPlatform())) {
                mqSendService.send("MT5_USER_RECORD_UPDATE", JSON.toJSONString(entity));
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callback(AccountUpdateCallbackEntity callbackEntity) throws ServiceException {
        // Code 200 with data completes the record; anything else with data sends it back to pending.
        // One without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("账户只读manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("账户只读manager异常,callback data:" + callbackEntity);
        }
        callback(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callback(Integer code, AccountUpdateToManagerEntity entity) throws ServiceException {
        RiskLoginValidTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        table.setStatus(entity.getStatus());
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code, "USER_ENABLE_READ_ONLY_UPDATE", table.getPlatform(),
                    entity.getSerial(), entity);
        }
        repository.save(table);
    }
}
