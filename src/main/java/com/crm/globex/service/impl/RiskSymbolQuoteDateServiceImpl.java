/*
 * Sends weekly trading and quote session schedules for symbols to the MT4 manager queue and stores
 * the manager's result. The schedule selects pending quote-date rows, fetches their session
 * details through the detail service, and sendMq builds one message per row. In sendMq, details
 * are split by type into trading and quote sessions for days 0 to 6. Each day is padded to
 * sequences 0, 1 and 2, and the lists are set on the matching per-day setters. A row moves from
 * pending to processing when sent, or to failed when its details are missing or invalid. The
 * callback methods then set the manager's reported status on the row found by serial.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskSymbolQuoteDateRepository;
import com.crm.globex.service.RiskSymbolQuoteDateDetailService;
import com.crm.globex.service.RiskSymbolQuoteDateService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.dto.risk.symbol.qutoe.date.detail.RiskSymbolQuoteDateDetailDto;
import com.crm.rely.backend.core.entity.manager.SymbolDateUpdateSessionEntity;
import com.crm.rely.backend.core.entity.manager.SymbolDateUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskSymbolQuoteDateTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.SynchronizedKey;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskSymbolQuoteDateServiceImpl implements RiskSymbolQuoteDateService {
    @Autowired
    private RiskSymbolQuoteDateRepository repository;
    @Autowired
    private RiskSymbolQuoteDateDetailService riskSymbolQuoteDateDetailService;
    @Autowired
    private MqSendService mqSendService;
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbolQuoteDateStart() throws ServiceException {
        // Unlike the leverage schedule there is no time condition: every pending row is sent on
        // each run.
        List<RiskSymbolQuoteDateTable> tables = // 查询所有 状态为未开始的 品种交易日期
            repository.findAllByQuoteDateStatus(Constants.MANAGER_PENDING_STATUS);
        if (tables != null) {
            List<Long> symbolIds = new ArrayList<>(tables.size());
            // 查出所有修改品种的id
            for (RiskSymbolQuoteDateTable table : tables) {
                // The row id, not a separate symbol field, is what the detail rows' symbol id must
                // match, since the map is later looked up with table.getId().
                symbolIds.add(table.getId());
            }
            // 根据查出的id 查出工作时间的详情信息
            Map<Long, List<RiskSymbolQuoteDateDetailDto>>
                symbolDetailMap = riskSymbolQuoteDateDetailService.getDetailDto(symbolIds);
            // 批量发送消息
            for (RiskSymbolQuoteDateTable table : tables) {
                // The key is the class name plus row id, the same key the callback uses for the
                // same row.
                SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() -> {
                    // A null map means no detail rows matched any id, so every row in this run is
                    // marked failed and saved.
                    if (symbolDetailMap != null) {
                        List<RiskSymbolQuoteDateDetailDto> symbolDetailDtos =
                            symbolDetailMap.getOrDefault(table.getId(), null);
                        if (symbolDetailDtos != null) {
                            this.sendMq(table, symbolDetailDtos); // mq 信息
                        } else {
                            table.setQuoteDateStatus(Constants.MANAGER_FAIL_STATUS);//品种修改状态:失败
                        }
                    } else {
                        table.setQuoteDateStatus(Constants.MANAGER_FAIL_STATUS);
                    }
                    repository.save(table);
                }));
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolQuoteDateUpdate(SymbolDateUpdateCallbackEntity callbackEntity)
        throws ServiceException{
        // A code other than 200 resets the status to pending, and the schedule picks up pending
        // rows again on its next run. Missing data is only logged.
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
        this.callbackSymbolQuoteDateUpdate(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
	public void callbackSymbolQuoteDateUpdate(Integer code, SymbolDateUpdateToManagerEntity entity) 
        throws ServiceException {
		// The serial is matched whole, with no phase suffix to strip as in the leverage flow.
		RiskSymbolQuoteDateTable table =  repository.findFirstBySerial(entity.getSerial());
		if (table == null) {
			return;
		}
		SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() -> {
			table.setQuoteDateStatus(entity.getStatus());
            // A non-completed status, including the pending status set for a non-200 code, is
            // reported with the fixed queue name and platform "MT4".
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                this.toManagerErrorService.addErrorInfo(
                    code, "MT4_UPDATE_SYMBOL_QUOTE_DATE_INFO", 
                    "MT4", entity.getSerial(), entity);
            }
			repository.save(table);
        }));
    }

    /**
     * The order matters: initializeManagerEntity marks the row processing first, and a failed
     * populate step then overwrites that with failed and returns before anything is sent. Either
     * way the caller saves the row.
     */
    private void sendMq(RiskSymbolQuoteDateTable table, List<RiskSymbolQuoteDateDetailDto> symbolDetailDtos) {
        // 初始化管理实体
        SymbolDateUpdateToManagerEntity managerEntity = initializeManagerEntity(table);

        // 初始化setter集合 7天
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> sessionSetterMap = initializeSessionSetterMap();
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> quoteSessionSetterMap = initializeQuoteSessionSetterMap();
        // 一天有三个时间段,一周7天
        Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap = initializeSessionMap();
        // Two separate maps are built so trading (type 0) and quote (type 1) sessions for the same
        // day never mix.
        Map<Integer, List<SymbolDateUpdateSessionEntity>> quoteSessionMap = initializeSessionMap();

        // 填充会话映射
        if (!populateSessionMapWithType(symbolDetailDtos, sessionMap, quoteSessionMap, table)) {
            return;
        }

        // Padding runs only after every detail is placed, so rows loaded for a day are never
        // replaced by defaults.
        ensureMinimumSessions(sessionMap);
        ensureMinimumSessions(quoteSessionMap);

        // 将会话设置到管理实体中
        sessionMap.forEach((week, sessions) -> sessionSetterMap.get(week).accept(managerEntity, sessions));
        quoteSessionMap.forEach((week, sessions) -> quoteSessionSetterMap.get(week).accept(managerEntity, sessions));


        // 完成并发送消息
        finalizeAndSend(managerEntity, table);
    }

    private Map<Integer, List<SymbolDateUpdateSessionEntity>> initializeSessionMap() {
        Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap = new HashMap<>();
        // One empty list per day from 0 to 6; the capacity of 3 matches the three session
        // sequences per day.
        for (int i = 0; i < 7; i++) {
            sessionMap.put(i, new ArrayList<>(3));
        }
        return sessionMap;
    }

    private boolean populateSessionMapWithType(
            List<RiskSymbolQuoteDateDetailDto> symbolDetailDtos,
            Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap,
            Map<Integer, List<SymbolDateUpdateSessionEntity>> quoteSessionMap,
            RiskSymbolQuoteDateTable table) {
        for (RiskSymbolQuoteDateDetailDto dto : symbolDetailDtos) {
            SymbolDateUpdateSessionEntity sessionEntity;
            // A day outside 0 to 6 or a type other than 0 or 1 fails the whole row, even if
            // earlier details were already placed.
            int week = dto.getWeek();
            int type = dto.getType();
            sessionEntity = structureSymbolQuoteDateUpdateSessionEntity(dto);

            // Type 0 fills the ConSessions lists and type 1 fills the ConQuoteSessions lists.
            if (type == 0) {
                if (!sessionMap.containsKey(week)) {
                    table.setQuoteDateStatus(Constants.MANAGER_FAIL_STATUS);
                    return false;
                }
                sessionMap.get(week).add(sessionEntity);
            } else if (type == 1) {
                if (!quoteSessionMap.containsKey(week)) {
                    table.setQuoteDateStatus(Constants.MANAGER_FAIL_STATUS);
                    return false;
                }
                quoteSessionMap.get(week).add(sessionEntity);
            } else {
                table.setQuoteDateStatus(Constants.MANAGER_FAIL_STATUS);
                return false;
            }
        }
        return true;
    }

    private SymbolDateUpdateToManagerEntity initializeManagerEntity(RiskSymbolQuoteDateTable table) {
        SymbolDateUpdateToManagerEntity managerEntity = new SymbolDateUpdateToManagerEntity();
        managerEntity.setSerial(table.getSerial());
        // Setting processing here means a row that is sent is not selected as pending on the next
        // run.
        table.setQuoteDateStatus(Constants.MANAGER_PROCESSING_STATUS);
        return managerEntity;
    }

    private Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> initializeSessionSetterMap() {
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> sessionSetterMap = new HashMap<>();
        // Key k sends day k's sessions to setConSessionsk, for example day 3 to setConSessions3.
        sessionSetterMap.put(0, SymbolDateUpdateToManagerEntity::setConSessions0);
        sessionSetterMap.put(1, SymbolDateUpdateToManagerEntity::setConSessions1);
        sessionSetterMap.put(2, SymbolDateUpdateToManagerEntity::setConSessions2);
        sessionSetterMap.put(3, SymbolDateUpdateToManagerEntity::setConSessions3);
        sessionSetterMap.put(4, SymbolDateUpdateToManagerEntity::setConSessions4);
        sessionSetterMap.put(5, SymbolDateUpdateToManagerEntity::setConSessions5);
        sessionSetterMap.put(6, SymbolDateUpdateToManagerEntity::setConSessions6);
        return sessionSetterMap;
    }

    private Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> initializeQuoteSessionSetterMap() {
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> map = new HashMap<>();
        map.put(0, SymbolDateUpdateToManagerEntity::setConQuoteSessions0);
        map.put(1, SymbolDateUpdateToManagerEntity::setConQuoteSessions1);
        map.put(2, SymbolDateUpdateToManagerEntity::setConQuoteSessions2);
        map.put(3, SymbolDateUpdateToManagerEntity::setConQuoteSessions3);
        map.put(4, SymbolDateUpdateToManagerEntity::setConQuoteSessions4);
        map.put(5, SymbolDateUpdateToManagerEntity::setConQuoteSessions5);
        map.put(6, SymbolDateUpdateToManagerEntity::setConQuoteSessions6);
        return map;
    }

    private void finalizeAndSend(SymbolDateUpdateToManagerEntity managerEntity, RiskSymbolQuoteDateTable table) {
        managerEntity.setSymbol(table.getSymbol());
        managerEntity.setRouteType("SYMBOL_QUOTE_DATE");
        // All quote-date messages use this MT4 queue name regardless of the row's platform.
        String queueName = "MT4_UPDATE_SYMBOL_QUOTE_DATE_INFO";

        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }


    private void ensureMinimumSessions(Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap) {
        // Defaults are appended and existing entries are neither sorted nor deduplicated: a day
        // holding sequences 0 and 2 becomes [0, 2, 1-default], and a day with no rows gets three
        // defaults, 0, 1 and 2.
        sessionMap.forEach((week, sessions) -> {
            AtomicBoolean oneB = new AtomicBoolean(false);
            AtomicBoolean twoB = new AtomicBoolean(false);
            AtomicBoolean threeB = new AtomicBoolean(false);
            if (sessions != null && !sessions.isEmpty()) {
                sessions.forEach(session -> {
                    if (session.getSequence() == 0) {
                        oneB.set(true);
                    }
                    if (session.getSequence() == 1) {
                        twoB.set(true);
                    }
                    if (session.getSequence() == 2) {
                        threeB.set(true);
                    }
                });
            }

            // Each missing sequence from 0 to 2 gets its own default entry, so every day ends with
            // at least one session per sequence.
            if (!oneB.get()) {
                sessions.add(createDefaultSessionEntity(0));
            }
            if (!twoB.get()) {
                sessions.add(createDefaultSessionEntity(1));
            }
            if (!threeB.get()) {
                sessions.add(createDefaultSessionEntity(2));
            }
        });
    }

    /**
     * A default session opens and closes at 0:00 and carries only its sequence number.
     */
    private SymbolDateUpdateSessionEntity createDefaultSessionEntity(int sequence) {
        SymbolDateUpdateSessionEntity defaultEntity = new SymbolDateUpdateSessionEntity();
        defaultEntity.setSequence(sequence);
        defaultEntity.setCloseHour(0);
        defaultEntity.setCloseMin(0);
        defaultEntity.setOpenHour(0);
        defaultEntity.setOpenMin(0);
        return defaultEntity;
    }

    private SymbolDateUpdateSessionEntity
    structureSymbolQuoteDateUpdateSessionEntity(RiskSymbolQuoteDateDetailDto symbolDetailDto) {
        SymbolDateUpdateSessionEntity symbolDateUpdateSessionEntity = new SymbolDateUpdateSessionEntity();
        // Spring copies the properties whose names match and whose types are assignable, so the
        // DTO's sequence and open and close fields reach the session entity only when they match
        // that way.
        BeanUtils.copyProperties(symbolDetailDto, symbolDateUpdateSessionEntity);
        return symbolDateUpdateSessionEntity;
    }

}
