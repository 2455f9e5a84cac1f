/*
 * Moves deposits, withdrawals and internal transfers through an automatic approval and
 * trading-server booking cycle. Each schedule*OperationType method takes at most one request whose
 * operation type is null, checks it, and marks it either passed with manager status pending or
 * rejected. Each scheduleAutomatic* method then takes one passed, pending request, publishes a
 * balance message to the MT4 or MT5 queue and marks it processing. The callback methods receive
 * the server's reply, find the request by serial, pick the deposit or withdrawal side by the sign
 * of the amount and store the outcome. On completion they fire emails, activity queue messages and
 * operation records; a transfer books its withdrawal leg before its deposit leg.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.mapper.RiskCreditRuleMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginOperateRecordRepository;
import com.crm.globex.dao.repository.FinanceDepositRepository;
import com.crm.globex.dao.repository.FinanceTransferRepository;
import com.crm.globex.dao.repository.FinanceWithdrawRepository;
import com.crm.globex.dao.repository.SysRemitChannelRepository;
import com.crm.globex.dao.repository.SysRemittanceChannelRepository;
import com.crm.globex.dao.repository.UserInfoRepository;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.FinanceBalanceService;
import com.crm.globex.service.FinanceDepositGiveService;
import com.crm.globex.service.PayValidateService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.constant.FinanceGiveEnum;
import com.crm.rely.backend.core.entity.custom.activity.CustomActivityRewardEntity;
import com.crm.rely.backend.core.entity.custom.activity.deposit.CustomActivityDepositGiveMqAddEntity;
import com.crm.rely.backend.core.entity.custom.activity.midyear.ten.percent.give.CustomActivityWithdrawNoticeEntity;
import com.crm.rely.backend.core.entity.finance.deposit.give.FinanceDepositGiveAddEntity;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.risk.revoke.credit.rule.login.RiskRevokeCreditRuleLoginAddEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.core.pojo.table.FinanceDepositTable;
import com.crm.rely.backend.core.pojo.table.FinanceTransferTable;
import com.crm.rely.backend.core.pojo.table.FinanceWithdrawTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.table.SysRemitChannelTable;
import com.crm.rely.backend.core.pojo.table.SysRemittanceChannelTable;
import com.crm.rely.backend.core.pojo.table.UserInfoTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.core.pojo.view.RiskCreditRuleView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.StringUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public step, including both callback overloads, is annotated to roll back on any
 * Exception. A ServiceException thrown inside a step, such as the missing-customer error in the
 * email helpers, therefore undoes that step's repository saves.
 */
@Service
public class FinanceBalanceServiceImpl implements FinanceBalanceService {

    /**
     * Used only by sendDepositLimitEmail; the other helpers print failures to standard error
     * instead.
     */
    private static final Logger log = Logger.getLogger(FinanceBalanceServiceImpl.class);

    /**
     * Takes the error reports for callbacks that did not end in the completed status, keyed by
     * code, route type, platform and serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    /**
     * Supplies the numeric on/off switches of the three approval steps, and the BCC address,
     * recipients and limit read by the email helpers.
     */
    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Used only by riskCreditSuccess to add the credit grant it builds.
     */
    @Autowired
    private FinanceDepositGiveService financeDepositGiveService;

    /**
     * Used only by riskCreditSuccess to find the credit rule for a deposit.
     */
    @Autowired
    private RiskCreditRuleMapper riskCreditRuleMapper;

    @Autowired
    private FinanceDepositRepository financeDepositRepository;

    @Autowired
    private FinanceWithdrawRepository financeWithdrawRepository;

    @Autowired
    private FinanceTransferRepository financeTransferRepository;

    /**
     * Reads the live account view. Its balance and floating drive the affordability checks, and
     * its margin and floating are copied into outgoing withdrawal messages.
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    /**
     * Adds the amount of each completed balance-type deposit to the account's cumulative amount.
     */
    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private EmailService emailService;

    /**
     * Carries every outgoing message: trade bookings, rejection callbacks, activity notices, web
     * notice records and the fast-withdraw request.
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * Used only to total the successful deposits checked against the deposit limit.
     */
    @Autowired
    private MTMapper mtMapper;

    /**
     * Looked up by a deposit's pay type; its channel type decides whether the UCoin reward message
     * is sent.
     */
    @Autowired
    private SysRemittanceChannelRepository sysRemittanceChannelRepository;

    /**
     * Resolves a deposit's agent and then that agent's sales user for the sales email.
     */
    @Autowired
    private UserInfoRepository userInfoRepository;

    /**
     * Stores the customer operation records written on completion: type 1 for deposits, 2 for
     * withdrawals and 4 for transfers.
     */
    @Autowired
    private CustomLoginOperateRecordRepository customLoginOperateRecordRepository;

    /**
     * Looked up by a withdrawal's pay type to decide whether the fast-withdraw path applies.
     */
    @Autowired
    private SysRemitChannelRepository sysRemitChannelRepository;

    /**
     * Gives the yes/no check that a called-back deposit must pass before automatic approval.
     */
    @Autowired
    private PayValidateService payValidateService;

    /**
     * Approves at most one deposit per call, and only while AUTOMATIC_DEPOSIT_CONFIG holds a
     * positive number. A deposit that passes gets operation type 1, status passed and manager
     * status pending, which is exactly what scheduleAutomaticDeposit selects.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateDepositOperationType() throws ServiceException {
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_DEPOSIT_CONFIG");
        // Stays 0 when the config row is null (the NullPointerException from getValue is caught)
        // or holds a non-number. For example "1" enables the step, while "0", "-5" or "abc" leave
        // it off.
        int automaticDeposit = 0;
        try {
            automaticDeposit = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automaticDeposit <= 0) {
            return;
        }

        // Deposits with any of these five pay types are never selected by the query below, so this
        // step does not approve them.
        List<String> payTypes = new ArrayList<>(3);
        payTypes.add("UNION_PAY_TELEGRAPHIC");
        payTypes.add("UNION_PAY_TELEGRAPHIC_SPECIAL");
        payTypes.add("DIGITAL_PAY_TYPE_KEY");
        payTypes.add("DIGITAL_PAY_TYPE_KEY_UK");
        payTypes.add("UNION_PAY_TELEGRAPHIC_TWO");

        // Only deposits whose callback already succeeded and whose operation type is still null
        // qualify, and only the first match is handled.
        FinanceDepositTable financeDepositTable = financeDepositRepository.findFirstByOperationTypeIsNullAndCallbackStatusAndPayTypeNotIn(
            Constants.CALLBACE_SUCCESS_STATUS, payTypes);
        if (financeDepositTable != null) {
            // On failure the callback status becomes failed, so the query above no longer matches
            // the row while its operation type stays null; status goes back to apply.
            if (!payValidateService.validatePay(financeDepositTable)) {
                financeDepositTable.setApproveUser(-1L);
                financeDepositTable.setStatus(Constants.APPLY_STATUS);
                financeDepositTable.setCallbackStatus(Constants.CALLBACE_FAIL_STATUS);
                financeDepositRepository.save(financeDepositTable);
                return;
            }
            financeDepositTable.setOperationType(1);
            // Approver id -1 is written by every automatic approval or rejection in this class.
            financeDepositTable.setApproveUser(-1L);
            financeDepositTable.setStatus(Constants.PASSED_STATUS);
            financeDepositTable.setApproveTime(new Date());
            financeDepositTable.setApproveDesc("100");
            // Manager status pending is the hand-off point that scheduleAutomaticDeposit waits
            // for.
            financeDepositTable.setDepositStatus(Constants.MANAGER_PENDING_STATUS);
            financeDepositRepository.save(financeDepositTable);
        }
    }

    /**
     * Decides at most one withdrawal in apply status per call, gated by AUTOMATIC_WITHDRAW_CONFIG
     * exactly as the deposit step is gated. A rejection leaves the operation type null but changes
     * the status, so the apply-status query does not pick the row again.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateWithdrawOperationType() throws ServiceException {
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_WITHDRAW_CONFIG");
        int automaticWithdraw = 0;
        try {
            automaticWithdraw = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automaticWithdraw <= 0) {
            return;
        }
        FinanceWithdrawTable financeWithdrawTable = financeWithdrawRepository.findFirstByOperationTypeIsNullAndStatus(
            Constants.APPLY_STATUS);
        if (financeWithdrawTable != null) {
            // The account is looked up on the withdrawal's own login and platform.
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(financeWithdrawTable.getLogin(),
                financeWithdrawTable.getPlatform());
            // No account means rejection with description 103. If the withdrawal names a callback
            // queue, the whole row is sent there as JSON.
            if (accountInfoView == null) {
                financeWithdrawTable.setApproveUser(-1L);
                financeWithdrawTable.setStatus(Constants.REJECTED_STATUS);
                financeWithdrawTable.setApproveTime(new Date());
                financeWithdrawTable.setApproveDesc("103");
                financeWithdrawRepository.save(financeWithdrawTable);
                if (!Strings.isNullOrEmpty(financeWithdrawTable.getCallbackMq())) {
                    mqSendService.send(financeWithdrawTable.getCallbackMq(), JSON.toJSONString(financeWithdrawTable), 20000L);
                }
                return;
            }
            // The request must fit within balance plus floating, with the BigDecimal amount taken
            // as a float. For example, balance 500, floating -120 and amount 400 give -20, which
            // is rejected with 104; amount 380 gives exactly 0, which passes.
            if ((accountInfoView.getBalance() + accountInfoView.getFloating() - financeWithdrawTable.getWithdrawAmount().floatValue()) < 0.0F) {
                financeWithdrawTable.setApproveUser(-1L);
                financeWithdrawTable.setStatus(Constants.REJECTED_STATUS);
                financeWithdrawTable.setApproveTime(new Date());
                financeWithdrawTable.setApproveDesc("104");
                financeWithdrawRepository.save(financeWithdrawTable);
                if (!Strings.isNullOrEmpty(financeWithdrawTable.getCallbackMq())) {
                    mqSendService.send(financeWithdrawTable.getCallbackMq(), JSON.toJSONString(financeWithdrawTable), 20000L);
                }
                return;
            }

            // Operation type 1, status passed and manager status pending together make the row
            // eligible for scheduleAutomaticWithdraw.
            financeWithdrawTable.setOperationType(1);
            financeWithdrawTable.setStatus(Constants.PASSED_STATUS);
            financeWithdrawTable.setApproveUser(-1L);
            financeWithdrawTable.setApproveTime(new Date());
            financeWithdrawTable.setApproveDesc("100");
            financeWithdrawTable.setWithdrawStatus(Constants.MANAGER_PENDING_STATUS);

            financeWithdrawRepository.save(financeWithdrawTable);
        }
    }

    /**
     * Decides at most one transfer in apply status per call, gated by AUTOMATIC_TRANSFER_CONFIG,
     * and checks funds on the withdrawal side of the transfer. Rejections send no callback-queue
     * message, unlike withdrawals.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateTransferOperationType() throws ServiceException {
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        int automatic = 0;
        try {
            automatic = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automatic <= 0) {
            return;
        }

        FinanceTransferTable financeTransferTable = financeTransferRepository.findFirstByOperationTypeIsNullAndStatus(
            Constants.APPLY_STATUS);
        if (financeTransferTable != null) {
            // The operation type is set before the checks, so rejected transfers also carry type
            // 1. Their rejected status still keeps them out of the later steps, which require
            // passed.
            financeTransferTable.setOperationType(1);
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(financeTransferTable.getWithdrawLogin(),
                financeTransferTable.getWithdrawPlatform());
            if (accountInfoView == null) {
                financeTransferTable.setApproveUser(-1L);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveTime(new Date());
                financeTransferTable.setApproveDesc("103");
                financeTransferRepository.save(financeTransferTable);
                return;
            }
            // Same affordability rule as withdrawals, against the withdraw login's balance plus
            // floating and the transfer's withdraw amount.
            if ((accountInfoView.getBalance() + accountInfoView.getFloating() - financeTransferTable.getWithdrawAmount().floatValue()) < 0.0F) {
                financeTransferTable.setApproveUser(-1L);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveTime(new Date());
                financeTransferTable.setApproveDesc("104");
                financeTransferRepository.save(financeTransferTable);
                return;
            }
            financeTransferTable.setApproveUser(-1L);
            financeTransferTable.setStatus(Constants.PASSED_STATUS);
            financeTransferTable.setApproveTime(new Date());
            financeTransferTable.setApproveDesc("100");
            // Only the deposit status is set here. scheduleAutomaticTransferWithdraw also requires
            // withdraw status pending, so the row must already carry that value to move on.
            financeTransferTable.setDepositStatus(Constants.MANAGER_PENDING_STATUS);
            financeTransferRepository.save(financeTransferTable);
        }
    }

    /**
     * Publishes one approved deposit per call to the trading server and marks it processing, so it
     * is not published twice. The positive amount is what later routes the server's reply into the
     * deposit branch of callbackAutomaticAmount.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticDeposit() throws ServiceException {
        // Requires all four: callback success, operation type 1, manager status pending and status
        // passed.
        FinanceDepositTable financeDepositTable = financeDepositRepository.findFirstByCallbackStatusAndOperationTypeAndDepositStatusAndStatus(
            Constants.CALLBACE_SUCCESS_STATUS, 1, Constants.MANAGER_PENDING_STATUS,
            Constants.PASSED_STATUS);
        if (financeDepositTable != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(financeDepositTable.getDepositAmount());
            // The serial travels as both comment and serial; the callback finds the deposit again
            // through this serial.
            financeBalanceToManagerEntity.setComment(financeDepositTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeDepositTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(financeDepositTable.getLogin());
            // Errors on the reply are reported under this same route name.
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_INFO");

            // The queue name is the platform prefix with the deposit's server appended through
            // StringUtil.getEmpty. A platform other than MT4 or MT5 sends nothing, yet the row is
            // still marked processing below.
            if ("MT4".equals(financeDepositTable.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO" + StringUtil.getEmpty(financeDepositTable.getServer()),
                    JSON.toJSONString(financeBalanceToManagerEntity), 60000L);
            } else if ("MT5".equals(financeDepositTable.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO" + StringUtil.getEmpty(financeDepositTable.getServer()),
                    JSON.toJSONString(financeBalanceToManagerEntity), 60000L);
            }

            financeDepositTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);

            financeDepositRepository.save(financeDepositTable);
        }
    }

    /**
     * Publishes one approved withdrawal per call and marks it processing. The amount is negated,
     * for example 400 becomes -400, so the reply reaches the withdrawal branch of
     * callbackAutomaticAmount.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticWithdraw() throws ServiceException {
        FinanceWithdrawTable financeWithdrawTable = financeWithdrawRepository.findFirstByOperationTypeAndWithdrawStatusAndStatus(
            1, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (financeWithdrawTable != null) {
            // The account view is read again at send time to copy its current margin and floating
            // into the message.
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(financeWithdrawTable.getLogin(),
                financeWithdrawTable.getPlatform());
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(BigDecimal.ZERO.subtract(financeWithdrawTable.getWithdrawAmount()));
            financeBalanceToManagerEntity.setComment(financeWithdrawTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeWithdrawTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // The margin is the account margin multiplied by Constants.MARGIN_SCALE.
            financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
            financeBalanceToManagerEntity.setLogin(financeWithdrawTable.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_INFO");
            financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));
            // These sends, unlike the deposit ones, pass no third argument to mqSendService.send.
            if ("MT4".equals(financeWithdrawTable.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO" + StringUtil.getEmpty(financeWithdrawTable.getServer()),
                    JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeWithdrawTable.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO" + StringUtil.getEmpty(financeWithdrawTable.getServer()),
                    JSON.toJSONString(financeBalanceToManagerEntity));
            }

            financeWithdrawTable.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            financeWithdrawRepository.save(financeWithdrawTable);
        }
    }

    /**
     * Entry point for trading-server replies to deposit and withdrawal bookings. The status
     * written into the reply data here becomes the manager status that the overload below stores.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        // Only code 200 with data counts as completed. Every other answer with data marks the data
        // pending so that it is reported as a manager error; one without data is only logged.
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                // A reply without data is printed to standard output and nothing is stored.
                System.out.println("入金manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("入金manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        // The original code is passed on, so a non-200 reply with data reaches the overload with
        // status pending.
        callbackAutomaticAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Routes a reply by the sign of its amount: positive updates the deposit and negative updates
     * the withdrawal with the same serial. Zero, or an unknown serial, changes nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            FinanceDepositTable financeDepositTable = financeDepositRepository.findFirstBySerial(entity.getSerial());
            if (financeDepositTable != null) {
                // Only a 200 code stores the server's order number as the ticket and, for
                // balance-type bookings, adds the amount to the account's cumulative total.
                if (code != null && code.equals(200)) {
                    financeDepositTable.setDepositTicket(entity.getOrder().toString());
                    if (Constants.MANAGER_BALANCE.equals(entity.getType())) {
                        customLoginService.updateCumulativeAmount(entity.getLogin(), entity.getAmount());
                    }
                }

                // Any status other than completed is reported as a manager error. Completed sends
                // the customer email, which throws and rolls everything back if the customer row
                // is missing, and saves a type 1 operation record copied from the deposit without
                // its id.
                if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                    toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", financeDepositTable.getPlatform(),
                        entity.getSerial(), entity);
                } else {
                    sendCustomDepositEmail(financeDepositTable);
                    CustomLoginOperateRecordTable recordTable = new CustomLoginOperateRecordTable();
                    BeanUtils.copyProperties(financeDepositTable, recordTable, "id");
                    recordTable.setType(1);
                    recordTable.setNote(financeDepositTable.getRemittanceChannelEnName() + "通道入金");
                    customLoginOperateRecordRepository.save(recordTable);
                }
                // The manager status is stored after the email step, so a missing customer leaves
                // the deposit unsaved by rollback.
                financeDepositTable.setDepositStatus(entity.getStatus());
                financeDepositRepository.save(financeDepositTable);
                // The revoke message runs before sendDepositGive, so both see activity status 1
                // before sendDepositGive changes it to 2. Each of the three helpers does its own
                // completed-status check.
                sendDepositGiveRevokeCreditRule(financeDepositTable);
                sendDepositGive(financeDepositTable);
                sendDepostiSuccessEmail(financeDepositTable);
            }
        } else if (entity.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            FinanceWithdrawTable financeWithdrawTable = financeWithdrawRepository.findFirstBySerial(entity.getSerial());
            if (financeWithdrawTable != null) {
                // The reply's status is applied first; a -1000 code can then overwrite it through
                // setStatus.
                financeWithdrawTable.setWithdrawStatus(entity.getStatus());
                if (code != null && code.equals(200)) {
                    financeWithdrawTable.setWithdrawTicket(entity.getOrder().toString());
                    // A 200 code also moves the callback status to processing, next to the stored
                    // ticket.
                    financeWithdrawTable.setCallbackStatus(Constants.CALLBACE_PROCESSING_STATUS);
                }
                if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                    // With code -1000 on MT4 or MT5 this resets the manager status to pending and
                    // rejects the withdrawal with 104. Since status is then no longer passed,
                    // scheduleAutomaticWithdraw does not resend it.
                    financeWithdrawTable = setStatus(financeWithdrawTable, code);
                    toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", financeWithdrawTable.getPlatform(),
                        entity.getSerial(), entity);
                }

                // On this path the -1000 case is what sets rejected, and the callback queue then
                // receives the rejected row.
                if (Constants.REJECTED_STATUS.equals(financeWithdrawTable.getStatus()) && !Strings.isNullOrEmpty(
                    financeWithdrawTable.getCallbackMq())) {
                    mqSendService.send(financeWithdrawTable.getCallbackMq(), JSON.toJSONString(financeWithdrawTable), 20000L);
                }

                financeWithdrawRepository.save(financeWithdrawTable);

                // Completion sends the activity notices, saves a type 2 operation record and then
                // checks the fast-withdraw rule; all of this happens after the save above.
                if (Constants.MANAGER_COMPLETED_STATUS.equals(financeWithdrawTable.getWithdrawStatus())) {
                    sendWithdrawActivityNotice(financeWithdrawTable);
                    CustomLoginOperateRecordTable recordTable = new CustomLoginOperateRecordTable();
                    BeanUtils.copyProperties(financeWithdrawTable, recordTable, "id");
                    recordTable.setType(2);
                    recordTable.setNote(financeWithdrawTable.getRemitChannelEnName() + "通道出金");
                    customLoginOperateRecordRepository.save(recordTable);
                    sendFastWithdraw(financeWithdrawTable);
                }
            }
        }
    }

    /**
     * Books the deposit leg of one transfer per call. It is chosen only once the withdrawal leg is
     * completed, the deposit leg is pending and the transfer is passed, so money leaves one
     * account before it reaches the other.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferDeposit() throws ServiceException {
        FinanceTransferTable financeTransferTable = financeTransferRepository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
            1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_COMPLETED_STATUS,
            Constants.PASSED_STATUS);
        if (financeTransferTable != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(financeTransferTable.getDepositAmount());
            financeBalanceToManagerEntity.setComment(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // The credited login is the transfer's deposit login, with the deposit amount kept
            // positive.
            financeBalanceToManagerEntity.setLogin(financeTransferTable.getDepositLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_TRANSFER_INFO");
            // Transfer messages go to the plain MT4 or MT5 queue with no server suffix, and a
            // route name that sends the reply to callbackAutomaticTransferAmount.
            if ("MT4".equals(financeTransferTable.getDepositPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeTransferTable.getDepositPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }

            financeTransferTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);
            financeTransferRepository.save(financeTransferTable);
        }
    }

    /**
     * Books the withdrawal leg of one transfer per call, selecting transfers whose two legs are
     * both still pending. Its completion is what later unlocks scheduleAutomaticTransferDeposit.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferWithdraw() throws ServiceException {
        FinanceTransferTable financeTransferTable = financeTransferRepository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
            1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_PENDING_STATUS,
            Constants.PASSED_STATUS);
        if (financeTransferTable != null) {
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(financeTransferTable.getWithdrawLogin(),
                financeTransferTable.getWithdrawPlatform());
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // Negated so the reply is treated as the withdrawal leg; for example a withdraw amount
            // of 250 is sent as -250.
            financeBalanceToManagerEntity.setAmount(BigDecimal.ZERO.subtract(financeTransferTable.getWithdrawAmount()));
            financeBalanceToManagerEntity.setComment(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(financeTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // Margin and floating come from the withdraw login's current account view, scaled as
            // in scheduleAutomaticWithdraw.
            financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
            financeBalanceToManagerEntity.setLogin(financeTransferTable.getWithdrawLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_TRANSFER_INFO");
            financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));
            if ("MT4".equals(financeTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }

            financeTransferTable.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            financeTransferRepository.save(financeTransferTable);
        }
    }

    /**
     * Entry point for replies to transfer bookings. It applies the same rule as
     * callbackAutomaticAmount: 200 with data means completed, other codes with data mean pending,
     * and no data means only a printed line.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("入金manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("入金manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Updates one transfer leg from a reply, chosen by the sign of the amount. Only when both legs
     * are completed does it send the notices and the record; a transfer with an unknown serial is
     * ignored.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        FinanceTransferTable financeTransferTable = financeTransferRepository.findFirstBySerial(entity.getSerial());
        if (financeTransferTable == null) {
            return;
        }

        // A null code skips this branch and is handled like 200 below, which stores the order
        // number as the ticket.
        if (code != null && !code.equals(200)) {
            String platform = "";
            // On this error path an amount of zero counts as the withdrawal leg.
            if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                financeTransferTable.setDepositStatus(entity.getStatus());
                platform = financeTransferTable.getDepositPlatform();
            } else if (entity.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                financeTransferTable.setWithdrawStatus(entity.getStatus());
                platform = financeTransferTable.getWithdrawPlatform();
            }
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                // With code -1000 the withdraw status is cleared to null and the transfer rejected
                // with 104. Neither transfer schedule step matches a null withdraw status, so the
                // transfer is not retried.
                financeTransferTable = setStatus(financeTransferTable, platform, code);
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_TRANSFER_INFO", platform, entity.getSerial(), entity);
            }
        } else if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            // A positive successful reply completes the deposit leg and, for balance type, adds to
            // the deposit login's cumulative amount.
            financeTransferTable.setDepositStatus(entity.getStatus());
            financeTransferTable.setDepositTicket(entity.getOrder().toString());
            if (Constants.MANAGER_BALANCE.equals(entity.getType())) {
                customLoginService.updateCumulativeAmount(entity.getLogin(), entity.getAmount());
            }
        } else if (entity.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            financeTransferTable.setWithdrawStatus(entity.getStatus());
            financeTransferTable.setWithdrawTicket(entity.getOrder().toString());
        }

        financeTransferRepository.save(financeTransferTable);

        // Given the schedule order, both legs are usually complete only after the deposit leg's
        // reply, so the notices and record fire once per transfer.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(financeTransferTable.getDepositStatus()) &&
            Constants.MANAGER_COMPLETED_STATUS.equals(financeTransferTable.getWithdrawStatus())) {
            sendCustomTransferEmail(financeTransferTable);
            sendWithdrawActivityNotice(financeTransferTable);
            sendDepositLimitEmail(financeTransferTable);
            CustomLoginOperateRecordTable recordTable = new CustomLoginOperateRecordTable();
            BeanUtils.copyProperties(financeTransferTable, recordTable, "id");
            // Type 4 marks a transfer record. Its login, platform and note follow the leg of the
            // reply that completed the transfer, so it is usually written for the deposit login.
            recordTable.setType(4);
            if (entity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                recordTable.setLogin(financeTransferTable.getDepositLogin());
                recordTable.setPlatform(financeTransferTable.getDepositPlatform());
                recordTable.setNote("内部转账收入 - 来源账户：" + financeTransferTable.getWithdrawLogin() +" 金额：" + financeTransferTable.getAmount());
            } else if (entity.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                recordTable.setLogin(financeTransferTable.getWithdrawLogin());
                recordTable.setPlatform(financeTransferTable.getWithdrawPlatform());
                recordTable.setNote("内部转账支出 - 目标账户：" + financeTransferTable.getDepositLogin() +" 金额：" + financeTransferTable.getAmount());
            }
            customLoginOperateRecordRepository.save(recordTable);
        }
    }

    /**
     * Applies the platform-specific error rules to a withdrawal. A null code is treated as 0,
     * which changes nothing, and platforms other than MT4 and MT5 are returned untouched.
     */
    private FinanceWithdrawTable setStatus(FinanceWithdrawTable financeWithdrawTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(financeWithdrawTable.getPlatform())) {
            financeWithdrawTable = setMT4Status(financeWithdrawTable, code);
        } else if ("MT5".equals(financeWithdrawTable.getPlatform())) {
            financeWithdrawTable = setMT5Status(financeWithdrawTable, code);
        }
        return financeWithdrawTable;
    }

    /**
     * For MT5 only code -1000 changes the row; every other code falls to the default branch and
     * returns it as is.
     */
    private FinanceWithdrawTable setMT5Status(FinanceWithdrawTable financeWithdrawTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            default:
                break;
            case -1000:
                financeWithdrawTable.setWithdrawStatus(Constants.MANAGER_PENDING_STATUS);
                financeWithdrawTable.setStatus(Constants.REJECTED_STATUS);
                financeWithdrawTable.setApproveDesc("104");
                break;
        }
        return financeWithdrawTable;
    }

    /**
     * Applies the same -1000 rule as the MT5 version, for MT4 withdrawals.
     */
    private FinanceWithdrawTable setMT4Status(FinanceWithdrawTable financeWithdrawTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            default:
                break;
            case -1000:
                financeWithdrawTable.setWithdrawStatus(Constants.MANAGER_PENDING_STATUS);
                financeWithdrawTable.setStatus(Constants.REJECTED_STATUS);
                financeWithdrawTable.setApproveDesc("104");
                break;
        }
        return financeWithdrawTable;
    }

    /**
     * Applies the error rules to a transfer, using the platform of the leg that failed rather than
     * a platform stored on the row.
     */
    private FinanceTransferTable setStatus(FinanceTransferTable financeTransferTable, String platform, Integer code) throws
        ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(platform)) {
            financeTransferTable = setMT4Status(financeTransferTable, code);
        } else if ("MT5".equals(platform)) {
            financeTransferTable = setMT5Status(financeTransferTable, code);
        }
        return financeTransferTable;
    }

    /**
     * For MT5 transfers code -1000 clears the withdraw status instead of setting pending. That
     * takes the transfer out of both transfer schedule queries.
     */
    private FinanceTransferTable setMT5Status(FinanceTransferTable financeTransferTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            default:
                break;
            case -1000:
                financeTransferTable.setWithdrawStatus(null);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveDesc("104");
                break;
        }
        return financeTransferTable;
    }

    /**
     * Applies the same -1000 rule as the MT5 transfer version, for MT4.
     */
    private FinanceTransferTable setMT4Status(FinanceTransferTable financeTransferTable, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            default:
                break;
            case -1000:
                financeTransferTable.setWithdrawStatus(null);
                financeTransferTable.setStatus(Constants.REJECTED_STATUS);
                financeTransferTable.setApproveDesc("104");
                break;
        }
        return financeTransferTable;
    }

    /**
     * Emails the customer about a completed deposit. The template is chosen by country and amounts
     * use two decimals, so 1234.5 becomes "1234.50" and a null amount becomes an empty string.
     */
    private void sendCustomDepositEmail(FinanceDepositTable table) throws ServiceException {
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());
        if (customInfoTable == null) {
            // This exception propagates out of the callback and rolls back its transaction.
            throw new ServiceException("user_not_exist_error");
        }
        Map<String, String> map = new HashMap<>(10);
        String name = CustomInfoUtil.getName(customInfoTable);

        map.put("V_NAME_V", name);
        map.put("V_LOGIN_V", String.valueOf(table.getLogin()));
        map.put("V_DEPOSIT_AMOUNT_V", table.getDepositAmount() == null ? "" : String.format("%.2f", table.getDepositAmount()
            .doubleValue()));
        map.put("V_CURRENCY_TYPE_V", table.getDepositCurrency());
        map.put("V_DATE_TIME_V", DateUtil.formatTime(new Date()));
        map.put("V_SERIAL_V", table.getSerial());

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject("GLOBEX DEPOSIT");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.CUSTOM_FINANCE_DEPOSIT_NOTICE);
        sysEmailSendEntity.setMap(map);
        if (CountryUtil.isCN(customInfoTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_DEPOSIT_NOTICE_NAME_CN");
        } else {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_DEPOSIT_NOTICE_NAME_EN");
        }

        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        // A customer with a pay-comment flag of 1 or more gets BCC turned on, and the addresses
        // are added only when FINANCE_PAY_COMMENT_BBC_EMAIL holds a value.
        if (customInfoTable.getPayCommentValid() != null && customInfoTable.getPayCommentValid() >= 1) {
            sysEmailSendEntity.setBcc(1);
            SysConfigTable sysConfigTable = sysConfigService.getByCode("FINANCE_PAY_COMMENT_BBC_EMAIL");
            if (sysConfigTable != null && !Strings.isNullOrEmpty(sysConfigTable.getValue())) {
                sysEmailSendEntity.setBccUsers(sysConfigTable.getValue());
            }
        }
        // A failing send or queue call is printed and swallowed, so it does not undo the deposit
        // update. The web notice record is queued only after the email call returns.
        try {
            emailService.sendEmail(sysEmailSendEntity);
            // 记录个人中心信息
            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, table.getCId());
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emails the customer about a completed transfer, listing both logins, both amounts with their
     * currencies and the transfer amount. Unlike the deposit email it has no BCC.
     */
    private void sendCustomTransferEmail(FinanceTransferTable table) throws ServiceException {
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());
        // This exception propagates out of the callback and rolls back its transaction.
        if (customInfoTable == null) {
            throw new ServiceException("user_not_exist_error");
        }
        Map<String, String> map = new HashMap<>(10);
        String name = CustomInfoUtil.getName(customInfoTable);
        map.put("V_NAME_V", name);
        map.put("V_DEPOSIT_LOGIN_V", String.valueOf(table.getDepositLogin()));
        map.put("V_DEPOSIT_AMOUNT_V", table.getDepositAmount() == null ? "" : String.format("%.2f", table.getDepositAmount()
            .doubleValue()));
        map.put("V_DEPOSIT_TRANSFORM_CURRENCY_V", table.getDepositCurrency());
        map.put("V_WITHDRAW_LOGIN_V", String.valueOf(table.getWithdrawLogin()));
        map.put("V_WITHDRAW_AMOUNT_V", table.getWithdrawAmount() == null ? "" : String.format("%.2f", table.getWithdrawAmount()
            .doubleValue()));
        map.put("V_WITHDRAW_CURRENCY_V", table.getWithdrawCurrency());
        map.put("V_AMOUNT_V", table.getAmount() == null ? "" : String.format("%.2f", table.getAmount().doubleValue()));
        map.put("V_DATE_TIME_V", DateUtil.formatTime());

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject("GLOBEX TRANSFER");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.CUSTOM_FINANCE_TRANSFER_NOTICE);
        sysEmailSendEntity.setMap(map);
        if (CountryUtil.isCN(customInfoTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_CN");
        } else {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN");
        }
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());
        // As with deposits, send or queue failures are printed and swallowed, and the notice
        // record is queued only after a successful send.
        try {
            emailService.sendEmail(sysEmailSendEntity);
            // 记录个人中心信息
            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, table.getCId());
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the activity consumers that money left the withdraw login of a transfer, using the
     * transfer amount. It sends to six topics, one fewer than the withdrawal version, which also
     * notifies the interest-rate topic.
     */
    private void sendWithdrawActivityNotice(FinanceTransferTable table) throws ServiceException {
        CustomActivityWithdrawNoticeEntity entity = new CustomActivityWithdrawNoticeEntity();
        entity.setPlatform(table.getWithdrawPlatform());
        entity.setCustomId(table.getCustomId());
        entity.setLogin(table.getWithdrawLogin());
        entity.setAmount(table.getAmount());

        mqSendService.send("CUSTOM_ACTIVITY_MIDYEAR_TEN_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_NO_WORRIES_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_DEPOSIT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_LIMITED_REQUITE_END", entity);
        mqSendService.send("CUSTOM_ACTIVITY_UCOIN_REWARD_END", entity);
    }

    /**
     * Tells the activity consumers that a withdrawal completed. The same entity goes to seven
     * topics in a fixed order, one call per topic.
     */
    private void sendWithdrawActivityNotice(FinanceWithdrawTable table) throws ServiceException {
        CustomActivityWithdrawNoticeEntity entity = new CustomActivityWithdrawNoticeEntity();
        entity.setPlatform(table.getPlatform());
        entity.setCustomId(table.getCustomId());
        entity.setLogin(table.getLogin());
        entity.setAmount(table.getAmount());

        mqSendService.send("CUSTOM_ACTIVITY_MIDYEAR_TEN_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_NO_WORRIES_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_DEPOSIT_GIVE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_INTEREST_RATE_WITHDRAW", entity);
        mqSendService.send("CUSTOM_ACTIVITY_LIMITED_REQUITE_END", entity);
        mqSendService.send("CUSTOM_ACTIVITY_UCOIN_REWARD_END", entity);
    }

    /**
     * Grants credit for a deposit when a credit rule matches its platform, login and amount; with
     * no matching rule it does nothing. The credit is the deposit amount times the rule's ratio,
     * so 1000 with ratio 0.2 gives 200, capped by the rule's credit limit.
     */
    private void riskCreditSuccess(FinanceDepositTable financeDepositTable) throws ServiceException {
        RiskCreditRuleView riskCreditRuleView = riskCreditRuleMapper.getCreditRuleView(financeDepositTable.getPlatform(),
            financeDepositTable.getLogin(),
            financeDepositTable.getDepositAmount());

        if (riskCreditRuleView == null) {
            return;
        }

        FinanceDepositGiveAddEntity financeDepositGiveAddEntity = new FinanceDepositGiveAddEntity();
        financeDepositGiveAddEntity.setCustomId(financeDepositTable.getCustomId());
        financeDepositGiveAddEntity.setLogin(financeDepositTable.getLogin());
        financeDepositGiveAddEntity.setType(Constants.MANAGER_CREDIT);
        financeDepositGiveAddEntity.setAmount(financeDepositTable.getDepositAmount().multiply(riskCreditRuleView.getRatio()));
        financeDepositGiveAddEntity.setGiveContent(financeDepositTable.getSerial());
        financeDepositGiveAddEntity.setGiveSource(FinanceGiveEnum.RISK_CREDIT_RULE);
        financeDepositGiveAddEntity.setCreditLimit(riskCreditRuleView.getCreditLimit());
        financeDepositGiveAddEntity.setName(financeDepositTable.getName());
        financeDepositGiveAddEntity.setCurrency(financeDepositTable.getDepositCurrency());

        financeDepositGiveService.add(financeDepositGiveAddEntity);
    }

    /**
     * Emails the configured recipients when a transfer's deposit login has reached the configured
     * deposit limit. Every failure inside is logged and swallowed, so the transfer callback never
     * fails because of it.
     */
    private void sendDepositLimitEmail(FinanceTransferTable table) throws ServiceException {
        try {
            List<String> codes = new ArrayList<>(2);
            codes.add("FINANCE_DEPOSIT_LIMIT_EMAIL_NOTICE");
            codes.add("FINANCE_DEPOSIT_LIMIT_NOTICE");
            List<SysConfigTable> sysConfigTables = sysConfigService.getByCodes(codes);
            // Both config codes must be present; fewer than two rows returns without sending.
            if (sysConfigTables == null || sysConfigTables.size() < 2) {
                return;
            }
            String users = null;
            BigDecimal limitAmount = null;
            for (SysConfigTable sysConfigTable : sysConfigTables) {
                try {
                    if ("FINANCE_DEPOSIT_LIMIT_EMAIL_NOTICE".equals(sysConfigTable.getCode())) {
                        users = sysConfigTable.getValue();
                    }
                    if ("FINANCE_DEPOSIT_LIMIT_NOTICE".equals(sysConfigTable.getCode())) {
                        // A limit that is not a valid number is caught, logged and cleared, which
                        // makes the check below return.
                        limitAmount = new BigDecimal(sysConfigTable.getValue());
                    }
                } catch (Exception e) {
                    log.error(e);
                    limitAmount = null;
                }
            }
            if (Strings.isNullOrEmpty(users) || limitAmount == null) {
                return;
            }
            BigDecimal amount = null;
            try {
                // The total of successful deposits for the deposit platform and login, starting
                // from DateUtil.operationDay(-1); a query error counts as no total.
                amount = mtMapper.getAmountSuccessByLoginAndTime(table.getDepositPlatform(), table.getDepositLogin(),
                    DateUtil.operationDay(-1));
            } catch (Exception e) {
                amount = null;
            }
            // A missing, zero or negative total is treated as 0.
            if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
                amount = BigDecimal.ZERO;
            }
            // The email is sent only when the total reaches the limit. For example, with a limit
            // of 10000 a total of 9999.99 returns and 10000.00 sends.
            if (amount.compareTo(limitAmount) < 0) {
                return;
            }
            Map<String, String> map = new HashMap<>(10);
            map.put("V_LOGIN_V", table.getDepositLogin() + "");
            map.put("V_PLATFORM_V", table.getDepositPlatform());
            map.put("V_DEPOSIT_AMOUNT_V", table.getDepositAmount() == null ? "" : String.format("%.2f", table.getDepositAmount()
                .doubleValue()));
            map.put("V_CURRENCY_TYPE_V", table.getDepositCurrency());
            map.put("V_APPLY_TIME_V", DateUtil.formatTime(table.getAddTime()));
            map.put("V_SERIAL_V", table.getSerial());
            map.put("V_SUCCESS_TIME_V", DateUtil.formatTime(table.getModifyTime()));
            map.put("V_DATE_TIME_V", DateUtil.formatTime(new Date()));
            map.put("V_AMOUNT_V", String.format("%.2f", amount.doubleValue()));

            SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
            sysEmailSendEntity.setSubject("GLOBEX DEPOSIT");
            sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.FINANCE_DEPOSIT_NOTICE);
            sysEmailSendEntity.setMap(map);
            sysEmailSendEntity.setTemplateName("FINANCE_DEPOSIT_LIMIT_NOTICE_NAME");
            sysEmailSendEntity.setUsers(users);
            emailService.sendEmail(sysEmailSendEntity);
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Publishes the activity messages for a deposit. The deposit-give message and the switch of
     * activity status to 2 happen only for a completed deposit with activity deposit 1 and
     * activity status 1. The limited-requite reward message goes out for every deposit that
     * reaches this method.
     */
    private void sendDepositGive(FinanceDepositTable table) throws ServiceException {
        if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus()) && table.getActivityDeposit() != null
            && table.getActivityDeposit().equals(1) && table.getActivityStatus().equals(1)) {
            CustomActivityDepositGiveMqAddEntity entity = new CustomActivityDepositGiveMqAddEntity();
            entity.setLogin(table.getLogin());
            entity.setAmount(table.getAmount());
            entity.setInitTime(table.getCallbackTime());

            mqSendService.send("CUSTOM_ACTIVITY_DEPOSIT_GIVE_DEPOSIT", entity);
            table.setActivityStatus(2);
        }
        CustomActivityRewardEntity entity = new CustomActivityRewardEntity();
        entity.setSerial(table.getSerial());
        entity.setLogin(table.getLogin());
        entity.setInitTime(table.getAddTime());
        entity.setDepositAmount(table.getAmount());
        mqSendService.send("CUSTOM_ACTIVITY_LIMITED_REQUITE", entity);
        // The UCoin reward is sent only when the deposit's channel has type 3 and the login type
        // is 7, 2 or 6.
        SysRemittanceChannelTable sysRemittanceChancelTable = sysRemittanceChannelRepository.getFirstByCode(table.getPayType());
        if (null != sysRemittanceChancelTable && 3 == sysRemittanceChancelTable.getType() && (table.getLoginType() == 7 || table
            .getLoginType() == 2 || table.getLoginType() == 6)) {
            mqSendService.send("CUSTOM_ACTIVITY_UCOIN_REWARD", entity);
        }
    }

    /**
     * For a completed deposit with activity deposit 1 and activity status 1, queues a credit-rule
     * revocation for its login and platform with ratio 20. It must run before sendDepositGive
     * changes the activity status.
     */
    private void sendDepositGiveRevokeCreditRule(FinanceDepositTable table) throws ServiceException {
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus())) {
            return;
        }
        if (table.getActivityDeposit() != null && table.getActivityDeposit().equals(1) && table.getActivityStatus().equals(1)) {
            RiskRevokeCreditRuleLoginAddEntity entity = new RiskRevokeCreditRuleLoginAddEntity();
            entity.setLogin(table.getLogin());
            entity.setPlatform(table.getPlatform());
            entity.setRatio(new BigDecimal(20));
            mqSendService.send("RISK_REVOKE_CREDIT_RULE_LOGIN", entity);
        }
    }

    /**
     * Emails the sales user behind a completed deposit, found through the deposit's agent and that
     * agent's sales id. A missing agent or sales user ends it silently, and a failed send is only
     * printed.
     */
    protected void sendDepostiSuccessEmail(FinanceDepositTable financeDepositTable) throws ServiceException {
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(financeDepositTable.getDepositStatus())) {
            return;
        }
        UserInfoTable agentTable = userInfoRepository.getFirstById(financeDepositTable.getAgentId());
        if (agentTable == null) {
            return;
        }
        UserInfoTable salesTable = userInfoRepository.getFirstById(agentTable.getSalesId());
        if (salesTable == null) {
            return;
        }
        Map<String, String> map = new HashMap<>(6);
        map.put("V_DATE_TIME_V", DateUtil.formatTime(new Date()));
        map.put("V_NAME_V", financeDepositTable.getName());
        map.put("V_C_ID_V", String.valueOf(financeDepositTable.getCId()));
        map.put("V_LOGIN_V", String.valueOf(financeDepositTable.getLogin()));
        map.put("V_PLATFORM_V", financeDepositTable.getPlatform());
        // The amount shown comes from the deposit's amount field, formatted to two decimals.
        map.put("V_DEPOSIT_AMOUNT_V", String.format("%.2f", financeDepositTable.getAmount().doubleValue()));
        map.put("V_SERIAL_V", financeDepositTable.getSerial());

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setSubject("GLOBEX SALES CUSTOM DEPOSIT SUCCESS");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.SALES_CUSTOM_DEPOSIT_SUCCESS);
        sysEmailSendEntity.setMap(map);
        if (CountryUtil.isCN(financeDepositTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("SALES_CUSTOM_DEPOSIT_SUCCESS_CN");
        } else {
            sysEmailSendEntity.setTemplateName("SALES_CUSTOM_DEPOSIT_SUCCESS_EN");
        }
        sysEmailSendEntity.setUsers(salesTable.getEmail());
        try {
            emailService.sendEmail(sysEmailSendEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a fast withdrawal for a completed UCARD_PAY_TYPE_REMIT withdrawal below 1000. The pay
     * type must also map to a channel that is valid and marked fast.
     */
    private void sendFastWithdraw(FinanceWithdrawTable table) throws ServiceException {
        SysRemitChannelTable channelTable = sysRemitChannelRepository.getFirstByCodeAndValidAndFastChannel(table.getPayType(), 1, 1);
        if (channelTable == null) {
            return;
        }
        if (!table.getPayType().equals("UCARD_PAY_TYPE_REMIT")){
            return;
        }
        // The bound is strict: 999.99 continues, while 1000 or more returns.
        if (table.getAmount().compareTo(new BigDecimal(1000)) >= 0) {
            return;
        }
        // Both statuses are set on the row object that is then sent; this method does not save the
        // row again.
        table.setInfoStatus(Constants.PASSED_STATUS);
        table.setBackstageStatus(Constants.PASSED_STATUS);

        mqSendService.send("UCARD_CARD_FAST_WITHDRAW", table);
    }
}
