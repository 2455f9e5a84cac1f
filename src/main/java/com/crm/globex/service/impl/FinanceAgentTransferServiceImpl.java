/*
 * Runs agent-to-agent balance transfers through automatic approval, a withdraw leg, a deposit leg
 * and the callbacks from the trading backend. The scheduled methods each take at most one matching
 * FinanceAgentTransferTable row per call and move its status fields on. The approval job marks a
 * row passed and sets its deposit status to pending. The withdraw job sends a negative amount for
 * rows whose two legs are both pending. The deposit job sends the positive amount once the
 * withdraw leg is completed. Callbacks write each leg's result back. When both legs are completed,
 * the customer email, the activity notices and an operate record are produced.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginOperateRecordRepository;
import com.crm.globex.dao.repository.FinanceAgentTransferRepository;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.FinanceAgentTransferService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.custom.activity.give.CustomActivityGiveMqAddEntity;
import com.crm.rely.backend.core.entity.custom.activity.midyear.ten.percent.give.CustomActivityWithdrawNoticeEntity;
import com.crm.rely.backend.core.entity.custom.activity.two.percent.give.CustomActivityTwoPercentGiveMqAddEntity;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.core.pojo.table.FinanceAgentTransferTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own: the status fields of the transfer rows carry all progress between the
 * scheduled jobs and the callbacks.
 */
@Service
public class FinanceAgentTransferServiceImpl implements FinanceAgentTransferService {

    /**
     * Receives the error details of every callback that arrives with a code other than 200.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Every step reads and saves transfer rows through this repository. The rows are found either
     * by status combination or by serial.
     */
    @Autowired
    private FinanceAgentTransferRepository repository;

    /**
     * Supplies the withdraw account's balance, floating and margin for the approval check and the
     * withdraw message.
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private CustomLoginOperateRecordRepository customLoginOperateRecordRepository;


    /**
     * Approves or rejects one pending, not yet typed transfer per call, and only while the
     * AUTOMATIC_TRANSFER_CONFIG value parses to a number above zero.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateTransferOperationType() throws ServiceException {

        // 查看是否开启代理转账自动审核
        SysConfigTable configTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        // A missing config row or a non-numeric value throws inside the try. The value then stays
        // 0, which leaves automatic approval off.
        int automaticDeposit = 0;
        try {
            automaticDeposit = Integer.parseInt(configTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (automaticDeposit > 0) {
            // 改变代理转账单操作类型, 每次修改1笔
            FinanceAgentTransferTable table = repository.findFirstByOperationTypeIsNullAndStatus(
                    Constants.APPLY_STATUS
            );
            if (table != null) {
                // The operation type is set before the checks, so rejected rows are also saved
                // with type 1. After that, the IsNull query no longer returns them.
                table.setOperationType(1);
                // 判断余额
                AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(
                        table.getWithdrawLogin(), table.getWithdrawPlatform()
                );
                // With no account for the withdraw login and platform, nothing can be checked, so
                // the row is rejected with code "103".
                if (accountInfoView == null) {
                    table.setApproveUser(-1L);
                    table.setStatus(Constants.REJECTED_STATUS);
                    table.setApproveTime(new Date());
                    table.setApproveDesc("103");
                    repository.save(table);
                    return;
                }
                // Rejects when balance plus floating would drop below zero after the withdraw
                // amount. The sum is taken in floating point, so amounts are compared with that
                // precision.
                if (accountInfoView.getBalance() + accountInfoView.getFloating()
                        - table.getWithdrawAmount().floatValue() < 0) {
                    // Example: balance 500, floating -120 and a withdraw of 400 give 500 - 120 -
                    // 400 = -20, which is below zero, so the row is rejected with "104".
                    table.setApproveUser(-1L);
                    table.setStatus(Constants.REJECTED_STATUS);
                    table.setApproveTime(new Date());
                    table.setApproveDesc("104");
                    repository.save(table);
                    return;
                }
                // 更新审核
                table.setApproveUser(-1L);
                table.setStatus(Constants.PASSED_STATUS);
                table.setApproveTime(new Date());
                table.setApproveDesc("100");
                // Only the deposit status is set here. The withdraw job also needs the withdraw
                // status to be MANAGER_PENDING_STATUS before it picks the row.
                table.setDepositStatus(Constants.MANAGER_PENDING_STATUS);
                repository.save(table);
            }

        }
    }

    /**
     * Sends the deposit leg for one passed row whose withdraw leg is already completed and whose
     * deposit leg is still pending. This orders the deposit after the withdraw.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferDeposit() throws ServiceException {
        // 存款入金, 出金已完成的单
        FinanceAgentTransferTable financeTransferTable = repository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
                1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_COMPLETED_STATUS, Constants.PASSED_STATUS
        );
        if (financeTransferTable != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The deposit amount stays positive, and the callback uses that sign to tell the
            // deposit leg from the withdraw leg.
            financeBalanceToManagerEntity.setAmount(financeTransferTable.getDepositAmount());
            financeBalanceToManagerEntity.setComment(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(financeTransferTable.getDepositLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO");
            // The platform picks the queue. A platform other than MT4 or MT5 sends nothing, yet
            // the status below still moves to processing.
            if ("MT4".equals(financeTransferTable.getDepositPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeTransferTable.getDepositPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Processing takes the row out of this job's query, so the next run does not send the
            // same deposit again.
            financeTransferTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(financeTransferTable);
        }
    }

    /**
     * Sends the withdraw leg for one passed row whose two legs are both still pending.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferWithdraw() throws ServiceException {
        // 取款出金, 入金和出金都未处理的单
        FinanceAgentTransferTable financeTransferTable = repository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
                1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS
        );
        if (financeTransferTable != null) {
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(
                    financeTransferTable.getWithdrawLogin(),
                    financeTransferTable.getWithdrawPlatform()
            );
            // The account is checked again here, because it can disappear between approval and
            // withdraw. A missing account rejects the row with "103", as in approval.
            if (accountInfoView == null) {
                financeTransferTable.setApproveUser(-1L);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveTime(new Date());
                financeTransferTable.setApproveDesc("103");
                repository.save(financeTransferTable);
                return;
            }
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The withdraw amount is negated, so a withdraw of 250 is sent as -250. A callback
            // then treats amounts of zero or less as the withdraw leg.
            financeBalanceToManagerEntity.setAmount(BigDecimal.ZERO.subtract(financeTransferTable.getWithdrawAmount()));
            financeBalanceToManagerEntity.setComment(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // Current margin and floating from the account view travel with the message, and the
            // margin is scaled by Constants.MARGIN_SCALE.
            financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
            financeBalanceToManagerEntity.setLogin(financeTransferTable.getWithdrawLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO");
            financeBalanceToManagerEntity.setFloating(
                    BigDecimal.valueOf(accountInfoView.getFloating())
            );
            if ("MT4".equals(financeTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Moving the withdraw leg to processing keeps this job from picking the row again. It
            // also keeps the deposit job off the row until a callback marks the withdraw leg
            // completed.
            financeTransferTable.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(financeTransferTable);
        }
    }

    /**
     * Turns a backend callback into a leg status and hands it on to the overload below. Code 200
     * with data present means completed. Any other code with data present means pending.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {

        if (callbackEntity != null
                && callbackEntity.getCode() == 200
                && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            // Without a callback or its data there is no serial to find the row by, so the
            // callback is only printed and dropped.
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("入金manager异常,callback data:" + callbackEntity);
                return;
            }
            // Pending marks the failed leg. The overload writes it to the deposit or withdraw
            // status depending on the sign of the amount.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("入金manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Finds the transfer by serial, records the leg result or the failure, and finishes the
     * transfer once both legs are completed.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {

        // A serial with no transfer row is ignored, and nothing is saved.
        FinanceAgentTransferTable financeTransferTable = repository.findFirstBySerial(entity.getSerial());
        if (financeTransferTable == null) {
            return;
        }
        // A null code is not treated as a failure, so it falls through to the success branch.
        if (code != null && !code.equals(200)) {
            String platform = "";
            // A positive amount selects the deposit leg. Any other amount, zero included, selects
            // the withdraw leg.
            if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                financeTransferTable.setDepositStatus(entity.getStatus());
                platform = financeTransferTable.getDepositPlatform();
            } else if (entity.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                financeTransferTable.setWithdrawStatus(entity.getStatus());
                platform = financeTransferTable.getWithdrawPlatform();
            }
            // When the call comes from the method above, a failure carries pending status, so this
            // block runs for every failed callback.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                // For code -1000 the row ends up rejected with "104", whichever leg failed. Other
                // codes leave the row's overall status unchanged.
                financeTransferTable = setStatus(financeTransferTable, platform, code);
                toManagerErrorService.addErrorInfo(
                        code, "TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO", platform, entity.getSerial(), entity
                );
            }
        } else {
            // callback update status
            if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                financeTransferTable.setDepositStatus(entity.getStatus());
                // The backend order number is kept as the leg's ticket.
                financeTransferTable.setDepositTicket(entity.getOrder().toString());
                // 更新累计入金
                if (Constants.MANAGER_BALANCE.equals(entity.getType())) {
                    // Only a deposit of type MANAGER_BALANCE adds to the cumulative amount. The
                    // deposit job sends that type.
                    customLoginService.updateCumulativeAmount(entity.getLogin(), entity.getAmount());
                }
            } else if (entity.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                // In this branch an amount of exactly zero updates neither leg.
                financeTransferTable.setWithdrawStatus(entity.getStatus());
                financeTransferTable.setWithdrawTicket(entity.getOrder().toString());
            }
        }
        // The row is saved before the completion check, so the check below reads the statuses just
        // written.
        repository.save(financeTransferTable);

        // 出金和入金都成功
        if (Constants.MANAGER_COMPLETED_STATUS.equals(financeTransferTable.getDepositStatus()) &&
                Constants.MANAGER_COMPLETED_STATUS.equals(financeTransferTable.getWithdrawStatus())) {
            // If the withdraw customer is missing, this throws out of the transactional callback,
            // and the save above and the rest of the transaction roll back.
            sendCustomTransferEmail(financeTransferTable);

            sendWithdrawActivityNotice(financeTransferTable);

            sendDepositActivityNotice(financeTransferTable);

            sendDepositActivityGiveNotice(financeTransferTable);

            // 增加客户出入金记录报表
            CustomLoginOperateRecordTable recordTable = new CustomLoginOperateRecordTable();
            // All matching fields come from the transfer except id, so the transfer's id is kept
            // out of the record.
            BeanUtils.copyProperties(financeTransferTable, recordTable, "id");
            recordTable.setType(6);
            // The side recorded follows the sign of the amount in the callback that completed the
            // transfer, not a fixed leg.
            if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                // 入金
                recordTable.setLogin(financeTransferTable.getDepositLogin());
                recordTable.setPlatform(financeTransferTable.getDepositPlatform());
                recordTable.setCustomId(financeTransferTable.getDepositCustomId());
                recordTable.setCId(financeTransferTable.getDepositCId());
                recordTable.setNote("代理转账收入 - 来源代理：" + financeTransferTable.getWithdrawLogin()
                        + " 金额：" + financeTransferTable.getAmount());
            } else if (entity.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                // 出金
                recordTable.setLogin(financeTransferTable.getWithdrawLogin());
                recordTable.setPlatform(financeTransferTable.getWithdrawPlatform());
                recordTable.setCustomId(financeTransferTable.getWithdrawCustomId());
                recordTable.setCId(financeTransferTable.getWithdrawCId());
                recordTable.setNote("代理转账收入 - 目标代理：" + financeTransferTable.getDepositLogin()
                        + " 金额：" + financeTransferTable.getAmount());
            }
            // This runs on every callback that leaves both legs completed.
            customLoginOperateRecordRepository.save(recordTable);

        }
    }


    /**
     * A null code becomes 0, which matches no case. Platforms other than MT4 and MT5 leave the row
     * unchanged.
     */
    private FinanceAgentTransferTable setStatus(FinanceAgentTransferTable financeTransferTable,
                                                String platform, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(platform)) {
            financeTransferTable = this.setMT4Status(financeTransferTable, code);
        } else if ("MT5".equals(platform)) {
            financeTransferTable = this.setMT5Status(financeTransferTable, code);
        }
        return financeTransferTable;
    }

    /**
     * MT5 failures: -1000 clears the withdraw status, so the row leaves the withdraw job's pending
     * query, and the transfer is rejected with "104". Any other code changes nothing.
     */
    private FinanceAgentTransferTable setMT5Status(FinanceAgentTransferTable financeTransferTable, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                financeTransferTable.setWithdrawStatus(null);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveDesc("104");
                break;
            default:
                break;
        }
        return financeTransferTable;
    }

    /**
     * MT4 failures follow the same rule as MT5: -1000 clears the withdraw status and rejects with
     * "104", and any other code leaves the row as it is.
     */
    private FinanceAgentTransferTable setMT4Status(FinanceAgentTransferTable financeTransferTable, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                financeTransferTable.setWithdrawStatus(null);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveDesc("104");
                break;
            default:
                break;
        }
        return financeTransferTable;
    }


    /**
     * Emails the withdrawing customer about the completed transfer and, once the send succeeds,
     * queues a web notice record for the withdraw account's CId.
     */
    private void sendCustomTransferEmail(FinanceAgentTransferTable table)
            throws ServiceException {

        // The customer is looked up by the withdraw side's id, so the message goes to the agent
        // who sent the funds.
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getWithdrawCustomId());
        if (customInfoTable == null) {
            throw new ServiceException("user_not_exist_error");
        }

        // 邮件模板参数
        Map<String, String> map = new HashMap<>(10);
        String name = CustomInfoUtil.getName(customInfoTable);
        map.put("V_NAME_V", name);
        map.put("V_DEPOSIT_LOGIN_V", String.valueOf(table.getDepositLogin()));
        // Null amounts become empty strings, and others get two decimals, so a deposit of 100
        // shows as "100.00".
        map.put("V_DEPOSIT_AMOUNT_V",
                table.getDepositAmount() == null ? "" : String.format("%.2f", table.getDepositAmount().doubleValue()));
        map.put("V_WITHDRAW_LOGIN_V", String.valueOf(table.getWithdrawLogin()));
        map.put("V_WITHDRAW_AMOUNT_V",
                table.getWithdrawAmount() == null ? "" : String.format("%.2f", table.getWithdrawAmount().doubleValue()));
        map.put("V_DATE_TIME_V", DateUtil.formatTime());

        // 发送邮件
        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject("GLOBEX DEPOSIT");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.CUSTOM_FINANCE_TRANSFER_NOTICE);
        sysEmailSendEntity.setMap(map);
        // A country that CountryUtil counts as CN gets the CN template. All others get the EN one.
        if (CountryUtil.isCN(customInfoTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_CN");
        } else {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN");
        }
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        // Send errors are printed and swallowed, so a failed email does not roll back the
        // transfer. The notice record is queued only after the email is sent.
        try {
            emailService.sendEmail(sysEmailSendEntity);
            // 记录中台通知
            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(
                    sysEmailSendEntity, table.getWithdrawCId()
            );
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same withdraw-side entity to six activity queues, without any condition.
     */
    private void sendWithdrawActivityNotice(FinanceAgentTransferTable table) throws ServiceException {
        CustomActivityWithdrawNoticeEntity entity = new CustomActivityWithdrawNoticeEntity();
        entity.setPlatform(table.getWithdrawPlatform());
        entity.setCustomId(table.getWithdrawCustomId());
        entity.setLogin(table.getWithdrawLogin());
        entity.setAmount(table.getAmount());
        // 发送活动通知
        mqSendService.send("CUSTOM_ACTIVITY_MIDYEAR_TEN_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_NO_WORRIES_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_DEPOSIT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_LIMITED_REQUITE_END", entity);
        mqSendService.send("CUSTOM_ACTIVITY_UCOIN_REWARD_END", entity);
    }

    /**
     * Sends a two-percent deposit notice for the receiving login, but only when the row qualifies.
     */
    private void sendDepositActivityNotice(FinanceAgentTransferTable table) throws ServiceException {

        if (!validActivityTwoPercentGiveStatus(table)) {
            return;
        }

        CustomActivityTwoPercentGiveMqAddEntity entity = new CustomActivityTwoPercentGiveMqAddEntity();
        entity.setLogin(table.getDepositLogin());
        entity.setAmount(table.getAmount());
        // 发送活动通知
        mqSendService.send("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_DEPOSIT", entity);
    }

    /**
     * Sends a deposit give notice with the serial and add time. It is sent with an extra 60000L
     * argument, unlike the other sends.
     */
    private void sendDepositActivityGiveNotice(FinanceAgentTransferTable table) throws ServiceException {

        if (!validActivityGiveStatus(table)) {
            return;
        }

        CustomActivityGiveMqAddEntity entity = new CustomActivityGiveMqAddEntity();
        entity.setLogin(table.getDepositLogin());
        entity.setAmount(table.getAmount());
        entity.setSerial(table.getSerial());
        entity.setSerialTime(table.getAddTime());
        // 发送活动通知
        mqSendService.send("CUSTOM_ACTIVITY_GIVE_DEPOSIT", entity, 60000L);
    }


    /**
     * Qualifies a row only when it is passed, both legs are completed, and its two-percent flag is
     * set and non-zero.
     */
    private boolean validActivityTwoPercentGiveStatus(FinanceAgentTransferTable table) {
        if (!Constants.PASSED_STATUS.equals(table.getStatus())) {
            return false;
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus())) {
            return false;
        }

        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getWithdrawStatus())) {
            return false;
        }
        if (table.getActivityTwoPercentGive() == null || table.getActivityTwoPercentGive().equals(0)) {
            return false;
        }
        return true;
    }


    /**
     * Applies the same checks as the two-percent rule but reads the activity give flag: null or 0
     * disqualifies the row.
     */
    private boolean validActivityGiveStatus(FinanceAgentTransferTable table) {
        if (!Constants.PASSED_STATUS.equals(table.getStatus())) {
            return false;
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus())) {
            return false;
        }

        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getWithdrawStatus())) {
            return false;
        }
        if (table.getActivityGive() == null || table.getActivityGive().equals(0)) {
            return false;
        }
        return true;
    }

}
