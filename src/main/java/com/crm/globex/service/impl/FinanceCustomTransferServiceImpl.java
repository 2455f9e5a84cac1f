/*
 * Carries a customer's wallet transfer into a trading account through approval, a manager round
 * trip and settlement. When the AUTOMATIC_TRANSFER_CONFIG value is a positive number, one pass
 * takes one applied, untyped transfer. It approves the transfer, or rejects it and refunds the
 * wallet if the account is unknown. A second pass sends an approved pending transfer to the MT4 or
 * MT5 queue and marks it processing. The callback matches the transfer by serial and settles its
 * trade status. It emails on completion, refunds on rejection or manager failure, and records
 * completed transfers as customer operations.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginOperateRecordRepository;
import com.crm.globex.dao.repository.FinanceCustomTransferRepository;
import com.crm.globex.service.FinanceCustomTransferService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.core.pojo.table.FinanceCustomTransferTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CountryUtil;
import com.crm.rely.backend.util.DateUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinanceCustomTransferServiceImpl implements FinanceCustomTransferService {
    private static final Logger log = Logger.getLogger(FinanceCustomTransferServiceImpl.class);

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private FinanceCustomTransferRepository repository;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private EmailService emailService;

    @Autowired
    private MTMapper mapper;

    @Autowired
    private CustomLoginOperateRecordRepository customLoginOperateRecordRepository;

    //	更新自动入金状态
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateTransferOperationType() throws ServiceException {
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        // The value stays 0 when the config row or its value is missing or does not parse. For
        // example, "yes" prints a stack trace and the pass returns, while "1" enables the pass.
        int automaticDeposit = 0;
        try {
            automaticDeposit = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automaticDeposit <= 0) {
            return;
        }
        FinanceCustomTransferTable customTransfer = repository
                .findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);
        if (customTransfer != null) {
            customTransfer.setOperationType(1);
            AccountInfoView accountView = accountInfoMapper
                    .getAccountByLoginAndPlatform(customTransfer.getLogin(), customTransfer.getPlatform());
            if (accountView == null) {
                // A rejection here leaves the trade status unset, so scheduleAutomaticTransfer
                // never sends it; the amount is added back to the customer balance.
                customTransfer.setApproveUser(-1L);
                customTransfer.setStatus(Constants.REJECTED_STATUS);
                customTransfer.setApproveTime(new Date());
                customTransfer.setApproveDesc("103");
                repository.save(customTransfer);
                // The refund runs after the save and adds the transfer amount back to the
                // customer's stored balance.
                this.updateWalletAddBalance(customTransfer);
                return;
            }
            // Approve user -1 is written for both automatic outcomes. The pending trade status
            // makes the transfer eligible for scheduleAutomaticTransfer.
            customTransfer.setApproveUser(-1L);
            customTransfer.setStatus(Constants.PASSED_STATUS);
            customTransfer.setApproveTime(new Date());
            customTransfer.setApproveDesc("100");
            customTransfer.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
            repository.save(customTransfer);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransfer() throws ServiceException {
        // Only transfers handled by the automatic pass (operation type 1), approved and pending,
        // are sent, one per run. A callback that returns a transfer to pending makes it eligible
        // again.
        FinanceCustomTransferTable customTransfer = repository.findFirstByOperationTypeAndTradeStatusAndStatus(1,
                Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (customTransfer != null) {
            //					手动增加入金
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(customTransfer.getAmount());
            // The serial is both the trade comment and the key the callback uses to find this
            // transfer.
            financeBalanceToManagerEntity.setComment(customTransfer.getSerial());
            financeBalanceToManagerEntity.setSerial(customTransfer.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(customTransfer.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO");
            // Names are matched exactly; any other platform publishes nothing, but it is still
            // marked processing below.
            if ("MT4".equals(customTransfer.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(customTransfer.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Processing keeps later runs from sending the same transfer again.
            customTransfer.setTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(customTransfer);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws Exception {
        // A null entity or null data only prints and returns. Otherwise 200 stamps the data
        // completed and any other code stamps it pending; the inner method uses that status only
        // when the code is 200.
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
        this.callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * mq 自动入金回调
     *
     * @throws Exception
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity data) throws Exception {
//		用serial关联订单
        FinanceCustomTransferTable table = repository.findFirstBySerial(data.getSerial());
        // A missing serial or an already completed transfer ends here. A repeated callback
        // therefore cannot email, refund or log the transfer twice.
        if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
            return;
        }

        if (code != null && code.equals(200)) {
//          入金成功
            table.setTradeStatus(data.getStatus());
            // data.getOrder() must be non-null here, because toString is called on it.
            table.setTicket(data.getOrder().toString());
        }
//        存在一种代码200成功 但是isOrder为0的情况
        if (code == null || !code.equals(200) || Strings.isNullOrEmpty(table.getTicket()) || table.getTicket().equals("0")) {
            // This runs when the code is not 200 or the ticket is empty or "0". For example, if a
            // 200 reply with order 0 finds order 731, the ticket becomes "731" and the status
            // completed.
            Long order = this.mapper.getOrder(table.getPlatform(), table.getLogin(), table.getSerial());
            if (order != null) {
                table.setTicket(order.toString());
                table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
        }

        // A positive amount that did not complete returns to pending for a resend; for example,
        // amount 100 with code 500 and no order found. On completion the customer is emailed
        // before the save.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
//			入金失败
            if (data.getAmount().compareTo(BigDecimal.ZERO) > 0) {
//				宕机或者manager拒绝 等待自动刷新
                table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
            } else {
                // For MT4 or MT5 code -1000, the status becomes rejected and the trade status is
                // cleared. That rejection triggers the wallet refund after the save. The error
                // component is told in every case of this branch.
                table = this.setStatus(table, table.getPlatform(), code);
//              mq监控异常回调
                this.toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_FOLLOW_TRANSFER_INFO", table.getPlatform(), data.getSerial(), data);
            }
        } else {
//          如果成功 发送邮件消息
            sendCustomTransferEmail(table);
        }
        // An exception thrown while looking up the customer for the email leaves the method before
        // this save. No refund or operation record is then written.
        repository.save(table);

//		如果拒绝 退回本地金额
        if (Constants.REJECTED_STATUS.equals(table.getStatus())
                || Constants.MANAGER_FAIL_STATUS.equals(table.getTradeStatus())) {
//			更新本地wallet 添加余额
            this.updateWalletAddBalance(table);
        }
        // Only a completed transfer gets an operation record. It has type 9 and a note holding the
        // amount and the serial.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
//            增加客户操作记录
            CustomLoginOperateRecordTable record = new CustomLoginOperateRecordTable();
            // Excluding id leaves the new record's id unset, so the copy does not carry the
            // transfer's id.
            BeanUtils.copyProperties(table, record, "id");
            record.setType(9);
            record.setNote("客户资金调整 - 金额："+table.getAmount()+" 流水号："+table.getSerial());
            customLoginOperateRecordRepository.save(record);
        }
    }

    /**
     * A null code becomes 0, which matches no case, and platforms other than MT4 or MT5 leave the
     * transfer unchanged.
     */
    private FinanceCustomTransferTable setStatus(FinanceCustomTransferTable customTransfer, String target, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(target)) {
            customTransfer = this.setMT4Status(customTransfer, code);
        } else if ("MT5".equals(target)) {
            customTransfer = this.setMT5Status(customTransfer, code);
        }

        return customTransfer;
    }

    /**
     * Only -1000 is mapped. The transfer is rejected with note 104 and its trade status is
     * cleared, which sends it down the refund path.
     */
    private FinanceCustomTransferTable setMT5Status(FinanceCustomTransferTable customTransfer, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                customTransfer.setTradeStatus(null);
                customTransfer.setStatus(Constants.REJECTED_STATUS);
                customTransfer.setApproveDesc("104");
                break;
            default:
                break;
        }
        return customTransfer;
    }

    /**
     * Uses the same mapping as setMT5Status: only -1000 changes the transfer.
     */
    private FinanceCustomTransferTable setMT4Status(FinanceCustomTransferTable customTransfer, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                customTransfer.setTradeStatus(null);
                customTransfer.setStatus(Constants.REJECTED_STATUS);
                customTransfer.setApproveDesc("104");
                break;
            default:
                break;
        }
        return customTransfer;
    }

    /**
     * 发送邮件
     *
     * @throws ServiceException
     */
    private void sendCustomTransferEmail(FinanceCustomTransferTable flow)
            throws ServiceException {
        // A missing customer aborts the method with user_not_exist_error before any email is
        // built.
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(flow.getCustomId());
        if (customInfoTable == null) {
//			本地不存在
            throw new ServiceException("user_not_exist_error");
        }
        //封装模板模板参数
        Map<String, String> map = new HashMap<>(10);
        //入金账号
        map.put("V_DEPOSIT_LOGIN_V", String.valueOf(flow.getLogin()));
        //入金金额
        map.put("V_DEPOSIT_AMOUNT_V",
                flow.getAmount() == null ? "" : String.format("%.2f", flow.getAmount().doubleValue()));
        //出金账号
        map.put("V_WITHDRAW_LOGIN_V", "wallet");
        //出金金额
        map.put("V_WITHDRAW_AMOUNT_V",
                flow.getAmount() == null ? "" : String.format("%.2f", flow.getAmount().doubleValue()));
        //当前时间
        map.put("V_DATE_TIME_V", DateUtil.formatTime());
        //执行发送邮件
        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        // Both amount placeholders hold the transfer amount to two decimals, e.g. 100 becomes
        // "100.00" and null becomes empty; the withdraw login is the literal wallet.
        sysEmailSendEntity.setSubject("GLOBEX DEPOSIT");
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.CUSTOM_FINANCE_TRANSFER_NOTICE);
        sysEmailSendEntity.setMap(map);
        // The customer's country selects the CN or EN template.
        if (CountryUtil.isCN(customInfoTable.getCountry())) {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_CN");
        } else {
            sysEmailSendEntity.setTemplateName("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN");
        }
        sysEmailSendEntity.setUsers(customInfoTable.getEmail());

        // Any exception from sending is only printed, so the callback goes on. The notice record
        // is published only after sendEmail returns normally.
        try {
            emailService.sendEmail(sysEmailSendEntity);

            //发送成功增加记录消息
            WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity,
                    flow.getCId());
            mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the transfer amount to the customer's balance, treating a null balance as zero. For
     * example, null plus 250 saves 250.
     */
    private void updateWalletAddBalance(FinanceCustomTransferTable data) throws ServiceException {
        CustomInfoTable customInfo = this.customInfoRepository.findFirstById(data.getCustomId());
        if (customInfo.getBalance() == null) {
            customInfo.setBalance(BigDecimal.ZERO);
        }
        customInfo.setBalance(customInfo.getBalance().add(data.getAmount()));
        this.customInfoRepository.save(customInfo);
    }
}
