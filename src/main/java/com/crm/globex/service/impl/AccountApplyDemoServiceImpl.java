/*
 * Moves demo trading account applications through a staged pipeline held in each application row's
 * status, operation type, account status and balance status fields. A scheduled step assigns a
 * login number and a group. A second step publishes an account-creation request to a
 * platform-specific MT4 or MT5 queue, and its callback records the manager's result. A third step
 * publishes an initial balance request, and its callback records that result. Each scheduled
 * method takes only the first row in the state the previous stage leaves behind. Login numbers
 * come from one config row per platform that is read, used, incremented and saved in the same
 * transaction.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.AccountApplyDemoRepository;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.service.AccountApplyDemoService;
import com.crm.globex.service.CustomGroupDemoService;
import com.crm.globex.service.CustomLoginDemoService;
import com.crm.globex.service.SysConfigService;
import com.crm.globex.util.ChineseToSpell;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.custom.login.demo.CustomLoginDemoAddEntity;
import com.crm.rely.backend.core.entity.manager.AccountToManagerEntity;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.AccountApplyDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomGroupDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.GetRandom;
import com.crm.rely.backend.util.TranslateUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every overridden entry point and both callback overloads are transactional and roll back on any
 * exception, including ServiceException, so row updates and counter updates persist together or
 * not at all.
 */
@Service
public class AccountApplyDemoServiceImpl implements AccountApplyDemoService {

    /**
     * Records failed manager callbacks with their code, route type, platform, serial and payload,
     * for both account creation and balance updates.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private AccountApplyDemoRepository accountApplyDemoRepository;

    @Autowired
    private CustomLoginDemoService customLoginDemoService;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private CustomGroupDemoService customGroupDemoService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private EmailService emailService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateAccountOperationType() throws ServiceException {
        // Handles one application per call: the first one with no operation type and the apply
        // status. A scheduler must call this repeatedly to drain a backlog.
        AccountApplyDemoTable accountApplyDemoTable = accountApplyDemoRepository.findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);

        if (accountApplyDemoTable != null) {
            SysConfigTable sysConfigTable = null;

            // Only MT4 and MT5 have a login counter config. Any other platform leaves
            // sysConfigTable null and is rejected by the next block.
            if ("MT4".equals(accountApplyDemoTable.getPlatform())) {
                sysConfigTable = sysConfigService.getByCode("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT");
            } else if ("MT5".equals(accountApplyDemoTable.getPlatform())) {
                sysConfigTable = sysConfigService.getByCode("AUTOMATIC_LOGON_LOGIN_MT5_DEMO_NEXT");
            }

            // A rejection still sets operation type 1 so the row no longer matches the
            // null-operation-type query and is not picked again. The approver -1 matches the other
            // automatic decisions in this class.
            if (sysConfigTable == null) {
                accountApplyDemoTable.setApproveUser(-1L);
                accountApplyDemoTable.setApproveTime(new Date());
                accountApplyDemoTable.setApproveDesc("103");
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoTable.setOperationType(1);
                accountApplyDemoRepository.save(accountApplyDemoTable);
                return;
            }

            // The group supplies the group code, the default balance and the expiration days. A
            // missing group, or one with a blank code, is rejected the same way as a missing
            // counter.
            CustomGroupDemoTable groupDemoTable = customGroupDemoService.getGroupByAccountApply(accountApplyDemoTable);
            if (groupDemoTable == null || Strings.isNullOrEmpty(groupDemoTable.getCode())) {
                accountApplyDemoTable.setApproveUser(-1L);
                accountApplyDemoTable.setApproveTime(new Date());
                accountApplyDemoTable.setApproveDesc("103");
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoTable.setOperationType(1);
                accountApplyDemoRepository.save(accountApplyDemoTable);
                return;
            }

            long login = 0;
            // A non-numeric counter value throws system_error. The rollback leaves the row
            // untouched, so the same application is selected again on the next run.
            try {
                login = Long.parseLong(sysConfigTable.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                throw ServiceException.exception("system_error");
            }
            // The counter's current value becomes this account's login, and the counter is
            // advanced by one. For example, a stored value of "5000" gives login 5000 and saves
            // "5001".
            accountApplyDemoTable.setLogin(login);
            login++;
            sysConfigTable.setValue(String.valueOf(login));

            // An absent, zero or negative requested balance falls back to the group's default
            // balance. That balance is what scheduleAutomaticAccountBalance later sends as the
            // deposit amount.
            if (accountApplyDemoTable.getBalance() == null || accountApplyDemoTable.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
                accountApplyDemoTable.setBalance(groupDemoTable.getBalance());
            }

            // Only the investor password is filled here. A blank master password is generated
            // later, in scheduleAutomaticAccount.
            if (Strings.isNullOrEmpty(accountApplyDemoTable.getInvestorPassword())) {
                accountApplyDemoTable.setInvestorPassword(GetRandom.getRandomPasswordString());
            }

            accountApplyDemoTable.setGroupCode(groupDemoTable.getCode());

            // A null or non-positive number of days becomes 0, so the expiration is computed with
            // a zero-day offset from the current time.
            int day = groupDemoTable.getExpirationTimeDay()!=null && groupDemoTable.getExpirationTimeDay() > 0 ? groupDemoTable.getExpirationTimeDay() : 0;

            accountApplyDemoTable.setExpirationTime(DateUtil.operationDay(new Date(),day));
            // These values put the row exactly into the state that scheduleAutomaticAccount
            // queries for: operation type 1, account and balance status both pending, and status
            // passed.
            accountApplyDemoTable.setOperationType(1);
            accountApplyDemoTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
            accountApplyDemoTable.setBalanceStatus(Constants.MANAGER_PENDING_STATUS);
            accountApplyDemoTable.setApproveUser(-1L);
            accountApplyDemoTable.setApproveTime(new Date());
            accountApplyDemoTable.setApproveDesc("100");
            accountApplyDemoTable.setStatus(Constants.PASSED_STATUS);

            accountApplyDemoRepository.save(accountApplyDemoTable);

            // The counter is saved after the application inside the same transaction. If either
            // save fails, neither the login assignment nor the increment persists.
            sysConfigService.save(sysConfigTable);
        }
    }

    /*
     * 定时任务:自动开户 创建交易账户
     * */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticAccount() throws ServiceException {
        // Selects the first approved application whose account creation has not yet been sent to
        // the manager.
        AccountApplyDemoTable accountApplyDemoTable = accountApplyDemoRepository.findFirstByOperationTypeAndAccountStatusAndBalanceStatusAndStatus(1,
                Constants.MANAGER_PENDING_STATUS,
                Constants.MANAGER_PENDING_STATUS,
                Constants.PASSED_STATUS);
        if (accountApplyDemoTable != null) {
            CustomInfoTable customInfoTable = customInfoRepository.getFirstById(accountApplyDemoTable.getCustomId());
            // A missing customer rejects the application and clears the assigned login and group
            // code.
            if (customInfoTable == null) {
                accountApplyDemoTable.setApproveUser(-1L);
                accountApplyDemoTable.setApproveTime(new Date());
                accountApplyDemoTable.setApproveDesc("103");
                accountApplyDemoTable.setLogin(null);
                accountApplyDemoTable.setGroupCode(null);
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoRepository.save(accountApplyDemoTable);
                return;
            }

            // A generated master password is saved on the row with the rest of this method's
            // changes, and it is later placed in the completion email.
            if (Strings.isNullOrEmpty(accountApplyDemoTable.getMasterPassword())) {
                accountApplyDemoTable.setMasterPassword(GetRandom.getRandomPasswordString());
            }

            AccountToManagerEntity accountToManagerEntity = new AccountToManagerEntity();
            accountToManagerEntity.setSerial(accountApplyDemoTable.getSerial());

            String name;
            // The English name is used unless it is null or blank after trimming. Otherwise the
            // name from CustomInfoUtil is converted by ChineseToSpell. If the result is still
            // empty, the application is rejected with description "141".
            if (Strings.isNullOrEmpty(customInfoTable.getNameEn()) || Strings.isNullOrEmpty(customInfoTable.getNameEn().trim())) {
                name = ChineseToSpell.getPingYin(CustomInfoUtil.getName(customInfoTable));
            } else {
                name = customInfoTable.getNameEn();
            }

            if (Strings.isNullOrEmpty(name)) {
                accountApplyDemoTable.setApproveUser(-1L);
                accountApplyDemoTable.setApproveTime(new Date());
                accountApplyDemoTable.setApproveDesc("141");
                accountApplyDemoTable.setLogin(null);
                accountApplyDemoTable.setGroupCode(null);
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoRepository.save(accountApplyDemoTable);
                return;
            }

            accountToManagerEntity.setName(name);
            accountToManagerEntity.setLogin(accountApplyDemoTable.getLogin());
            // Agent is fixed at 0 and the comment at "--". The serial is sent both as serial and
            // as lead source, and the callbacks use the serial to find this row again.
            accountToManagerEntity.setAgent(0L);
            accountToManagerEntity.setEmail(customInfoTable.getEmail());
            accountToManagerEntity.setPhone(customInfoTable.getPhone());
            accountToManagerEntity.setCountry(customInfoTable.getCountryEnName());
            accountToManagerEntity.setId(customInfoTable.getIdentity());
            accountToManagerEntity.setLeverage(accountApplyDemoTable.getLeverage());
            accountToManagerEntity.setGroup(accountApplyDemoTable.getGroupCode());
            accountToManagerEntity.setMasterPass(accountApplyDemoTable.getMasterPassword());
            accountToManagerEntity.setInvestorPass(accountApplyDemoTable.getInvestorPassword());
            accountToManagerEntity.setComment("--");
            accountToManagerEntity.setLeadSource(accountApplyDemoTable.getSerial());

            accountToManagerEntity.setCity(customInfoTable.getCity());
            accountToManagerEntity.setTown(customInfoTable.getState());
            accountToManagerEntity.setPostalCode(customInfoTable.getZipCode());
            accountToManagerEntity.setAddressLine(customInfoTable.getAddressLine());

            accountToManagerEntity.setRouteType("DEMO_USER_RECORD_CREATE");
            // An application type equal to 3 is sent with valid 0, and every other type with valid
            // 1. The callback copies the returned valid flag into the login record.
            if (accountApplyDemoTable.getType().equals(3L)) {
                accountToManagerEntity.setValid(0);
            } else {
                accountToManagerEntity.setValid(1);
            }
            // The payload is serialized to JSON with fastjson and sent to the queue for the row's
            // platform. For a platform that is neither MT4 nor MT5, no message is sent.
            if ("MT4".equals(accountApplyDemoTable.getPlatform())) {
                mqSendService.send("MT4_DEMO_USER_RECORD_CREATE", JSON.toJSONString(accountToManagerEntity));
            } else if ("MT5".equals(accountApplyDemoTable.getPlatform())) {
                mqSendService.send("MT5_DEMO_USER_RECORD_CREATE", JSON.toJSONString(accountToManagerEntity));
            }

            // The processing status takes the row out of this method's query, so it is not sent
            // again until a callback sets it back to pending.
            accountApplyDemoTable.setAccountStatus(Constants.MANAGER_PROCESSING_STATUS);
            accountApplyDemoRepository.save(accountApplyDemoTable);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(AccountCallbackEntity callbackEntity) throws ServiceException {

        // A non-200 code or missing data is logged. Without data there is no serial to match, so
        // processing stops. Otherwise a failure is marked pending and a success completed before
        // the shared handler runs.
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            System.out.println("创建交易账户manager异常,callback data:" + callbackEntity);
            if (callbackEntity == null || callbackEntity.getData() == null) {
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }

        this.callbackAutomaticAccount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /*
     * 回调manager
     * */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(Integer code, AccountToManagerEntity entity) throws ServiceException {
        AccountApplyDemoTable table = accountApplyDemoRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }

        table.setAccountStatus(entity.getStatus());

        // On success, properties with matching names are copied from the application into a new
        // demo login record. The customer then gets an email, and a web notice carrying the same
        // email entity is queued under the row's cId.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            CustomLoginDemoAddEntity customLoginDemoAddEntity = new CustomLoginDemoAddEntity();
            BeanUtils.copyProperties(table, customLoginDemoAddEntity);
            customLoginDemoAddEntity.setValid(entity.getValid());
            customLoginDemoAddEntity.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            customLoginDemoAddEntity.setAddIp(table.getAddIp());
            customLoginDemoAddEntity.setAddTime(new Date());
            customLoginDemoAddEntity.setAddUser(table.getAddUser());

            customLoginDemoService.add(customLoginDemoAddEntity);

            //发送邮件
            SysEmailSendEntity sysEmailSendEntity = this.createAccountCreateCompleteSysEmailEntity(table);
            emailService.sendEmail(sysEmailSendEntity);

            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, table.getCId());
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);

        } else {
            // On failure, the platform-specific code handling may reject the row or assign a fresh
            // login. Any other code leaves the row pending with the same login, so
            // scheduleAutomaticAccount picks it up and sends it again.
            table = this.setStatus(table, code);

            toManagerErrorService.addErrorInfo(code,"DEMO_USER_RECORD_CREATE",table.getPlatform(),entity.getSerial(),entity);
        }

        accountApplyDemoRepository.save(table);
    }

    /*
     * 定时任务:自动开户 更新交易账户余额
     * */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticAccountBalance() throws ServiceException {
        // Selects the first application whose account exists on the manager and whose balance has
        // not yet been sent.
        AccountApplyDemoTable accountApplyDemoTable = accountApplyDemoRepository.findFirstByOperationTypeAndAccountStatusAndBalanceStatusAndStatus(1,
                Constants.MANAGER_COMPLETED_STATUS,
                Constants.MANAGER_PENDING_STATUS,
                Constants.PASSED_STATUS);
        if (accountApplyDemoTable != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The amount is the balance fixed in scheduleUpdateAccountOperationType, and the
            // serial doubles as the transaction comment so the callback can find the row.
            financeBalanceToManagerEntity.setAmount(accountApplyDemoTable.getBalance());
            financeBalanceToManagerEntity.setComment(accountApplyDemoTable.getSerial());
            financeBalanceToManagerEntity.setSerial(accountApplyDemoTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(accountApplyDemoTable.getLogin());

            financeBalanceToManagerEntity.setRouteType("DEMO_TRADE_TRANS_INFO");

            if ("MT4".equals(accountApplyDemoTable.getPlatform())) {
                mqSendService.send("MT4_DEMO_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(accountApplyDemoTable.getPlatform())) {
                mqSendService.send("MT5_DEMO_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }

            // Processing keeps this row out of the balance query until its callback arrives.
            accountApplyDemoTable.setBalanceStatus(Constants.MANAGER_PROCESSING_STATUS);
            accountApplyDemoRepository.save(accountApplyDemoTable);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountBalance(FinanceCallbackEntity callbackEntity) throws ServiceException {

        // Follows the same rules as the account callback: no data means no serial and nothing to
        // update, a non-200 code becomes pending, and 200 becomes completed.
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            System.out.println("模拟账户配置进而manager异常,callback data:" + callbackEntity);
            if (callbackEntity == null || callbackEntity.getData() == null) {
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }

        this.callbackAutomaticAccountBalance(callbackEntity.getCode(), callbackEntity.getData());
    }

    /*
     * 回调manager
     * */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountBalance(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        // A pending status written here makes the row match scheduleAutomaticAccountBalance again,
        // so a failed deposit is re-sent on a later run. Each failure is also logged through
        // toManagerErrorService.
        AccountApplyDemoTable accountApplyDemoTable = accountApplyDemoRepository.findFirstBySerial(entity.getSerial());
        if (accountApplyDemoTable == null) {
            return;
        }
        accountApplyDemoTable.setBalanceStatus(entity.getStatus());
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code,"DEMO_TRADE_TRANS_INFO",accountApplyDemoTable.getPlatform(), entity.getSerial(), entity);
        }
        accountApplyDemoRepository.save(accountApplyDemoTable);
    }

    /**
     * A null code becomes 0, which matches no case in either platform switch, so the row is
     * returned unchanged. Rows on other platforms are also returned unchanged.
     */
    private AccountApplyDemoTable setStatus(AccountApplyDemoTable accountApplyDemoTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(accountApplyDemoTable.getPlatform())) {
            accountApplyDemoTable = this.setMT4Status(accountApplyDemoTable, code);
        } else if ("MT5".equals(accountApplyDemoTable.getPlatform())) {
            accountApplyDemoTable = this.setMT5Status(accountApplyDemoTable, code);
        }
        return accountApplyDemoTable;
    }

    private AccountApplyDemoTable setMT5Status(AccountApplyDemoTable accountApplyDemoTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        // Code -3006 rejects the application with description "101" and clears the account status,
        // so no scheduled query matches the row again. Code -3004 keeps it pending and takes the
        // next counter value as its login, for example counter "5001" gives login 5001 and saves
        // "5002". The row is then retried with that login.
        switch (code) {
            case -3006:
                accountApplyDemoTable.setAccountStatus(null);
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoTable.setApproveDesc("101");
                break;
            case -3004:
                accountApplyDemoTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);

                SysConfigTable sysConfigTable = this.getLoginConfig(accountApplyDemoTable);
                if (sysConfigTable == null) {
                    throw ServiceException.exception("system_error");
                }

                long login = this.getLogin(sysConfigTable);
                accountApplyDemoTable.setLogin(login);
                login++;
                sysConfigTable.setValue(String.valueOf(login));
                sysConfigService.save(sysConfigTable);
                break;
            default:
                break;
        }
        return accountApplyDemoTable;
    }

    private AccountApplyDemoTable setMT4Status(AccountApplyDemoTable accountApplyDemoTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        // Uses the same handling as MT5 with MT4's codes: -65 rejects with description "101", -2
        // assigns the next login from the MT4 counter and stays pending, and every other code
        // leaves the row pending with its current login.
        switch (code) {
            case -65:
                accountApplyDemoTable.setAccountStatus(null);
                accountApplyDemoTable.setStatus(Constants.REJECTED_STATUS);
                accountApplyDemoTable.setApproveDesc("101");
                break;
            case -2:
                accountApplyDemoTable.setAccountStatus(Constants.MANAGER_PENDING_STATUS);
                SysConfigTable sysConfigTable = this.getLoginConfig(accountApplyDemoTable);
                if (sysConfigTable == null) {
                    throw ServiceException.exception("system_error");
                }
                long login = this.getLogin(sysConfigTable);
                accountApplyDemoTable.setLogin(login);
                login++;
                sysConfigTable.setValue(String.valueOf(login));
                sysConfigService.save(sysConfigTable);
                break;
            default:
                break;
        }
        return accountApplyDemoTable;
    }

    /**
     * Returns null for any platform other than MT4 or MT5, and each caller turns that null into a
     * system_error.
     */
    private SysConfigTable getLoginConfig(AccountApplyDemoTable accountApplyDemoTable) throws ServiceException {
        SysConfigTable sysConfigTable = null;
        if ("MT4".equals(accountApplyDemoTable.getPlatform())) {
            sysConfigTable = sysConfigService.getByCode("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT");
        } else if ("MT5".equals(accountApplyDemoTable.getPlatform())) {
            sysConfigTable = sysConfigService.getByCode("AUTOMATIC_LOGON_LOGIN_MT5_DEMO_NEXT");
        }
        return sysConfigTable;
    }

    /**
     * Combines the counter lookup and parsing for an application, failing with system_error when
     * its platform has no counter config.
     */
    private long getLogin(AccountApplyDemoTable accountApplyDemoTable) throws ServiceException {
        SysConfigTable sysConfigTable = this.getLoginConfig(accountApplyDemoTable);
        if (sysConfigTable == null) {
            throw ServiceException.exception("system_error");
        }
        return this.getLogin(sysConfigTable);
    }

    /**
     * Fails with system_error when the config is null or its value does not parse as a long, and
     * the caller's transaction then rolls back.
     */
    private long getLogin(SysConfigTable sysConfigTable) throws ServiceException {
        if (sysConfigTable == null) {
            throw ServiceException.exception("system_error");
        }
        long login = 0;
        try {
            login = Long.parseLong(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            throw ServiceException.exception("system_error");
        }
        return login;
    }


    private SysEmailSendEntity createAccountCreateCompleteSysEmailEntity(AccountApplyDemoTable table) throws ServiceException {

        // A missing customer throws system_error before anything is sent, which rolls back the
        // whole success callback, including the status update.
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());
        if (customInfoTable == null) {
            throw ServiceException.exception("system_error");
        }

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();

        Map<String, String> map = new HashMap<>(3);

        String name = CustomInfoUtil.getName(customInfoTable);
        map.put("V_NAME_V", name);
        // The template fills its V_..._V placeholders from these entries. The login goes in as
        // text, so a null login would appear as "null".
        map.put("V_LOGIN_V", String.valueOf(table.getLogin()));
        map.put("V_MASTER_PASSWORD_V", table.getMasterPassword());
        map.put("V_INVESTOR_PASSWORD_V", table.getInvestorPassword());
        map.put("V_C_ID_V", String.valueOf(customInfoTable.getCId()));
        map.put("V_LOGIN_TYPE_V", TranslateUtil.groupTypeToName(table.getType(), customInfoTable.getCountry()));
        map.put("V_PLATFORM_V", table.getPlatform());
        map.put("V_DATE_TIME_V", DateUtil.formatTime(new Date()));
        //邮件相关
        sysEmailSendEntity.setAddIp("127.0.0.1");
        sysEmailSendEntity.setAddTime(new Date());
        // The email goes only to the customer's email address, and the same entity is reused for
        // the queued web notice record.
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.ACCOUNT_DEMO_CREATE_COMPLETE);

        // An empty customer language falls back to the country value before CountryUtil picks the
        // template.
        String lang = customInfoTable.getLang();
        if (Strings.isNullOrEmpty(lang)) {
            lang = customInfoTable.getCountry();
        }

        String templateName;
        // The template follows the customer's language, else the country: Chinese for CN, English otherwise.
        if (CountryUtil.isCN(lang)) {
            templateName = "ACCOUNT_DEMO_CREATE_COMPLETE_SEND_CN";
        } else {
            templateName = "ACCOUNT_DEMO_CREATE_COMPLETE_SEND_EN";
        }
        sysEmailSendEntity.setTemplateName(templateName);
        sysEmailSendEntity.setMap(map);

        return sysEmailSendEntity;
    }
}
