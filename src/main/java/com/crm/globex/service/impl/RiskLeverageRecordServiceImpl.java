/*
 * Keeps a table of per-login leverage change records and moves each record through pending,
 * processing and completed states using scheduled jobs, MQ messages and manager callbacks. Records
 * enter through add, which gives each one a serial before saving it. The list form also fills each
 * record's subject and content from an email template. scheduleLeverageRecord claims up to 1000
 * pending records, marks them processing and publishes grouped leverage updates to the MT4 or MT5
 * queue. callbackUpdateLeverage then stores the outcome, and scheduleLeverageEndRecord returns
 * records that have waited 30 minutes or more to pending so they are claimed again. Email status
 * follows a parallel path through scheduleLeverageEmailRecord and callbackSendMail.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.RiskLeverageRecordMapper;
import com.crm.globex.dao.repository.RiskLeverageRecordRepository;
import com.crm.globex.service.RiskLeverageRecordService;
import com.crm.globex.service.SysEmailTemplateService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.AccountLeverageUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.SendMailToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountLeverageUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SendMailCallbackEntity;
import com.crm.rely.backend.core.entity.risk.leverage.record.RiskLeverageRuleRecordAddEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.RiskLeverageRecordTable;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.GetRandom;
import com.crm.rely.backend.util.TemplateUtil;
import com.crm.rely.backend.util.TranslateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskLeverageRecordServiceImpl implements RiskLeverageRecordService {

    /**
     * Adds an error entry for each callback result that is not completed, tagged with a route
     * name, the record's platform and the serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private RiskLeverageRecordRepository repository;
    /**
     * Used only for the date-based delete in scheduleRemoveRecord; every other read and write goes
     * through the repository.
     */
    @Autowired
    private RiskLeverageRecordMapper mapper;
    /**
     * Supplies the CN or EN template that getEmailTemplate fills in.
     */
    @Autowired
    private SysEmailTemplateService emailTemplateService;
    @Autowired
    private MqSendService mqSendService;

    @Override
    public void scheduleRemoveRecord() {
        // The cutoff is the date DateUtil.operationMoth returns for -3, and the mapper deletes
        // rows by it.
        Date date = DateUtil.operationMoth(-3);
        mapper.deleteRecordByDate(date);
    }

    @Override
    public void add(List<RiskLeverageRuleRecordAddEntity> entities) throws ServiceException {
        // Null or empty input is a no-op, so nothing is saved or pushed.
        if (entities == null || !(entities.size() > 0)) {
            return;
        }

        //生成订单号
        getOrderNo(entities);

        // Serials are assigned before this loop because copyProperties carries each entity's
        // serial into its row, and callbacks later find rows by that serial.
        List<RiskLeverageRecordTable> tables = new ArrayList<>(entities.size());
        for (RiskLeverageRuleRecordAddEntity entity : entities) {
            RiskLeverageRecordTable table = new RiskLeverageRecordTable();
            // Copies same-named properties; getEmailTemplate then reads login, leverages, addTime,
            // country and loginType from the copy, so the caller must have set them on the entity.
            BeanUtils.copyProperties(entity, table);

            //获取邮件模板
            getEmailTemplate(table);

            tables.add(table);
        }

        if (tables.size() > 0) {
            //保存信息到数据库
            repository.save(tables);
        }

        //推送信息到mq
        pushSendEmailManagerMq(tables);
    }

    @Override
    public void add(RiskLeverageRuleRecordAddEntity entity) throws ServiceException {
        // This single-record path is the one RiskLeverageRuleServiceImpl calls for each rule;
        // unlike the list form it does not fill subject and content from a template.
        if (entity == null) {
            return;
        }

        //生成订单号
        getOrderNo(entity);

        //保存信息到数据库
        RiskLeverageRecordTable table = new RiskLeverageRecordTable();
        BeanUtils.copyProperties(entity, table);

        // The row keeps the leverage status the caller set, which must be pending for
        // scheduleLeverageRecord to claim it.
        repository.save(table);

        //推送
        pushSendEmailManagerMq(table);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleLeverageRecord() throws ServiceException {

        // Claims at most 1000 pending records per run; any others wait for later runs.
        List<RiskLeverageRecordTable> tables = repository.findFirst1000ByLeverageStatus(Constants.MANAGER_PENDING_STATUS);

        if (tables != null && tables.size() > 0) {
            for (RiskLeverageRecordTable table : tables) {
                table.setEmailStatus(Constants.MANAGER_COMPLETED_STATUS);
                // Processing keeps later runs from claiming the same rows;
                // scheduleLeverageEndRecord puts them back to pending once their addTime is 30
                // minutes or more in the past.
                table.setLeverageStatus(Constants.MANAGER_PROCESSING_STATUS);
                table.setModifyTime(new Date());
            }

            // The login lookup in callbackUpdateLeverage only matches rows in processing, so this
            // status must be stored for batch callbacks to find them.
            repository.save(tables);

            //推送mq
            pushMq(tables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleLeverageEndRecord() throws ServiceException {
        //获取当前时间的前30分钟
        Date time = new Date();
        // Example: a record added at 10:00 that is still pending or processing is reset by any run
        // at 10:30 or later, since the query uses less-than-or-equal.
        time = DateUtil.operationMinute(time, -30);

        //将30分钟前状态为未完成或进行中的记录重置为未完成
        List<Integer> leverageStatusIn = new ArrayList<>(2);
        leverageStatusIn.add(Constants.MANAGER_PENDING_STATUS);
        leverageStatusIn.add(Constants.MANAGER_PROCESSING_STATUS);

        List<RiskLeverageRecordTable> tables = repository.findAllByAddTimeLessThanEqualAndLeverageStatusIn(time, leverageStatusIn);
        for (RiskLeverageRecordTable table : tables) {
            if (table == null) continue;
            // Resetting addTime to now keeps this job from resetting the record again for another
            // 30 minutes, and pending lets scheduleLeverageRecord claim it again.
            table.setAddTime(new Date());
            table.setLeverageStatus(Constants.MANAGER_PENDING_STATUS);
        }

        repository.save(tables);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleLeverageEmailRecord() throws ServiceException {
        //获取一条数据
        RiskLeverageRecordTable table = repository.findFirstByEmailStatus(Constants.MANAGER_PENDING_STATUS);
        // Handles at most one record per run.
        if (table == null) return;

        //改变状态为进行中
        table.setEmailStatus(Constants.MANAGER_PROCESSING_STATUS);

        // The processing state is saved before pushSendEmailManagerMq sets the in-memory email
        // status to completed.
        repository.save(table);

        pushSendEmailManagerMq(table);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackUpdateLeverage(AccountLeverageUpdateCallbackEntity callbackEntity) throws ServiceException {
        // A missing callback or payload is ignored, so no record changes state.
        if (callbackEntity == null || callbackEntity.getData() == null) {
            return;
        }
        // Any code other than 200 sends the matched records back to pending so
        // scheduleLeverageRecord retries them; 200 marks them completed.
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }

        callbackUpdateLeverage(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callbackUpdateLeverage(Integer code, AccountLeverageUpdateToManagerEntity entity) throws ServiceException {
        //根据logins批量修改
        if (entity.getLogins() != null) {
            // Batch messages from createPushManagerEntity(List) carry logins and no serial, so
            // their callbacks match rows by login among those still in processing; rows already
            // completed or reset are left alone.
            List<RiskLeverageRecordTable> tables = repository.findAllByLoginInAndLeverageStatus(entity.getLogins(), Constants.MANAGER_PROCESSING_STATUS);
            updateTablesStatusAndLogError(tables, entity, code);
        } else {//根据serial修改
            // Without logins, the first row with the callback's serial is taken whatever its
            // current leverage status.
            RiskLeverageRecordTable table = repository.findFirstBySerial(entity.getSerial());
            updateTablesStatusAndLogError(table != null ? Collections.singletonList(table) : null, entity, code);
        }
    }

    private void updateTablesStatusAndLogError(List<RiskLeverageRecordTable> tables, AccountLeverageUpdateToManagerEntity entity, Integer code) {
        if (tables == null || tables.isEmpty()) {
            return;
        }
        // When not completed, an error entry is added once per matched record, so a failed batch
        // covering three logins adds three entries.
        boolean isCompleted = Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus());
        for (RiskLeverageRecordTable table : tables) {
            if (!isCompleted) {
                toManagerErrorService.addErrorInfo(code, "USER_LEVERAGE_RISK_RULE_INFO", table.getPlatform(), entity.getSerial(), entity);
            }
            // The status comes from the callback, so a failed update returns the row to pending.
            table.setLeverageStatus(entity.getStatus());
        }
        repository.save(tables);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSendMail(SendMailCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity == null || callbackEntity.getData() == null) {
            return;
        }
        // Codes 200 and -1 both count as a completed send; any other code marks the email pending
        // and prints the callback to standard output.
        if (callbackEntity == null || (callbackEntity.getCode() != 200 && callbackEntity.getCode() != -1) || callbackEntity.getData() == null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackSendMail(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callbackSendMail(Integer code, SendMailToManagerEntity entity) throws ServiceException {
        //获取数据
        RiskLeverageRecordTable table = repository.findFirstBySerial(entity.getSerial());
        // If no row has that serial, the callback is dropped without an error entry.
        if (table == null) return;

        //更新邮件状态
        table.setEmailStatus(entity.getStatus());

        // Only results that are not completed are recorded as errors, under the email route name.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code, "EMAIL_SEND_LEVERAGE_RULE", table.getPlatform(), entity.getSerial(), entity);
        }

        repository.save(table);
    }

    /**
     * 推送修改杠杆的mq服务
     */
    private void pushMq(List<RiskLeverageRecordTable> tables) {
        // Each grouped entity becomes one message; an entity whose platform is neither MT4 nor MT5
        // is not sent.
        if (tables != null && tables.size() > 0) {
            List<AccountLeverageUpdateToManagerEntity> entities = createPushManagerEntity(tables);
            if (entities == null) return;
            for (AccountLeverageUpdateToManagerEntity entity : entities) {
                if ("MT4".equals(entity.getPlatform())) {
                    mqSendService.send("MT4_USER_LEVERAGES_INFO", JSON.toJSONString(entity), 20 * 1000);
                } else if ("MT5".equals(entity.getPlatform())) {
                    mqSendService.send("MT5_USER_LEVERAGES_INFO", JSON.toJSONString(entity), 20 * 1000);
                }
            }

        }
    }

    private void pushMq(RiskLeverageRecordTable table) {
        AccountLeverageUpdateToManagerEntity entity = createPushManagerEntity(table);
        if (entity == null) return;
        if ("MT4".equals(table.getPlatform())) {
            mqSendService.send("MT4_USER_LEVERAGE_INFO", JSON.toJSONString(entity), 10 * 1000);
        } else if ("MT5".equals(table.getPlatform())) {
            mqSendService.send("MT5_USER_LEVERAGE_INFO", JSON.toJSONString(entity), 10 * 1000);
        }
    }

    private AccountLeverageUpdateToManagerEntity createPushManagerEntity(RiskLeverageRecordTable table) {
        if (table == null) return null;
        AccountLeverageUpdateToManagerEntity accountLeverageUpdateToManagerEntity = new AccountLeverageUpdateToManagerEntity();
		accountLeverageUpdateToManagerEntity.setLeverage(table.getLeverageNew());
		accountLeverageUpdateToManagerEntity.setSerial(table.getSerial());
		accountLeverageUpdateToManagerEntity.setLogin(table.getLogin());
		accountLeverageUpdateToManagerEntity.setPlatform(table.getPlatform());
        accountLeverageUpdateToManagerEntity.setRouteType("USER_LEVERAGE_RISK_RULE_INFO");
        return accountLeverageUpdateToManagerEntity;
    }

    /**
     * Groups records by platform, then by new leverage, so one message updates every login that
     * gets the same leverage on one platform. Example: (MT4, login 1, 100), (MT4, 2, 100), (MT4,
     * 4, 200) and (MT5, 3, 100) give three entities: MT4/100 with logins 1 and 2, MT4/200 with 4,
     * and MT5/100 with 3. The result order follows HashMap iteration and is not fixed.
     */
    private List<AccountLeverageUpdateToManagerEntity> createPushManagerEntity(List<RiskLeverageRecordTable> tables) {
        // Null or empty input returns null, which pushMq treats as nothing to send.
        if (tables == null || tables.size() <= 0) return null;

        //按平台和杠杆分组
        Map<String, Map<Integer, AccountLeverageUpdateToManagerEntity>> plAl = new HashMap<>(5);

        for (RiskLeverageRecordTable table : tables) {
            Map<Integer, AccountLeverageUpdateToManagerEntity> lAl = plAl.computeIfAbsent(table.getPlatform(),
					k -> new HashMap<>(tables.size()));
            AccountLeverageUpdateToManagerEntity toManager = lAl.get(table.getLeverageNew());
            // The first record of a group creates its entity; no serial is set, because one
            // message covers many records.
            if (toManager == null) {
                toManager = new AccountLeverageUpdateToManagerEntity();
				toManager.setLeverage(table.getLeverageNew());
				toManager.setRouteType("USER_LEVERAGE_RISK_RULE_INFO");
                toManager.setPlatform(table.getPlatform());
                lAl.put(table.getLeverageNew(), toManager);
            }
            toManager.addLogins(table.getLogin());
        }

        //构建返回的数据
        List<AccountLeverageUpdateToManagerEntity> result = new ArrayList<>();
        for (Map<Integer, AccountLeverageUpdateToManagerEntity> lAl : plAl.values()) {
            result.addAll(lAl.values());
        }

        return result;
    }

   /*
    以下是操作email相关的
     */

    /**
     * 操作多条数据的邮件状态
     */
    private void pushSendEmailManagerMq(List<RiskLeverageRecordTable> tables) {
        if (tables != null && tables.size() > 0) {
            for (RiskLeverageRecordTable table : tables) {
                pushSendEmailManagerMq(table);
            }
        }
    }

    /**
     * 将邮件状态设为已完成
     */
    private void pushSendEmailManagerMq(RiskLeverageRecordTable table) {
        //直接不进行本地发送信箱
        table.setEmailStatus(Constants.MANAGER_COMPLETED_STATUS);

        createPushSysEmailSendEntity(table);
    }

    /**
     * 创建发送给manager的邮件实体
     */
    private SendMailToManagerEntity createPushManagerSendEmailEntity(RiskLeverageRecordTable table) {
        if (table == null) return null;

        SendMailToManagerEntity managerEntity = new SendMailToManagerEntity();
        List<Long> logins = new ArrayList<>(1);
        logins.add(table.getLogin());

        managerEntity.setSerial(table.getSerial()); //编号
        managerEntity.setSubject(table.getSubject());   //主题
        managerEntity.setContent(table.getContent());   //内容
        managerEntity.setLogins(logins);    //接收者列表

        return managerEntity;
    }

    /**
     * 操作push email信息到notice
     */
    private void pushSendEmailNoticeMq(RiskLeverageRecordTable table) {
        SysEmailSendEntity sysEmailSendEntity = createPushSysEmailSendEntity(table);
        if (sysEmailSendEntity == null) return;
        WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, table.getCId());
        mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
    }

    /**
     * 创建邮件发送实体
     */
    private SysEmailSendEntity createPushSysEmailSendEntity(RiskLeverageRecordTable table) {
        // Returns null when there is no table or no cId; only subject and content are copied.
        if (table == null || table.getCId() == null) {
            return null;
        }
        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject(table.getSubject());
        sysEmailSendEntity.setContent(table.getContent());

        return sysEmailSendEntity;
    }

    /**
     * 操作设置邮件模板
     */
    private void getEmailTemplate(RiskLeverageRecordTable table) throws ServiceException {
        // Placeholders that TemplateUtil.replace substitutes into the template content; for login
        // 123 and new leverage 100, V_LOGIN_V becomes "123" and V_LEVERAGE_V becomes "100".
        Map<String, String> map = new HashMap<>(5);
        map.put("V_LOGIN_V", String.valueOf(table.getLogin()));
        map.put("V_LEVERAGE_V", String.valueOf(table.getLeverageNew()));
		map.put("V_LEVERAGE_OLD_V", String.valueOf(table.getLeverageOld()));
        map.put("V_DATE_TIME_V", DateUtil.formatTime(table.getAddTime()));

        String code;
        // The country decides both the template code and the language of the login-type name, so
        // China gets the CN template and CN group names and every other country gets EN.
        if (CountryUtil.isChina(table.getCountry())) {
            map.put("V_LOGIN_TYPE_V", TranslateUtil.groupTypeToName(table.getLoginType(), "CN"));
            code = "UPDATE_MANAGER_LEVERAGE_RULE_CN";
        } else {
            map.put("V_LOGIN_TYPE_V", TranslateUtil.groupTypeToName(table.getLoginType(), "EN"));
            code = "UPDATE_MANAGER_LEVERAGE_RULE_EN";
        }

        SysEmailTemplateTable sysEmailTemplateTable = emailTemplateService.getByCode(code);

        // The subject is taken from the template as is; placeholders are replaced only in the
        // content.
        table.setSubject(sysEmailTemplateTable.getSubject());
        String content = TemplateUtil.replace(sysEmailTemplateTable.getContent(), map);
        table.setContent(content);

        //发送之前的状态设为进行中
        table.setEmailStatus(Constants.MANAGER_PROCESSING_STATUS);
    }

    /*
    以下是关于获取订单号的更新
     */

    /**
     * 设置订单号
     */
    private void getOrderNo(List<RiskLeverageRuleRecordAddEntity> entities) {
        if (entities != null && entities.size() > 0) {
            for (RiskLeverageRuleRecordAddEntity entity : entities) {
                getOrderNo(entity);
            }
        }
    }

    /**
     * 设置订单号
     */
    private void getOrderNo(RiskLeverageRuleRecordAddEntity entity) {
        // Sets the serial on the caller's entity so that copyProperties carries it into the row;
        // the serial is the GetRandom.getOrderNo("AL") value followed by an underscore and the
        // login, so login 123 ends in "_123".
        String orderNo = getOrderNo(entity.getLogin());
        entity.setSerial(orderNo);
    }

    /**
     * 生成订单号
     */
    private String getOrderNo(Long login) {
        //生成订单号
        return String.format("%s_%s", GetRandom.getOrderNo("AL"), String.valueOf(login));
    }
}
