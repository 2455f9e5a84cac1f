/*
 * Moves trading-account applications through three stages: two scheduled jobs, then a callback
 * from the account manager. scheduleUpdateAccountOperationType takes up to ten applications in
 * apply status that have no operation type. For each it assigns a login number from a counter kept
 * in system config (one counter per platform and account type), a group, and passwords, and marks
 * it passed and manager-pending. scheduleAutomaticAccount takes up to ten passed, manager-pending
 * applications, builds an AccountToManagerEntity from the application and customer, and sends it
 * as JSON to an MT4 or MT5 queue. callbackAutomaticAccount then either creates the customer login
 * and sends notices, or maps the error code back onto the application.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.AccountApplyRepository;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.service.AccountApplyService;
import com.crm.globex.service.AgentPcExcludeService;
import com.crm.globex.service.CustomGroupService;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.SysConfigService;
import com.crm.globex.service.UserInfoService;
import com.crm.globex.util.ChineseToSpell;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginAddEntity;
import com.crm.rely.backend.core.entity.manager.AccountToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.AccountApplyTable;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.GetRandom;
import com.crm.rely.backend.util.StringUtil;
import com.crm.rely.backend.util.TranslateUtil;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountApplyServiceImpl implements AccountApplyService {

    /**
     * Records each non-completed callback, keyed by error code, route type, platform and serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private AccountApplyRepository accountApplyRepository;

    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private CustomGroupService customGroupService;

    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private AgentPcExcludeService agentPcExcludeService;

    /**
     * Standalone entry point. Concatenating null onto a String yields the text "null", so this
     * prints MT5_USER_RECORD_CREATEnull.
     */
    public static void main(String[] args) {
        System.out.println("MT5_USER_RECORD_CREATE" + null);
    }

    /**
     * The whole batch runs in one transaction, so an exception rolls back every application save
     * and counter increment made in this run.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateAccountOperationType() throws ServiceException {
        SysConfigTable configTable = sysConfigService.getByCode("AUTOMATIC_CREATE_ACCOUNT_CONFIG");
        // Stays 0 when the config row is missing or its value is not an integer, because the catch
        // swallows both cases; 0 or a negative value disables the job.
        int automatic = 0;
        try {

            automatic = Integer.parseInt(configTable.getValue());

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (automatic > 0) {

            // At most ten applications per run. Setting operation type to 1 below is what keeps an
            // application out of later runs.
            List<AccountApplyTable> accountApplyTables = accountApplyRepository
                    .findTop10ByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);

            for (AccountApplyTable accountApplyTable : accountApplyTables) {

                if (accountApplyTable != null) {

                    // MT4 applications with no server get the default from MT4_REGISTER_SERVER.
                    // The server stays empty if that config row is absent.
                    if ("MT4".equals(accountApplyTable.getPlatform())
                            && Strings.isNullOrEmpty(accountApplyTable.getServer())) {
                        SysConfigTable mt4Server = sysConfigService.getByCode("MT4_REGISTER_SERVER");
                        if (mt4Server != null) {
                            accountApplyTable.setServer(mt4Server.getValue());
                        }
                    }

                    SysConfigTable sysConfigTable = getLoginConfig(accountApplyTable);

                    // With no counter for this platform and type, the application is left
                    // untouched and will be selected again on the next run.
                    if (sysConfigTable == null) {
                        continue;
                    }

                    // Throws system_error if the counter value is not numeric, which rolls back
                    // the whole batch.
                    long login = getLogin(sysConfigTable);

                    String group = customGroupService.getGroupByAccountApply(accountApplyTable);

                    // With no group, the application is rejected with reason "103" and given
                    // operation type 1. The counter is not advanced.
                    if (Strings.isNullOrEmpty(group)) {
                        accountApplyTable.setApproveUser(-1L);
                        accountApplyTable.setApproveTime(new Date());
                        accountApplyTable.setApproveDesc("103");
                        accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                        accountApplyTable.setOperationType(1);
                        accountApplyRepository.save(accountApplyTable);
                        continue;
                    }

                    // The application takes the counter's current value and the counter moves on
                    // by one. For example, stored "5000123" gives login 5000123 and stores
                    // "5000124".
                    accountApplyTable.setLogin(login);

                    login++;

                    sysConfigTable.setValue(String.valueOf(login));

                    accountApplyTable.setGroupCode(group);
                    accountApplyTable.setOperationType(1);
                    // Passed plus manager-pending is exactly the pair scheduleAutomaticAccount
                    // queries for.
                    accountApplyTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
                    accountApplyTable.setApproveUser(-1L);
                    accountApplyTable.setApproveTime(new Date());
                    accountApplyTable.setApproveDesc("100");
                    accountApplyTable.setStatus(Constants.PASSED_STATUS);
                    // Passwords are generated only when the applicant supplied none.
                    if (Strings.isNullOrEmpty(accountApplyTable.getMasterPassword())) {
                        accountApplyTable.setMasterPassword(GetRandom.getRandomPasswordString());
                    }
                    if (Strings.isNullOrEmpty(accountApplyTable.getInvestorPassword())) {
                        accountApplyTable.setInvestorPassword(GetRandom.getRandomPasswordString());
                    }

                    accountApplyRepository.save(accountApplyTable);

                    sysConfigService.save(sysConfigTable);

                }
            }

        }

    }

    /**
     * One transaction for up to ten applications. Each application is either rejected, or sent to
     * the platform queue and moved to manager-processing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticAccount() throws ServiceException {
        List<AccountApplyTable> accountApplyTables = accountApplyRepository
                .findTop10ByAccountStatusAndStatus(Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);

        for (AccountApplyTable accountApplyTable : accountApplyTables) {

            if (accountApplyTable != null) {
                CustomInfoTable customInfoTable = customInfoRepository.getFirstById(accountApplyTable.getCustomId());

                // Missing customer: rejected with "103", and login and group are cleared. The
                // counter is not moved back.
                if (customInfoTable == null) {
                    accountApplyTable.setApproveUser(-1L);
                    accountApplyTable.setApproveTime(new Date());
                    accountApplyTable.setApproveDesc("103");
                    accountApplyTable.setLogin(null);
                    accountApplyTable.setGroupCode(null);
                    accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                    accountApplyRepository.save(accountApplyTable);
                    continue;
                }

                AccountToManagerEntity accountToManagerEntity = new AccountToManagerEntity();
                accountToManagerEntity.setSerial(accountApplyTable.getSerial());

                String name;
                // A non-blank English name is used as is; otherwise the customer's name is passed
                // through ChineseToSpell.getPingYin.
                if (!Strings.isNullOrEmpty(customInfoTable.getNameEn())
                        && !Strings.isNullOrEmpty(customInfoTable.getNameEn().trim())) {
                    // has en name
                    name = customInfoTable.getNameEn();
                } else {
                    name = ChineseToSpell.getPingYin(CustomInfoUtil.getName(customInfoTable));
                }

                // An empty resulting name rejects the application with reason "141".
                if (Strings.isNullOrEmpty(name)) {
                    accountApplyTable.setApproveUser(-1L);
                    accountApplyTable.setApproveTime(new Date());
                    accountApplyTable.setApproveDesc("141");
                    accountApplyTable.setLogin(null);
                    accountApplyTable.setGroupCode(null);
                    accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                    accountApplyRepository.save(accountApplyTable);
                    continue;
                }

                // if do not get group code ,get group code.
                if (Strings.isNullOrEmpty(accountApplyTable.getGroupCode())) {
                    String group = customGroupService.getGroupByAccountApply(accountApplyTable);
                    if (Strings.isNullOrEmpty(group)) {
                        accountApplyTable.setApproveUser(-1L);
                        accountApplyTable.setApproveTime(new Date());
                        accountApplyTable.setApproveDesc("103");
                        accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                        // Rejection also sets operation type 1, matching the first scheduler's
                        // rejection.
                        accountApplyTable.setOperationType(1);
                        accountApplyRepository.save(accountApplyTable);
                        continue;
                    }

                    accountApplyTable.setGroupCode(group);
                }

                // get agent comment

                String comment = userInfoService.getComment(accountApplyTable.getAgentId());

                accountToManagerEntity.setName(name);
                accountToManagerEntity.setLogin(accountApplyTable.getLogin());
                accountToManagerEntity.setEmail(customInfoTable.getEmail());
                accountToManagerEntity.setCountry(customInfoTable.getCountryEnName());
                accountToManagerEntity.setId(customInfoTable.getIdentity());
                accountToManagerEntity.setLeverage(accountApplyTable.getLeverage());
                accountToManagerEntity.setGroupType(accountApplyTable.getGroupType());
                accountToManagerEntity.setGroup(accountApplyTable.getGroupCode());
                accountToManagerEntity.setMasterPass(accountApplyTable.getMasterPassword());
                accountToManagerEntity.setInvestorPass(accountApplyTable.getInvestorPassword());
                accountToManagerEntity.setComment(comment);
                // The serial is sent twice, as serial and as lead source. The callback finds the
                // application by serial.
                accountToManagerEntity.setLeadSource(accountApplyTable.getSerial());
                accountToManagerEntity.setCity(customInfoTable.getCity());
                // The customer's state goes into the town field.
                accountToManagerEntity.setTown(customInfoTable.getState());
                accountToManagerEntity.setPostalCode(customInfoTable.getZipCode());
                // 地址
                accountToManagerEntity.setAddressLine(customInfoTable.getAddressLine());
                accountToManagerEntity.setRouteType(ROUTE_TYPE);
                // A missing valid flag defaults to 1. That default is saved on the application
                // below.
                if (accountApplyTable.getDefaultLoginValid() == null) {
                    accountApplyTable.setDefaultLoginValid(1);
                }

                accountToManagerEntity.setValid(accountApplyTable.getDefaultLoginValid());

                // Queue name is the platform prefix, then the route type, then the server. For
                // example, MT4 with server "S1" gives "MT4_USER_RECORD_CREATES1". Platforms other
                // than MT4 and MT5 send nothing but are still moved to processing below.
                if (MT4.equals(accountApplyTable.getPlatform())) {
                    mqSendService.send(MT4_MQ_URL + StringUtil.getEmpty(accountApplyTable.getServer()),
                            JSON.toJSONString(accountToManagerEntity), 30 * 1000L);
                } else if (MT5.equals(accountApplyTable.getPlatform())) {
                    mqSendService.send(MT5_MQ_URL + StringUtil.getEmpty(accountApplyTable.getServer()),
                            JSON.toJSONString(accountToManagerEntity), 30 * 1000L);
                }

                // Manager-processing takes the application out of this query until a callback
                // resets it to pending.
                accountApplyTable.setAccountStatus(Constants.MANAGER_PROCESSING_STATUS);
                accountApplyTable.setComment(comment);
                accountApplyRepository.save(accountApplyTable);

            }

        }

    }

    /**
     * Sets the entity status from the outcome before delegating: code 200 with data means
     * completed, and any other code with data means manager-pending. A null entity or null data is
     * only printed and dropped.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(AccountCallbackEntity callbackEntity) throws ServiceException {

        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("创建交易账户manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("创建交易账户manager异常,callback data:" + callbackEntity);
        }

        // Passes the raw code along so the platform-specific error mapping can act on it.
        callbackAutomaticAccount(callbackEntity.getCode(), callbackEntity.getData());

    }

    /**
     * Applies one manager result to the application found by serial. It returns silently, saving
     * nothing, when either the application or its customer is missing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(Integer code, AccountToManagerEntity entity) throws ServiceException {
        AccountApplyTable table = accountApplyRepository.findFirstBySerial(entity.getSerial());

        if (table == null) {
            return;
        }

        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());

        if (customInfoTable == null) {
            return;
        }

        // When reached through the wrapper above, this is completed or manager-pending. A pending
        // status on its own makes scheduleAutomaticAccount resend the application.
        table.setAccountStatus(entity.getStatus());

        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            CustomLoginAddEntity customLoginAddEntity = new CustomLoginAddEntity();
            // Copies same-named properties from the application. The lines after override some of
            // them and set others explicitly.
            BeanUtils.copyProperties(table, customLoginAddEntity);
            customLoginAddEntity.setValid(entity.getValid());
            customLoginAddEntity.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            customLoginAddEntity.setAddIp(table.getAddIp());
            customLoginAddEntity.setAddTime(new Date());
            customLoginAddEntity.setAddUser(table.getAddUser());
            customLoginAddEntity.setGroupType(table.getGroupType());
            customLoginAddEntity.setServer(table.getServer());
            // 如果是伞下则设置成待审核
            if (customInfoTable.getIbId() != null) {
                customLoginAddEntity.setAgentId(customInfoTable.getIbId());
                customLoginAddEntity.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
            }

            // Only a note with exactly two colon-separated parts marks the login invalid and
            // activated. "a:b" matches; "a", "a:b:c" and "a:" do not, because split drops trailing
            // empty parts, so "a:" yields one element.
            if (!Strings.isNullOrEmpty(table.getNote())) {
                String[] userstr = table.getNote().split(":");
                if (userstr.length == 2) {
                    customLoginAddEntity.setValid(0);
                    customLoginAddEntity.setActivation(1);
                }
            }
            customLoginService.add(customLoginAddEntity);

            // send complete email .
            SysEmailSendEntity sysEmailSendEntity = createAccountCreateCompleteSysEmailEntity(table);
            // The completion email is sent directly and also queued as a web notice record for the
            // customer's cId.
            emailService.sendEmail(sysEmailSendEntity);

            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity,
                    table.getCId());

            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);

            //  开户新增客户 平台
            agentPcExcludeService.dealNewAccount(customLoginAddEntity);

            //  下发审核
            mqSendService.send("SALES_ENTRY_ACCOUNT_APPROVE", table, 5 * 60L * 1000L);

        } else {
            // Depending on the code, the application may be rejected, left pending for resend, or
            // given a new group or login.
            table = setStatus(table, code);

            toManagerErrorService.addErrorInfo(code, ROUTE_TYPE, table.getPlatform(), entity.getSerial(), entity);

        }

        // Saved on both branches, so the status set at the top of this method is always persisted.
        accountApplyRepository.save(table);
    }

    /**
     * A null code becomes 0, which hits the default case in both mappers. Platforms other than MT4
     * and MT5 come back unchanged.
     */
    private AccountApplyTable setStatus(AccountApplyTable accountApplyTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if (MT4.equals(accountApplyTable.getPlatform())) {
            accountApplyTable = setMT4Status(accountApplyTable, code);
        } else if (MT5.equals(accountApplyTable.getPlatform())) {
            accountApplyTable = setMT5Status(accountApplyTable, code);
        }
        return accountApplyTable;
    }

    private AccountApplyTable setMT5Status(AccountApplyTable accountApplyTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }

        switch (code) {
            // Rejects with reason "101" and clears the account status, so neither scheduler
            // selects the application again.
            case -3006:
                accountApplyTable.setAccountStatus(null);
                accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyTable.setApproveDesc("101");
                break;
            // Clearing the group makes scheduleAutomaticAccount resolve a group again before
            // resending.
            case -8:
                // account status to manager_pending.
                // clear login group
                accountApplyTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
                accountApplyTable.setGroupCode(null);
                break;
            // Gives the application a fresh login from the shared counter and advances it, the
            // same way the first scheduler does. With no counter config it throws, rolling back
            // the callback transaction.
            case -3004:
                // account status to manager_pending.
                accountApplyTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
                SysConfigTable sysConfigTable = getLoginConfig(accountApplyTable);

                if (sysConfigTable == null) {
                    throw ServiceException.exception("system_error");
                }

                long login = getLogin(sysConfigTable);
                accountApplyTable.setLogin(login);

                login++;

                sysConfigTable.setValue(String.valueOf(login));
                sysConfigService.save(sysConfigTable);
                break;
            // Other codes keep whatever status was set earlier.
            default:
                break;
        }

        return accountApplyTable;
    }

    private AccountApplyTable setMT4Status(AccountApplyTable accountApplyTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }

        switch (code) {
            // Rejects with reason "101" and clears the account status, as the MT5 -3006 case does.
            case -65:
                accountApplyTable.setAccountStatus(null);
                accountApplyTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyTable.setApproveDesc("101");
                break;
            // Retries with the same login and group on the next automatic run.
            case -2:
                // account status to manager_pending.
                accountApplyTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
                break;
            default:
                break;
        }

        return accountApplyTable;
    }

    /**
     * get accoount apply login config .
     * 
     * @param accountApplyTable
     * @return
     * @throws ServiceException
     */
    private SysConfigTable getLoginConfig(AccountApplyTable accountApplyTable) throws ServiceException {
        String code = "";

        if (MT4.equals(accountApplyTable.getPlatform())) {

            if (accountApplyTable.getType() == 2L) {
                code = "AUTOMATIC_LOGON_ECN_MT4_REAL_NEXT";
            } else if (accountApplyTable.getType() == 7L) {
                code = "AUTOMATIC_LOGON_STANDARD_MT4_REAL_NEXT";
            } else if (accountApplyTable.getType() == 8L) {
                code = "AUTOMATIC_LOGON_CENT_MT4_REAL_NEXT";
            }

        } else if (MT5.equals(accountApplyTable.getPlatform())) {
            if (accountApplyTable.getType() == 2L) {
                code = "AUTOMATIC_LOGON_ECN_MT5_REAL_NEXT";
            } else if (accountApplyTable.getType() == 7L) {
                code = "AUTOMATIC_LOGON_STANDARD_MT5_REAL_NEXT";
            } else if (accountApplyTable.getType() == 8L) {
                code = "AUTOMATIC_LOGON_CENT_MT5_REAL_NEXT";
            }
        }

        return sysConfigService.getByCode(code);

    }

    /**
     * Resolves the counter for an application and parses it. A missing config becomes
     * system_error.
     */
    private long getLogin(AccountApplyTable accountApplyTable) throws ServiceException {
        SysConfigTable sysConfigTable = getLoginConfig(accountApplyTable);
        if (sysConfigTable == null) {
            throw ServiceException.exception("system_error");
        }

        return getLogin(sysConfigTable);

    }

    /**
     * Long.parseLong fails on null or non-numeric text. Both cases are turned into system_error,
     * which rolls back the caller's transaction.
     */
    private long getLogin(SysConfigTable sysConfigTable) throws ServiceException {
        if (sysConfigTable == null) {
            throw ServiceException.exception("system_error");
        }

        long login = 0L;

        try {

            login = Long.parseLong(sysConfigTable.getValue());

        } catch (Exception e) {
            e.printStackTrace();
            throw ServiceException.exception("system_error");
        }

        return login;
    }

    /**
     * Platform values compared against the application's platform field.
     */
    private static final String MT4 = "MT4";
    private static final String MT5 = "MT5";

    /**
     * Route type used in queue names and in error records.
     */
    private static final String ROUTE_TYPE = "USER_RECORD_CREATE";

    /**
     * Gives the queue prefixes "MT4_USER_RECORD_CREATE" and "MT5_USER_RECORD_CREATE".
     */
    private static final String MT4_MQ_URL = "MT4_" + ROUTE_TYPE;
    private static final String MT5_MQ_URL = "MT5_" + ROUTE_TYPE;

    /**
     * createAccountCreateCompleteSysEmailEntity.
     * 
     * @param table
     * @return
     */
    private SysEmailSendEntity createAccountCreateCompleteSysEmailEntity(AccountApplyTable table)
            throws ServiceException {
        // Reads the customer again. If the customer is gone, the exception rolls back the whole
        // completion callback, including the login just added.
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());
        if (customInfoTable == null) {
            throw ServiceException.exception("system_error");
        }

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        // Placeholder values for the email template. Eight entries are added, so the map grows
        // past its initial capacity.
        Map<String, String> map = new HashMap<>(3);
        String name = CustomInfoUtil.getName(customInfoTable);
        map.put("V_NAME_V", name);
        // Account type shown in the email is the type name translated from the application's type.
        map.put("V_LOGIN_TYPE_V", TranslateUtil.groupTypeToName(table.getType()));
        // A null login would appear as the text "null".
        map.put("V_LOGIN_V", String.valueOf(table.getLogin()));
        map.put("V_PLATFORM_V", table.getPlatform());
        map.put("V_MASTER_PASSWORD_V", table.getMasterPassword());
        map.put("V_INVESTOR_PASSWORD_V", table.getInvestorPassword());
        map.put("V_C_ID_V", String.valueOf(customInfoTable.getCId()));
        map.put("V_DATE_TIME_V", DateUtil.formatTime());

        // Fixed loopback address recorded as the sender IP.
        sysEmailSendEntity.setAddIp("127.0.0.1");
        sysEmailSendEntity.setAddTime(new Date());
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.ACCOUNT_CREATE_COMPLETE);

        // The customer's language decides the template; when it is empty, the country is used
        // instead, and CountryUtil.isCN chooses between the CN and EN templates.
        String lang = customInfoTable.getLang();
        if (Strings.isNullOrEmpty(lang)) {
            lang = customInfoTable.getCountry();
        }
        String templateName;
        if (CountryUtil.isCN(lang)) {
            templateName = "ACCOUNT_CREATE_COMPLETE_SEND_CN";
        } else {
            templateName = "ACCOUNT_CREATE_COMPLETE_SEND_EN";
        }

        sysEmailSendEntity.setTemplateName(templateName);
        sysEmailSendEntity.setMap(map);

        return sysEmailSendEntity;

    }
}
