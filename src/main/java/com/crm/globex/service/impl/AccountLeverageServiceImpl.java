/*
 * Runs a three-stage automatic leverage-change flow for trading accounts, with the leverage change
 * record as the shared state. scheduleUpdateLeverageOperationType takes one unhandled application
 * when AUTOMATIC_LEVERAGE_CONFIG holds a positive number, and either approves it, queuing it as
 * MANAGER_PENDING, or rejects it, depending on whether the customer owns the login.
 * scheduleAutomaticLeverage then takes one approved pending record, works out the target group,
 * sends an update message to the MT4 or MT5 queue and marks the record processing. The manager
 * callback sets the result: on success it updates the login, emails the customer and posts a web
 * notice; on failure it resets the record to pending and logs an error.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.AccountLeverageRepository;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.service.AccountLeverageService;
import com.crm.globex.service.CustomGroupService;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.SysConfigService;
import com.crm.globex.service.UserInfoService;
import com.crm.globex.util.ChineseToSpell;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.manager.AccountUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.AccountLeverageChangeTable;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 账户杠杆记录
 **/
@Service
public class AccountLeverageServiceImpl implements AccountLeverageService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 账户杠杆
     */
    @Autowired
    private AccountLeverageRepository accountLeverageRepository;
    /**
     * 交易账户
     */
    @Autowired
    private CustomLoginService customLoginService;
    /**
     * 客户信息
     */
    @Autowired
    private CustomInfoRepository customInfoRepository;
    /**
     * 组别规则
     */
    @Autowired
    private CustomGroupService customGroupService;
    /**
     * 系统配置
     */
    @Autowired
    private SysConfigService sysConfigService;
    /**
     * 系统用户
     */
    @Autowired
    private UserInfoService userInfoService;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;
    /**
     * 邮件服务
     */
    @Autowired
    private EmailService emailService;

    /**
     * 杠杆审核改变操作类型
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateLeverageOperationType() throws ServiceException {
        // A missing config row or a non-numeric value throws inside the try below (a null row
        // fails on getValue), so automatic stays 0 and the method does nothing; only a value above
        // zero enables automatic approval.
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_LEVERAGE_CONFIG");
        int automatic = 0;
        try {
            automatic = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automatic > 0) {
            // Only one application with no operation type and APPLY_STATUS is handled per call, so
            // each scheduled run approves or rejects at most one record.
            AccountLeverageChangeTable accountLeverageChangeTable = accountLeverageRepository.findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);
            if (accountLeverageChangeTable != null) {
                //交易
                accountLeverageChangeTable.setOperationType(1);
                // The only approval check is that the login belongs to the customer; the approver
                // is recorded as -1 either way, and the codes 102 and 100 are stored as approve
                // descriptions.
                boolean existLogin = customLoginService.existByCustomIdAndLogin(accountLeverageChangeTable.getCustomId(), accountLeverageChangeTable.getLogin());
                //自动操作员id
                accountLeverageChangeTable.setApproveUser(-1L);
                if (!existLogin) {
                    //审核拒绝
                    accountLeverageChangeTable.setStatus(Constants.REJECTED_STATUS);
                    accountLeverageChangeTable.setApproveDesc("102");
                } else {
                    accountLeverageChangeTable.setStatus(Constants.PASSED_STATUS);
                    // MANAGER_PENDING together with PASSED and operation type 1 is exactly what
                    // scheduleAutomaticLeverage searches for, so this hands the record on to the
                    // next stage.
                    accountLeverageChangeTable.setLeverageStatus(Constants.MANAGER_PENDING_STATUS);
                    accountLeverageChangeTable.setApproveDesc("100");
                }
                // Both outcomes get an approval time and are saved in the same transaction.
                accountLeverageChangeTable.setApproveTime(new Date());
                accountLeverageRepository.save(accountLeverageChangeTable);
            }
        }
    }

    /**
     * 系统自动杠杆改变
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticLeverage() throws ServiceException {
        // Picks one record per call: either one approved by the method above or one reset to
        // pending by a failed callback.
        AccountLeverageChangeTable accountLeverageChangeTable = accountLeverageRepository.findFirstByOperationTypeAndLeverageStatusAndStatus(1, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (accountLeverageChangeTable != null) {
            CustomInfoTable customInfoTable = customInfoRepository.getFirstById(accountLeverageChangeTable.getCustomId());
            CustomLoginTable customLoginTable = customLoginService.getByCustomIdAndLogin(accountLeverageChangeTable.getCustomId(), accountLeverageChangeTable.getLogin());
            // If the customer or the login no longer exists, the record is rejected with code 102
            // and nothing is sent to the manager.
            if (customInfoTable == null || customLoginTable == null) {
                accountLeverageChangeTable.setStatus(Constants.REJECTED_STATUS);
                accountLeverageChangeTable.setApproveDesc("102");
                accountLeverageRepository.save(accountLeverageChangeTable);
                return;
            }
            // The target group is derived from the login's platform, type, commission point,
            // position, hide flag, currency and group type combined with the requested new
            // leverage; an empty result means no group fits, and the record is rejected with code
            // 103.
            String group = customGroupService.getGroup(customLoginTable.getPlatform(), customLoginTable.getType(), customLoginTable.getComPoint(), customLoginTable.getPos(), customLoginTable.getHide(), customLoginTable.getCurrency(), accountLeverageChangeTable.getNewLeverage(), customLoginTable.getGroupType());
            if (Strings.isNullOrEmpty(group)) {
                accountLeverageChangeTable.setApproveDesc("103");
                accountLeverageChangeTable.setStatus(Constants.REJECTED_STATUS);
                accountLeverageRepository.save(accountLeverageChangeTable);
                return;
            }
            if (group.equals(customLoginTable.getGroupCode())) {
                accountLeverageChangeTable.setLeverageStatus(Constants.MANAGER_COMPLETED_STATUS);
                accountLeverageRepository.save(accountLeverageChangeTable);
            }
            // The agent's comment string is forwarded in the message along with the customer
            // details.
            String comment = userInfoService.getComment(customLoginTable.getAgentId());
            AccountUpdateToManagerEntity accountUpdateToManagerEntity = new AccountUpdateToManagerEntity();
            accountUpdateToManagerEntity.setSerial(accountLeverageChangeTable.getSerial());
            String name;
            // A blank English name (empty or whitespace only) falls back to
            // ChineseToSpell.getPingYin applied to the name that CustomInfoUtil builds.
            if (!Strings.isNullOrEmpty(customInfoTable.getNameEn()) && !Strings.isNullOrEmpty(customInfoTable.getNameEn().trim())) {
                name = customInfoTable.getNameEn();
            } else {
                name = ChineseToSpell.getPingYin(CustomInfoUtil.getName(customInfoTable));
            }
            accountUpdateToManagerEntity.setName(name);
            accountUpdateToManagerEntity.setLogin(accountLeverageChangeTable.getLogin());
            accountUpdateToManagerEntity.setAgent(customLoginTable.getAgentId());
            accountUpdateToManagerEntity.setEmail(customInfoTable.getEmail());
            accountUpdateToManagerEntity.setPhone(customInfoTable.getPhone());
            accountUpdateToManagerEntity.setCountry(customInfoTable.getCountryEnName());
            accountUpdateToManagerEntity.setId(customInfoTable.getIdentity());
            accountUpdateToManagerEntity.setLeverage(accountLeverageChangeTable.getNewLeverage());
            accountUpdateToManagerEntity.setComment(comment);
            accountUpdateToManagerEntity.setGroupType(customLoginTable.getGroupType());
            accountUpdateToManagerEntity.setGroupType(customLoginTable.getGroupType());
            accountUpdateToManagerEntity.setCity(customInfoTable.getCity());
            accountUpdateToManagerEntity.setTown(customInfoTable.getState());
            accountUpdateToManagerEntity.setPostalCode(customInfoTable.getZipCode());
            accountUpdateToManagerEntity.setAddressLine(customInfoTable.getAddressLine());
            accountUpdateToManagerEntity.setValid(customLoginTable.getValid());
            // The computed group, not the login's stored group code, goes to the manager; the
            // login itself is updated with it only after a successful callback.
            accountUpdateToManagerEntity.setGroup(group);
            // The same route type is passed to the error component when the callback fails.
            accountUpdateToManagerEntity.setRouteType("USER_RECORD_LEVERAGE_UPDATE");
            // Only the MT4 and MT5 platforms produce a queue message; for any other platform
            // nothing is sent, yet the record is still marked processing below.
            if ("MT4".equals(accountLeverageChangeTable.getPlatform())) {
                //MT4
                mqSendService.send("MT4_USER_RECORD_UPDATE",
                        JSON.toJSONString(accountUpdateToManagerEntity));
            } else if ("MT5".equals(accountLeverageChangeTable.getPlatform())) {
                //MT5
                mqSendService.send("MT5_USER_RECORD_UPDATE",
                        JSON.toJSONString(accountUpdateToManagerEntity));
            }
            // Moving the record to MANAGER_PROCESSING takes it out of the query at the top of this
            // method, so it is not resent while it waits for the callback.
            accountLeverageChangeTable.setLeverageStatus(Constants.MANAGER_PROCESSING_STATUS);
            accountLeverageRepository.save(accountLeverageChangeTable);
        }
    }

    /**
     * 杠杆改变回调
     *
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticLeverage(AccountUpdateCallbackEntity callbackEntity) throws ServiceException {
        //修改交易账户杠杆（组别）manager回调
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            // A 200 code with data counts as success; the status written here is what the overload
            // below copies onto the record.
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            // Without a callback or its data there is no serial to look up, so the message is only
            // printed and nothing is stored.
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("修改交易账户杠杆(组别)manager异常,callback data:" + callbackEntity);
                return;
            }
            // Any non-200 code resets the status to MANAGER_PENDING, which makes the record match
            // scheduleAutomaticLeverage again so it is resent on a later run.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("修改交易账户杠杆(组别)manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticLeverage(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 自动杠杆回调处理
     *
     * @param code
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticLeverage(Integer code, AccountUpdateToManagerEntity entity) throws ServiceException {
        // An unknown serial is ignored without any error.
        AccountLeverageChangeTable table = accountLeverageRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // The leverage status is taken from the status the caller set: completed or pending.
        table.setLeverageStatus(entity.getStatus());
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            //更新用户
            CustomLoginUpdateLeverageByLoginEntity customLoginUpdateLeverageByLoginEntity = new CustomLoginUpdateLeverageByLoginEntity();
            customLoginUpdateLeverageByLoginEntity.setGroupCode(entity.getGroup());
            customLoginUpdateLeverageByLoginEntity.setLogin(entity.getLogin());
            customLoginUpdateLeverageByLoginEntity.setLeverage(entity.getLeverage());
            // On success the login is updated by login number with the group code and leverage
            // that were sent to the manager.
            customLoginService.update(customLoginUpdateLeverageByLoginEntity);
            // Building the email throws if the customer row is missing; because transactions here
            // roll back on any Exception, the login update above is undone as well.
            SysEmailSendEntity sysEmailSendEntity = createAccountLeverageUpdateCompleteSysEmailEntity(table);
            //发邮件
            emailService.sendEmail(sysEmailSendEntity);
            //记录网页信息
            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, table.getCId());
            // The same email entity and the record's cId are queued to WEB_NOTICE_PUT_RECORD, so a
            // web notice is stored next to the email.
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
        } else {
            //推送至manager错误信息
            toManagerErrorService.addErrorInfo(code, "USER_RECORD_LEVERAGE_UPDATE", table.getPlatform(), entity.getSerial(), entity);
        }
        // The record is saved in both branches, so the new leverage status is persisted on success
        // and on failure.
        accountLeverageRepository.save(table);
    }

    /**
     * 用户杠杆修改完成邮件发送
     *
     * @param table
     * @return
     * @throws ServiceException
     */
    private SysEmailSendEntity createAccountLeverageUpdateCompleteSysEmailEntity(AccountLeverageChangeTable table) throws ServiceException {
        // The email address, language, country and display name all come from this customer row;
        // without it no email can be built, so a missing row throws system_error.
        CustomInfoTable customInfoTable = this.customInfoRepository.getFirstById(table.getCustomId());
        if (customInfoTable == null) {
            throw ServiceException.exception("system_error");
        }
        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        Map<String, String> map = new HashMap<>(3);
        String name = CustomInfoUtil.getName(customInfoTable);
        map.put("V_NAME_V", name);
        map.put("V_LOGIN_V", String.valueOf(table.getLogin()));
        map.put("V_PLATFORM_V", table.getPlatform());
        map.put("V_C_ID_V", String.valueOf(customInfoTable.getCId()));
        // The V_..._V keys fill template placeholders with the login, platform, customer cId, and
        // the new and old leverage.
        map.put("V_LEVERAGE_V", String.valueOf(table.getNewLeverage()));
        //原杠杆
        map.put("V_LEVERAGE_OLD_V", String.valueOf(table.getOldLeverage()));
        map.put("V_DATE_TIME_V", DateUtil.formatTime());
        sysEmailSendEntity.setAddIp("127.0.0.1");
        sysEmailSendEntity.setAddTime(new Date());
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.ACCOUNT_UPDATE_LEVERAGE_COMPLETE);
        // When the language is empty, the country is used in its place; CountryUtil.isCN on that
        // value selects the Chinese template, and any other result selects the English one.
        String lang = customInfoTable.getLang();
        if (Strings.isNullOrEmpty(lang)) {
            lang = customInfoTable.getCountry();
        }
        String templateName;
        if (CountryUtil.isCN(lang)) {
            templateName = "ACCOUNT_LEVERAGE_UPDATE_COMPLETE_SEND_CN";
        } else {
            templateName = "ACCOUNT_LEVERAGE_UPDATE_COMPLETE_SEND_EN";
        }
        sysEmailSendEntity.setTemplateName(templateName);
        sysEmailSendEntity.setMap(map);
        return sysEmailSendEntity;
    }
}
