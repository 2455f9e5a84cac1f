/*
 * Sends weekly trading session schedules for symbols to an MT4 manager queue and records the
 * manager's reply. scheduleSymbolTraderDateStart loads pending rows and fetches their session
 * details in one call. For each row it builds a message holding seven day lists of sessions, sends
 * it and saves the row's new status. The scheduler and the callback both make their status change
 * inside SynchronizedKey.exec, under a key made from the row's class name and id. The callback
 * sets the status by serial and reports anything not completed to the error component.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskSymbolTraderDateRepository;
import com.crm.globex.service.RiskSymbolTraderDateDetailService;
import com.crm.globex.service.RiskSymbolTraderDateService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.dto.risk.symbol.RiskSymbolDateDetailDto;
import com.crm.rely.backend.core.entity.manager.SymbolDateUpdateSessionEntity;
import com.crm.rely.backend.core.entity.manager.SymbolDateUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskSymbolTraderDateTable;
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
public class RiskSymbolTraderDateServiceImpl implements RiskSymbolTraderDateService {
    @Autowired
    private RiskSymbolTraderDateRepository repository;
    @Autowired
    private RiskSymbolTraderDateDetailService riskSymbolTraderDateDetailService;
    @Autowired
    private MqSendService mqSendService;
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbolTraderDateStart() throws ServiceException {
        //查询需要修改交易时间商品
        List<RiskSymbolTraderDateTable> tables = repository.findAllByTraderDateStatus(Constants.MANAGER_PENDING_STATUS);
        // No pending rows means no detail lookup and no messages.
        if (tables == null || tables.isEmpty()) return;
        //统计商品ID
        List<Long> symbolIds = new ArrayList<>(tables.size());
        for (RiskSymbolTraderDateTable table : tables) {
            // The row's own id is what gets collected here and later matched against the details'
            // symbol id.
            symbolIds.add(table.getId());
        }

        //根据商品ID获取交易时间班次。最后解析
        Map<Long, List<RiskSymbolDateDetailDto>> symbolDetailMap = riskSymbolTraderDateDetailService.getDetailDto(symbolIds);

        //解析交易时间班次数据,创建MQ信息，并发送。
        for (RiskSymbolTraderDateTable table : tables) {
            // Each row is handed to SynchronizedKey.exec wrapped in a Thread whose body does the
            // send and the save. The key is the row class's name plus its id, the same key form
            // the callback uses, so both paths for one row share a key.
            SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(),
                    new Thread(() -> {
                        if (symbolDetailMap != null) {
                            // A row with no session rows ends in fail status without a message. A
                            // row with details ends in processing, or in fail if one of its
                            // details has a week outside 0 to 6.
                            List<RiskSymbolDateDetailDto> symbolDetailDtos = symbolDetailMap.getOrDefault(table.getId(), null);

                            //发送Mq Message
                            if (symbolDetailDtos != null) sendMq(table, symbolDetailDtos);
                            else table.setTraderDateStatus(Constants.MANAGER_FAIL_STATUS);
                        } else {
                            table.setTraderDateStatus(Constants.MANAGER_FAIL_STATUS);
                        }
                        //保存数据
                        repository.save(table);
                    }));
        }
    }

    /**
     * A 200 code with data means completed. Anything else with data reverts to pending so the
     * scheduler retries it; one without data is only logged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolTraderDateUpdate(SymbolDateUpdateCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            //未知异常。还是应该重试。1.手动重试，有提示，2.触发重试
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        // Hands over the data with its rewritten status, so on this path the stored status becomes
        // completed or pending.
        callbackSymbolTraderDateUpdate(callbackEntity.getCode(), callbackEntity.getData());

    }


    /**
     * A serial with no matching row is ignored. Any status other than completed is reported with
     * the route name MT4_UPDATE_SYMBOL_TRADER_DATE_INFO and platform MT4, the only queue this
     * class sends to, before the row is saved.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbolTraderDateUpdate(Integer code, SymbolDateUpdateToManagerEntity entity) throws ServiceException {
        //1.查询记录
        RiskSymbolTraderDateTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) return;
        SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() -> {
            //状态更新
            table.setTraderDateStatus(entity.getStatus());
            //2.判断是否失败状态,失败状态,发送邮件
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                //发送邮件
                toManagerErrorService.addErrorInfo(code, "MT4_UPDATE_SYMBOL_TRADER_DATE_INFO", "MT4",
                        entity.getSerial(), entity);
            }
            //3.保存状态
            repository.save(table);
        }));


    }

    /**
     * 发送MQ Message
     */
    private void sendMq(RiskSymbolTraderDateTable table, List<RiskSymbolDateDetailDto> symbolDetailDtos) {

        //1. 初始化SymbolDateUpdateToManagerEntity，并初始化状态
        SymbolDateUpdateToManagerEntity managerEntity = initializeManagerEntity(table);

        //2. 设置会话设置映射
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> sessionSetterMap = initializeSessionSetterMap();

        //3. 初始化会话映射
        Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap = initializeSessionMap();

        //4. 填充会话映射
        if (!populateSessionMap(symbolDetailDtos, sessionMap, table)) return;

        //4. 对没有的数据，填充0数据
        ensureMinimumSessions(sessionMap);

        //5. 更新管理器实体
        sessionMap.forEach((week, sessions) -> sessionSetterMap.get(week).accept(managerEntity, sessions));

        //6. 设置交易品种和路由类型，序列化结果。发送Mq
        finalizeAndSend(managerEntity, table);

    }

    /**
     * Processing is set here, before the details are checked, so a row stays processing unless
     * populateSessionMap later overwrites it with fail.
     */
    private SymbolDateUpdateToManagerEntity initializeManagerEntity(RiskSymbolTraderDateTable table) {
        SymbolDateUpdateToManagerEntity managerEntity = new SymbolDateUpdateToManagerEntity();
        managerEntity.setSerial(table.getSerial());
        table.setTraderDateStatus(Constants.MANAGER_PROCESSING_STATUS);
        return managerEntity;
    }

    /**
     * Keys 0 to 6 match those of initializeSessionMap, so every week in the session map finds a
     * setter and all seven session fields get set.
     */
    private Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> initializeSessionSetterMap() {
        Map<Integer, BiConsumer<SymbolDateUpdateToManagerEntity, List<SymbolDateUpdateSessionEntity>>> sessionSetterMap = new HashMap<>();
        sessionSetterMap.put(0, SymbolDateUpdateToManagerEntity::setConSessions0);
        sessionSetterMap.put(1, SymbolDateUpdateToManagerEntity::setConSessions1);
        sessionSetterMap.put(2, SymbolDateUpdateToManagerEntity::setConSessions2);
        sessionSetterMap.put(3, SymbolDateUpdateToManagerEntity::setConSessions3);
        sessionSetterMap.put(4, SymbolDateUpdateToManagerEntity::setConSessions4);
        sessionSetterMap.put(5, SymbolDateUpdateToManagerEntity::setConSessions5);
        sessionSetterMap.put(6, SymbolDateUpdateToManagerEntity::setConSessions6);
        return sessionSetterMap;
    }

    /**
     * Always holds exactly the weeks 0 to 6, which are also the only week values
     * populateSessionMap accepts.
     */
    private Map<Integer, List<SymbolDateUpdateSessionEntity>> initializeSessionMap() {
        Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap = new HashMap<>();
        for (int i = 0; i < 7; i++) {
            sessionMap.put(i, new ArrayList<>(3));
        }
        return sessionMap;
    }

    /**
     * Returns false on the first detail whose week is not a key of the session map, after marking
     * the row failed. Sessions added for earlier details are then dropped, because sendMq returns
     * without sending.
     */
    private boolean populateSessionMap(List<RiskSymbolDateDetailDto> symbolDetailDtos, Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap, RiskSymbolTraderDateTable table) {
        for (RiskSymbolDateDetailDto dto : symbolDetailDtos) {
            int week = dto.getWeek();
            if (!sessionMap.containsKey(week)) {
                table.setTraderDateStatus(Constants.MANAGER_FAIL_STATUS);
                return false;
            }
            SymbolDateUpdateSessionEntity sessionEntity = structureSymbolTraderDateUpdateSessionEntity(dto);
            sessionMap.get(week).add(sessionEntity);
        }
        return true;
    }

    /**
     * The queue name is a fixed non-empty constant, so the null or empty check below never skips
     * the send.
     */
    private void finalizeAndSend(SymbolDateUpdateToManagerEntity managerEntity, RiskSymbolTraderDateTable table) {
        managerEntity.setSymbol(table.getSymbol());
        //路由
        managerEntity.setRouteType("SYMBOL_TRADER_DATE");

        /**
         * 队列选择:demo不处理。
         */
        String queueName = "MT4_UPDATE_SYMBOL_TRADER_DATE_INFO";

        //发送MQ
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }

    /**
     * Fills every week up to sequences 0, 1 and 2 by appending zero-time sessions for the ones
     * missing, and existing sessions stay first. Example: a week holding only sequence 1 becomes
     * [1, 0, 2], with 0 and 2 opening and closing at 00:00. An empty week gets three such
     * defaults. Duplicate sequences are kept as they are.
     */
    private void ensureMinimumSessions(Map<Integer, List<SymbolDateUpdateSessionEntity>> sessionMap) {
        sessionMap.forEach((week, sessions) -> {
            // AtomicBoolean lets the flags be set from inside the inner forEach lambda, which
            // cannot assign local variables.
            AtomicBoolean oneB, twoB, threeB;
            oneB = new AtomicBoolean(false);
            twoB = new AtomicBoolean(false);
            threeB = new AtomicBoolean(false);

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

    private SymbolDateUpdateSessionEntity createDefaultSessionEntity(int sequence) {
        SymbolDateUpdateSessionEntity defaultEntity = new SymbolDateUpdateSessionEntity();
        defaultEntity.setSequence(sequence);
        defaultEntity.setCloseHour(0);
        defaultEntity.setCloseMin(0);
        defaultEntity.setOpenHour(0);
        defaultEntity.setOpenMin(0);
        return defaultEntity;
    }

    /**
     * Copies same-named properties from the detail DTO; the session fields that get filled depend
     * on which property names both classes share.
     */
    private SymbolDateUpdateSessionEntity structureSymbolTraderDateUpdateSessionEntity(RiskSymbolDateDetailDto symbolDetailDto) {
        SymbolDateUpdateSessionEntity symbolDateUpdateSessionEntity = new SymbolDateUpdateSessionEntity();
        BeanUtils.copyProperties(symbolDetailDto, symbolDateUpdateSessionEntity);
        return symbolDateUpdateSessionEntity;
    }


}
