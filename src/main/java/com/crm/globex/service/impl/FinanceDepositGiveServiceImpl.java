/*
 * Records bonus deposits for trading logins and pushes them to MT4 or MT5 through a message queue,
 * tracking each row by a generated serial through pending, processing, completed or fail statuses.
 * `add` resolves the login, converts the amount into the account currency and saves the row as
 * pending. `scheduleAutomaticDeposit` takes one pending row per run and checks the trading server
 * for an order carrying its serial. If none exists and the amount is non-zero, it sends the
 * message and marks the row processing; otherwise it completes the row. The callback overloads
 * settle the row from the manager's reply or a server re-check, then report errors, send the
 * completion note and write an operation record.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginOperateRecordRepository;
import com.crm.globex.dao.repository.FinanceDepositGiveRepository;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.FinanceDepositGiveService;
import com.crm.globex.service.FinanceRateService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.finance.deposit.give.FinanceDepositGiveAddEntity;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.core.pojo.table.FinanceDepositGiveTable;
import com.crm.rely.backend.core.pojo.view.AccountAmountView;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import java.math.BigDecimal;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 道本入金接口实现
 *
 */
@Service
public class FinanceDepositGiveServiceImpl implements FinanceDepositGiveService {

    /**
     * Receives the error report whenever a callback leaves a row in any status other than
     * completed.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * Stores the give rows, which the scheduler finds by status and the callback finds by serial.
     */
    @Autowired
    private FinanceDepositGiveRepository financeDepositGiveRepository;
    /**
     * Resolves a login number to its account record and, on a successful callback, adds the given
     * amount to the login's cumulative total.
     */
    @Autowired
    private CustomLoginService customLoginService;
    /**
     * Provides the conversion rate between the give currency and the account currency.
     */
    @Autowired
    private FinanceRateService financeRateService;
    /**
     * Only read when the caller supplies no name, so the customer name can be taken from the
     * customer record.
     */
    @Autowired
    private CustomInfoRepository customInfoRepository;
    @Autowired
    private MqSendService mqSendService;
    /**
     * Finds an order on the trading server by platform, login and serial; a non-null result means
     * the give is already booked there.
     */
    @Autowired
    private MTMapper mtMapper;
    /**
     * Supplies the margin for negative balance entries and the balance and credit used to re-check
     * a failed callback.
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;
    /**
     * Receives one operation record for each give that a callback completes.
     */
    @Autowired
    private CustomLoginOperateRecordRepository customLoginOperateRecordRepository;
    /**
     * Builds a pending give row from the request; any exception, including a missing rate, rolls
     * the whole save back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)

    public void add(FinanceDepositGiveAddEntity entity) throws ServiceException {
        // The login record provides the customer id, agent, cId, login type, platform and account
        // currency that are copied onto the row.
        CustomLoginTable customLoginTable = getCustomLogin(entity);
        entity.setCustomId(customLoginTable.getCustomId());
        String name = entity.getName();
        // The stored name falls back to the customer record only when the request has none, and
        // that lookup needs the customer id set just above.
        if (Strings.isNullOrEmpty(name)) {
            CustomInfoTable customInfoTable = getCustom(entity);
            name = CustomInfoUtil.getName(customInfoTable);
        }
        // The serial is the key the scheduler and the callbacks use to match this row and the
        // trading-server order.
        String serial = getOrderNo();
        FinanceDepositGiveTable financeDepositGiveTable = new FinanceDepositGiveTable();
        // Copies same-named properties first, so the explicit setters below overwrite whatever the
        // request carried for those fields.
        BeanUtils.copyProperties(entity, financeDepositGiveTable);
        financeDepositGiveTable.setName(name);
        financeDepositGiveTable.setAgentId(customLoginTable.getAgentId());
        financeDepositGiveTable.setCId(customLoginTable.getCId());
        financeDepositGiveTable.setLoginType(customLoginTable.getType());
        financeDepositGiveTable.setPlatform(customLoginTable.getPlatform());
        // The deposit currency is the account's currency; getAmount converts into it when the give
        // currency differs.
        financeDepositGiveTable.setDepositCurrency(customLoginTable.getCurrency());
        // The enum source is stored by its code, and a null source leaves the field as copied.
        if(entity.getGiveSource()!=null){
            financeDepositGiveTable.setGiveSource(entity.getGiveSource().getCode());
        }
        // Must come after setDepositCurrency, because the conversion compares it with the give
        // currency.
        BigDecimal depositAmount = getAmount(financeDepositGiveTable);
        financeDepositGiveTable.setDepositAmount(depositAmount);
        // Pending status is what makes the row visible to scheduleAutomaticDeposit.
        financeDepositGiveTable.setDepositStatus(Constants.MANAGER_PENDING_STATUS);
        financeDepositGiveTable.setSerial(serial);
        financeDepositGiveRepository.save(financeDepositGiveTable);
    }

    /**
     * 定时器 调取自动入金接口
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticDeposit() throws ServiceException {
        // Handles only one pending row per run, so a backlog drains one row per scheduler tick.
        FinanceDepositGiveTable financeDepositGiveTable = financeDepositGiveRepository.findFirstByDepositStatus(Constants.MANAGER_PENDING_STATUS);
        if (financeDepositGiveTable != null) {
            Long order = mtMapper.getOrder(financeDepositGiveTable.getPlatform(), financeDepositGiveTable.getLogin(), financeDepositGiveTable.getSerial());
            // Sends only when the server has no order for this serial and the amount is non-zero;
            // an existing order or a null or zero amount goes straight to completion.
            if (order == null && financeDepositGiveTable.getDepositAmount() != null && financeDepositGiveTable.getDepositAmount().compareTo(BigDecimal.ZERO) != 0) {
                FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
                financeBalanceToManagerEntity.setAmount(financeDepositGiveTable.getDepositAmount());
                financeBalanceToManagerEntity.setComment(financeDepositGiveTable.getSerial());
                financeBalanceToManagerEntity.setSerial(financeDepositGiveTable.getSerial());
                financeBalanceToManagerEntity.setType(financeDepositGiveTable.getType());
                financeBalanceToManagerEntity.setLogin(financeDepositGiveTable.getLogin());
                financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_ACTIVITY_GIVE_INFO");
                // The credit limit is converted like the amount, and is zero when none is set.
                financeBalanceToManagerEntity.setCreditLimit(getLimitAmount(financeDepositGiveTable));
                // A negative balance entry also carries the account margin, scaled by
                // MARGIN_SCALE, when the account is found.
                if(Constants.MANAGER_BALANCE.equals(financeDepositGiveTable.getType()) && financeBalanceToManagerEntity.getAmount().compareTo(BigDecimal.ZERO)<0){
                    AccountInfoView accountInfoView= accountInfoMapper.getAccountByLoginAndPlatform(financeDepositGiveTable.getLogin(),financeDepositGiveTable.getPlatform());
                    if (accountInfoView != null) {
                        financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin()*Constants.MARGIN_SCALE);
                    }
                }
                // The route depends on the platform, and a platform other than MT4 or MT5 sends
                // nothing but is still marked processing.
                if ("MT4".equals(financeDepositGiveTable.getPlatform())) {
                    mqSendService.send("MT4_TRADE_TRANS_GIVE_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
                } else if ("MT5".equals(financeDepositGiveTable.getPlatform())) {
                    mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
                }
                // A processing row is no longer found by the pending query, so it waits for the
                // callback instead of being resent.
                financeDepositGiveTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);//处理中
            } else {
                // For example, server order 12345 gives ticket "12345", while a zero-amount give
                // with no order completes with a null ticket.
                financeDepositGiveTable.setDepositTicket(order == null ? null : String.valueOf(order));
                financeDepositGiveTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
            financeDepositGiveRepository.save(financeDepositGiveTable);
            // Sends a note only if this run completed the row.
            sendMqNote(financeDepositGiveTable);
        }
    }

    /**
     * Normalises the manager reply, then passes the code and data to the overload, which decides
     * the outcome from the code and order rather than from the status set here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        // Code 200 with data marks the data completed; any other outcome with data marks it pending,
        // and one without data is only logged. The overload then decides the final status.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                // A missing callback or missing data changes nothing, so the row stays processing.
                System.out.println("赠金manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("赠金manager异常,callback data:"+callbackEntity);
        }
        callbackAutomaticAmount(callbackEntity.getCode(),callbackEntity.getData());
    }
    /**
     * 自动入金回掉
     *
     * @param code
     * @param callbackEntity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(Integer code, FinanceBalanceToManagerEntity callbackEntity) throws ServiceException {
        // A serial with no matching row is ignored.
        FinanceDepositGiveTable financeDepositGiveTable = financeDepositGiveRepository.findFirstBySerial(callbackEntity.getSerial());
        if (financeDepositGiveTable != null) {
            // Success needs code 200 and a positive order; for example, code 200 with order 0
            // takes the re-check branch.
            if (code!=null && code.equals(200) && callbackEntity.getOrder().intValue() > 0) {
                financeDepositGiveTable.setDepositTicket(callbackEntity.getOrder().toString());
                // 设置用户截止目前入金的资金量
                customLoginService.updateCumulativeAmount(callbackEntity.getLogin(), callbackEntity.getAmount());
                // The callback amount replaces the stored amount when they differ in value, for
                // example stored 99.5 and reply 100 store 100; compareTo treats 100 and 100.00 as
                // equal.
                if (financeDepositGiveTable.getDepositAmount().compareTo(callbackEntity.getAmount()) != 0) {
                    financeDepositGiveTable.setDepositAmount(callbackEntity.getAmount());
                }
                financeDepositGiveTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);//完成
            } else {
                // If the reply is not a success, the trading server is asked whether the order was
                // booked anyway.
                Long order = mtMapper.getOrder(financeDepositGiveTable.getPlatform(), financeDepositGiveTable.getLogin(), financeDepositGiveTable.getSerial());
                if (order == null) {
                    AccountAmountView accountAmountView=accountInfoMapper.getAccountAmountByLoginAndPlatform(financeDepositGiveTable.getLogin(),financeDepositGiveTable.getPlatform());
                    // No account found on the platform marks the give failed.
                    if(accountAmountView==null){
                        financeDepositGiveTable.setDepositStatus(Constants.MANAGER_FAIL_STATUS);//失败
                    }else if(financeDepositGiveTable.getType().equals(Constants.MANAGER_CREDIT) && financeDepositGiveTable.getDepositAmount().compareTo(BigDecimal.ZERO)<0 && accountAmountView.getCredit().compareTo(0F)<=0){
                        financeDepositGiveTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);//完成
                    }else if(financeDepositGiveTable.getType().equals(Constants.MANAGER_BALANCE) && financeDepositGiveTable.getDepositAmount().compareTo(BigDecimal.ZERO)<0  && accountAmountView.getBalance().compareTo(0F)<=0){
                        financeDepositGiveTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);//完成
                    }else{
                        // Back to pending, so the scheduler picks the row up again and resends it
                        // if the server still has no order.
                        financeDepositGiveTable.setDepositStatus(Constants.MANAGER_PENDING_STATUS);//待处理
                    }
                } else {
                    financeDepositGiveTable.setDepositTicket(order.toString());
                    financeDepositGiveTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);//完成
                }
            }
            // Both failed and re-pending outcomes are reported with the reply code and the route
            // used when sending.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(financeDepositGiveTable.getDepositStatus())) {
                // 添加报错
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_ACTIVITY_GIVE_INFO",
                        financeDepositGiveTable.getPlatform(), callbackEntity.getSerial(), callbackEntity);
            }
            // Saved before the note is sent, and all in one transaction, so an exception rolls
            // back the status change.
            financeDepositGiveRepository.save(financeDepositGiveTable);
            sendMqNote(financeDepositGiveTable);
            if(Constants.MANAGER_COMPLETED_STATUS.equals(financeDepositGiveTable.getDepositStatus())){
                CustomLoginOperateRecordTable recordTable=new CustomLoginOperateRecordTable();
                // Excludes id so the record is saved as its own row rather than taking the give
                // row's id.
                BeanUtils.copyProperties(financeDepositGiveTable,recordTable, "id");
                recordTable.setType(13);
                // The record's note is the give content, not the row's note, which sendMqNote uses
                // as a queue name.
                recordTable.setNote(financeDepositGiveTable.getGiveContent());
                customLoginOperateRecordRepository.save(recordTable);
            }
        }
    }

    /**
     * 获取交易账户资料
     *
     * @param entity
     * @return
     * @throws ServiceException
     */
    private CustomLoginTable getCustomLogin(FinanceDepositGiveAddEntity entity) throws ServiceException {
        // Looks up the trading account record by its login number.
        return customLoginService.getByLogin(entity.getLogin());
    }

    private CustomInfoTable getCustom(FinanceDepositGiveAddEntity entity) throws ServiceException {
        // Needs entity.getCustomId(), which add sets from the login record before calling this.
        return customInfoRepository.getFirstById(entity.getCustomId());
    }

    /**
     * The row's note field is used as the queue destination, and the whole row is sent as JSON;
     * rows that are not completed, or that have no note, send nothing.
     */
    private void sendMqNote(FinanceDepositGiveTable financeDepositGiveTable) {
        if (Constants.MANAGER_COMPLETED_STATUS.equals(financeDepositGiveTable.getDepositStatus())
                && !Strings.isNullOrEmpty(financeDepositGiveTable.getNote())) {
            mqSendService.send(financeDepositGiveTable.getNote(), JSON.toJSONString(financeDepositGiveTable), 10000L);
        }
    }

    /**
     * 道本金额进行汇率转换
     *
     * @param financeDepositGiveTable
     * @return
     * @throws ServiceException
     */
    private BigDecimal getAmount(FinanceDepositGiveTable financeDepositGiveTable) throws ServiceException {
        // If the currencies match, the amount is kept as is; otherwise it is multiplied by the
        // rate, for example 100 at rate 7.1 gives 710.
        BigDecimal depositAmount = null;
        if (financeDepositGiveTable.getCurrency().equals(financeDepositGiveTable.getDepositCurrency())) {
            depositAmount = financeDepositGiveTable.getAmount();
        } else {
            int type;
            // A positive amount asks for rate type 0, while zero or negative asks for type 1.
            if (financeDepositGiveTable.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                type = 0;
            } else {
                type = 1;
            }
            BigDecimal rate = financeRateService.getRate(financeDepositGiveTable.getCurrency(), financeDepositGiveTable.getDepositCurrency(), type);
            // A missing rate aborts with an exception, which rolls back the save in add.
            if (rate == null) {
                throw ServiceException.exception();
            }
            depositAmount = financeDepositGiveTable.getAmount().multiply(rate);
        }
        return depositAmount;
    }
    /**
     * A null or non-positive limit gives zero; otherwise it is converted like the amount, with the
     * rate type chosen by the amount's sign rather than the limit's.
     */
    private BigDecimal getLimitAmount(FinanceDepositGiveTable financeDepositGiveTable) throws ServiceException {
        if(financeDepositGiveTable.getCreditLimit()==null || financeDepositGiveTable.getCreditLimit().compareTo(BigDecimal.ZERO)<=0){
            return BigDecimal.ZERO;
        }
        BigDecimal limitAmount = null;
        if (financeDepositGiveTable.getCurrency().equals(financeDepositGiveTable.getDepositCurrency())) {
            limitAmount = financeDepositGiveTable.getCreditLimit();
        } else {
            int type;
            if (financeDepositGiveTable.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                type = 0;
            } else {
                type = 1;
            }
            BigDecimal rate = financeRateService.getRate(financeDepositGiveTable.getCurrency(), financeDepositGiveTable.getDepositCurrency(), type);
            if (rate == null) {
                throw ServiceException.exception();
            }
            limitAmount = financeDepositGiveTable.getCreditLimit().multiply(rate);
        }
        return limitAmount;
    }

    /**
     * The serial carries the "PDG" prefix and is generated by GetRandom.
     */
    private String getOrderNo() {
        return GetRandom.getOrderNo("PDG");
    }
}
