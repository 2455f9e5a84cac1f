/*
 * Records forced closes of trading logins and moves each record from pending to processing to
 * completed. The add methods give each request a serial and save it as pending. They then mark the
 * login invalid, write a login-validity record and call pushMq, which sends a close message to a
 * per-platform queue and marks the record processing. scheduleCloseTradeRecord takes one pending
 * record at a time and either completes it or pushes it again. The callbacks apply the result
 * reported for a serial and, on completion, publish the record to the queue named in its note and
 * email the customer.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.TradeMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.RiskCloseTradeRecordRepository;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.RiskCloseTradeRecordService;
import com.crm.globex.service.RiskLoginValidService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateStatusEntity;
import com.crm.rely.backend.core.entity.manager.CloseTradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.CloseTradeCallbackEntity;
import com.crm.rely.backend.core.entity.risk.close.trade.record.RiskCloseTradeRecordAddEntity;
import com.crm.rely.backend.core.entity.risk.login.valid.RiskLoginValidAddEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.core.pojo.table.RiskCloseTradeRecordTable;
import com.crm.rely.backend.core.pojo.view.AccountAmountView;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskCloseTradeRecordServiceImpl implements RiskCloseTradeRecordService {
    /**
     * Collects error details for close results reported back as not completed while trades are
     * still open.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private RiskCloseTradeRecordRepository repository;

    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;

    @Autowired private RiskLoginValidService riskLoginValidService;

    @Autowired
    private TradeMapper tradeMapper;

    @Autowired private CustomInfoRepository customInfoRepository;

    @Autowired private EmailService emailService;

    /**
     * 添加
     * @param entities
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(List<RiskCloseTradeRecordAddEntity> entities) throws ServiceException {
        // A null or empty batch returns before any record is saved or any login is touched.
        if (entities == null || entities.size() <= 0)
            return;

        // Serials must be set before the entities are copied into tables, because the callbacks
        // later find a record only by its serial.
        getOrderNo(entities);

        List<RiskCloseTradeRecordTable> tables = new ArrayList<>(entities.size());

        List<RiskLoginValidAddEntity> riskLoginValidAddEntities = new ArrayList<>(entities.size());

        List<Long> logins = new ArrayList<>(entities.size());

        for (RiskCloseTradeRecordAddEntity entity : entities) {
            // The status is set on the entity before the copy, so every saved row starts as
            // pending until pushMq moves it to processing.
            entity.setCloseTradeStatus(Constants.MANAGER_PENDING_STATUS);
            RiskCloseTradeRecordTable table = new RiskCloseTradeRecordTable();
            // copyProperties copies only properties with matching names, so the serial and the
            // status travel to the table through this copy.
            BeanUtils.copyProperties(entity, table);
            tables.add(table);

            RiskLoginValidAddEntity riskLoginValidAddEntity = new RiskLoginValidAddEntity();
            riskLoginValidAddEntity.setLogin(table.getLogin());
            riskLoginValidAddEntity.setPlatform(table.getPlatform());
            // Valid 0 matches the value given to the logins in the update below.
            riskLoginValidAddEntity.setValid(0);

            riskLoginValidAddEntities.add(riskLoginValidAddEntity);

            logins.add(entity.getLogin());
        }

        //暂存
        if (tables.size() > 0) {
            // The whole batch is saved once as pending here, and pushMq later saves each row again
            // with its processing status.
            repository.save(tables);
        }

        //更新登录为无效
        if (logins.size() > 0) {
            CustomLoginUpdateStatusEntity customLoginUpdateStatusEntity = new CustomLoginUpdateStatusEntity();
            customLoginUpdateStatusEntity.setLogins(logins);
            customLoginUpdateStatusEntity.setValid(0);
            // All logins in the batch are updated in one call, with valid 0 and the completed
            // login status constant.
            customLoginUpdateStatusEntity.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            customLoginService.update(customLoginUpdateStatusEntity);
        }

        //更新登录风控记录
        if (riskLoginValidAddEntities.size() > 0) {
            riskLoginValidService.add(riskLoginValidAddEntities);
        }

        // Messages go out only after the records, the logins and the validity records have been
        // written.
        pushMq(tables);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(RiskCloseTradeRecordAddEntity entity) throws ServiceException {
        // The serial is written onto the entity itself, so the returned value is not needed here.
        getOrderNo(entity);
        List<Long> logins = new ArrayList<>(1);

        entity.setCloseTradeStatus(Constants.MANAGER_PENDING_STATUS);

        RiskCloseTradeRecordTable table = new RiskCloseTradeRecordTable();
        BeanUtils.copyProperties(entity, table);

        RiskLoginValidAddEntity riskLoginValidAddEntity = new RiskLoginValidAddEntity();
        riskLoginValidAddEntity.setLogin(table.getLogin());
        riskLoginValidAddEntity.setPlatform(table.getPlatform());
        riskLoginValidAddEntity.setValid(0);

        logins.add(entity.getLogin());
        //保存事务
        repository.save(table);

        // Whether an account is found for this login and platform decides if the close is sent
        // now.
        AccountInfoView view = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
        // With no account, only the login is invalidated. No validity record is written and
        // nothing is pushed, so the record stays pending for scheduleCloseTradeRecord to pick up.
        if (view == null || view.getLogin() == null) {
            CustomLoginUpdateStatusEntity customLoginUpdateStatusEntity = new CustomLoginUpdateStatusEntity();
            customLoginUpdateStatusEntity.setLogins(logins);
            customLoginUpdateStatusEntity.setValid(0);
            customLoginUpdateStatusEntity.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            customLoginService.update(customLoginUpdateStatusEntity);
        } else {
            //更新登录为无效
            CustomLoginUpdateStatusEntity customLoginUpdateStatusEntity = new CustomLoginUpdateStatusEntity();
            customLoginUpdateStatusEntity.setLogins(logins);
            customLoginUpdateStatusEntity.setValid(0);
            customLoginUpdateStatusEntity.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            customLoginService.update(customLoginUpdateStatusEntity);

            //更新登录风控记录
            riskLoginValidService.add(riskLoginValidAddEntity);

            // Sends the close message and saves the record as processing.
            pushMq(table);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleCloseTradeRecord() throws ServiceException {
        // Each run handles at most one pending record.
        RiskCloseTradeRecordTable recordTable = repository.findFirstByCloseTradeStatus(Constants.MANAGER_PENDING_STATUS);
        if (recordTable == null)
            return;

        boolean isPushMq = true;

        // For MT4, exposure is measured by counting open trades; for any other platform it is
        // measured by the account's floating amount.
        if ("MT4".equals(recordTable.getPlatform())) {
            Integer count = tradeMapper.countNotCloseTradeByMt4(recordTable.getLogin());
            if (count == null || count <= 0) {
                isPushMq = false;
            }
        } else {
            // Example: a floating value of 0.000005 lies within plus or minus 0.00001, so nothing
            // is pushed; a value of -0.5 is outside it, so the close is sent again.
            AccountAmountView amountView = accountInfoMapper.getAccountAmountByLoginAndPlatform(recordTable.getLogin(), recordTable.getPlatform());
            // A missing account or a null floating value is treated the same as zero.
            if (amountView == null || amountView.getFloating() == null || (amountView.getFloating().compareTo(0.00001F) <= 0 && amountView.getFloating().compareTo(-0.00001F) >= 0))
                isPushMq = false;
        }

        // With nothing left open, the record is completed directly and no message goes to the
        // platform queue.
        if (!isPushMq) {
            //没有未平仓订单
            recordTable.setCloseTradeStatus(Constants.MANAGER_COMPLETED_STATUS);

            repository.save(recordTable);

            // The status was just set to completed, so this test depends only on a non-empty note,
            // which serves as the queue name; the third argument is 3 × 60 × 1000 = 180000 ms.
            if (Constants.MANAGER_COMPLETED_STATUS.equals(recordTable.getCloseTradeStatus()) && !Strings.isNullOrEmpty(recordTable.getNote())) {
                mqSendService.send(recordTable.getNote(), JSON.toJSONString(recordTable), 3 * 60 * 1000L);
            }
        } else {
            // Exposure remains, so the close is sent again and the record returns to processing.
            pushMq(recordTable);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callback(CloseTradeCallbackEntity callbackEntity) throws ServiceException {
        CloseTradeToManagerEntity entity = null;
        // Only code 200 with data marks the callback completed; any other result with data is set
        // to pending, and one without data is dropped.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                return;
            }
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_PENDING_STATUS);
        }

        // The raw callback code is passed on so that it reaches the error report.
        callback(callbackEntity.getCode(), entity);
    }

    @Transactional(rollbackFor = Exception.class)
    public void callback(Integer code, CloseTradeToManagerEntity entity) throws ServiceException {
        // A serial with no matching record is ignored and nothing is saved.
        RiskCloseTradeRecordTable table = repository.findFirstBySerial(entity.getSerial());
        if (table != null) {

            // The status from the callback is applied first; the open-trade check below can still
            // replace it.
            table.setCloseTradeStatus(entity.getStatus());

            // On a result that is not completed, open trades are counted again: MT5 records use
            // the MT5 count and all other platforms use the MT4 count.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                Integer count = "MT5".equals(table.getPlatform()) ? tradeMapper.countNotCloseTradeByMt5(table.getLogin())
                        : tradeMapper.countNotCloseTradeByMt4(table.getLogin());
                // With no trades left open, the record counts as completed even though the
                // callback did not report success.
                if (count == null || count <= 0) {
                    //已经完成
                    table.setCloseTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
                } else {
                    // Trades are still open, so the failure is reported and the record keeps the
                    // callback's status; a pending status lets scheduleCloseTradeRecord retry it.
                    toManagerErrorService.addErrorInfo(code, "CLOSE_USER_TRADES", table.getPlatform(), entity.getSerial(), entity);
                }
            }

            //保存事务
            repository.save(table);

            // Only a completed record with a note triggers the publication to the note queue and
            // the customer email.
            if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseTradeStatus()) && !Strings.isNullOrEmpty(table.getNote())) {
                mqSendService.send(table.getNote(), JSON.toJSONString(table), 3 * 60 * 1000L);

                //发送邮件
                sendRiskCloseTradePersonEmail(table);
            }
        }
    }

    /**
     * 创建推送数据
     * @param recordTable
     * @return
     */
    private CloseTradeToManagerEntity createPushManagerEntity(RiskCloseTradeRecordTable recordTable) {
        // A null record gives null, and pushMq then returns without sending or saving anything.
        if (recordTable == null)
            return null;

        // The message carries only the serial, the login and the route type.
        CloseTradeToManagerEntity entity = new CloseTradeToManagerEntity();
        entity.setSerial(recordTable.getSerial());
        entity.setLogin(recordTable.getLogin());
        entity.setRouteType("CLOSE_USER_TRADES");
        return entity;
    }

    /**
     * Pushes each record in turn; a null or empty list does nothing.
     */
    private void pushMq(List<RiskCloseTradeRecordTable> recordTables) {
        if (recordTables == null || recordTables.size() <= 0)
            return;

        for (RiskCloseTradeRecordTable recordTable : recordTables) {
            pushMq(recordTable);
        }
    }

    private void pushMq(RiskCloseTradeRecordTable recordTable) {
        CloseTradeToManagerEntity entity = createPushManagerEntity(recordTable);
        if (entity == null) return;
        // A platform other than MT4 or MT5 sends no message, but the record is still saved as
        // processing below.
        if ("MT4".equals(recordTable.getPlatform())) {
            //推送到Manager
            mqSendService.send("MT4_CLOSE_USER_TRADES", JSON.toJSONString(entity));
        } else if ("MT5".equals(recordTable.getPlatform())) {
            mqSendService.send("MT5_CLOSE_USER_TRADES", JSON.toJSONString(entity));
        }

        //未完成
        recordTable.setCloseTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
        repository.save(recordTable);
    }

    /**
     * Gives every entity in the batch its own serial.
     */
    private void getOrderNo(List<RiskCloseTradeRecordAddEntity> entities) {
        if (entities == null || entities.size() <= 0)
            return;

        for (RiskCloseTradeRecordAddEntity entity : entities) {
            String orderNo = getOrderNo(entity);
            entity.setSerial(orderNo);
        }
    }

    private String getOrderNo(RiskCloseTradeRecordAddEntity entity) {
        // The serial is the login's decimal text followed by GetRandom.getOrderNo(); for example,
        // login 12345 gives "12345" plus that value.
        String orderNo = String.valueOf(entity.getLogin()) + GetRandom.getOrderNo();
        entity.setSerial(orderNo);
        return orderNo;
    }

    /**
     * Emails the customer who owns the login after a risk close has completed.
     */
    private void sendRiskCloseTradePersonEmail(RiskCloseTradeRecordTable table) throws ServiceException {
        CustomLoginTable customLoginTable = customLoginService.getByLogin(table.getLogin());
        // If no login row is found, or no customer row for the next lookup, no email is sent.
        if (customLoginTable == null)
            return;

        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(customLoginTable.getCustomId());
        if (customInfoTable == null)
            return;

        // Fills the template's name placeholder and its current-time placeholder.
        Map<String, String> map = new HashMap<>(2);
        map.put("V_NAME_V", CustomInfoUtil.getName(customInfoTable));
        map.put("V_DATE_TIME_V", DateUtil.formatTime(new Date()));

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject("Globex RiskCloseTrade");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.RISK_CLOSE_TRADE_SUCCESS);
        sysEmailSendEntity.setMap(map);
        // Customers whose country CountryUtil counts as CN get the CN template; all others get the
        // EN template.
        if (CountryUtil.isCN(customInfoTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("RISK_CLOSE_TRADE_SUCCESS_CN");
        } else {
            sysEmailSendEntity.setTemplateName("RISK_CLOSE_TRADE_SUCCESS_EN");
        }

        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        // An email failure is only printed and not rethrown, so the record's completed status is
        // kept.
        try {
            emailService.sendEmail(sysEmailSendEntity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
