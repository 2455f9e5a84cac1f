/*
 * Moves approved agent balance transfers onto trading accounts in two halves: a scheduled pass
 * sends one pending deposit to an MT4 or MT5 queue and marks it processing, and a later callback
 * records the result. The callback goes through two overloads. The entity overload turns the reply
 * code into a status. The code-and-entity overload then finds the transfer by serial, records the
 * ticket, adds to the cumulative amount and reports failures. Once the transfer is completed it
 * also queues the deposit-activity messages and writes an operate record. The transfer serial
 * links the outgoing message, the trade comment check and the callback.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.TradeMapper;
import com.crm.globex.dao.repository.AgentBalanceTransferRepository;
import com.crm.globex.dao.repository.CustomLoginOperateRecordRepository;
import com.crm.globex.service.AgentBalanceTransferService;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.custom.activity.give.CustomActivityGiveMqAddEntity;
import com.crm.rely.backend.core.entity.custom.activity.two.percent.give.CustomActivityTwoPercentGiveMqAddEntity;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.AgentBalanceTransferTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;


import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 代理余额转账业务层
 */
@Service
public class AgentBalanceTransferServiceImpl implements AgentBalanceTransferService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private AgentBalanceTransferRepository agentBalanceTransferRepository;

    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private CustomLoginOperateRecordRepository customLoginOperateRecordRepository;

    @Autowired
    private TradeMapper tradeMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticDeposit() throws ServiceException {
        //0、先获取系统配置

        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        // A missing config row or a non-numeric value ends in the catch below, leaving 0, so the
        // run does nothing; for example a value of "1" enables it and "0" or "off" disables it.
        int automaticDeposit = 0;
        try {
           automaticDeposit = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automaticDeposit > 0) {
            //1、获取当前用户未完成入金的信息

            AgentBalanceTransferTable agentBalanceTransferTable = agentBalanceTransferRepository.findFirstByStatusAndDepositStatus(Constants.PASSED_STATUS, Constants.MANAGER_PENDING_STATUS);
            // Only the first matching transfer is handled per call, so several pending transfers
            // need several scheduled runs.
            if (agentBalanceTransferTable != null) {
                //2、判断对冲是否出现异常
                Integer countDw = tradeMapper.countByLongAndComment(agentBalanceTransferTable.getPlatform(), agentBalanceTransferTable.getTo(), agentBalanceTransferTable.getSerial());

                // The serial was sent as the trade comment, so any matching trade on the target
                // login means the deposit already reached the platform; it is marked completed
                // without sending it again and without the cumulative-amount and activity steps of
                // the callback.
                if (countDw != null && countDw.intValue() >= 1) {
                    agentBalanceTransferTable.setDepositStatus(Constants.MANAGER_COMPLETED_STATUS);
                    this.agentBalanceTransferRepository.save(agentBalanceTransferTable);
                    return;
                }
                //3、构建结构体

                FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
                financeBalanceToManagerEntity.setAmount(agentBalanceTransferTable.getDepositAmount());
                // The serial doubles as the comment so the check above can later find the trade by
                // comment.
                financeBalanceToManagerEntity.setComment(agentBalanceTransferTable.getSerial());
                financeBalanceToManagerEntity.setSerial(agentBalanceTransferTable.getSerial());
                // The callback compares this type with Constants.MANAGER_BALANCE before
                // adding to the cumulative amount.
                financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
                // The funds go to the transfer's target login, with the deposit amount rather than
                // the raw transfer amount.
                financeBalanceToManagerEntity.setLogin(agentBalanceTransferTable.getTo());
                // This route type is also the label passed to the error reporter in the callback.
                financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_AGENT_TRANSFER_INFO");

                // Only "MT4" and "MT5" have a queue; any other platform sends nothing here, yet
                // the status below still changes to processing.
                if ("MT4".equals(agentBalanceTransferTable.getPlatform())) {
                    mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
                } else if ("MT5".equals(agentBalanceTransferTable.getPlatform())) {
                    mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
                }
                // 4、将处理中状态搞上,等待回调，进行下个操作
                agentBalanceTransferTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);
                // Processing no longer matches the pending query above, so the transfer is not
                // picked again unless the callback sets it back to pending.
                this.agentBalanceTransferRepository.save(agentBalanceTransferTable);
            }
        }
    }

    /**
     * Maps the callback onto a status. Code 200 with data means completed; anything else with data puts
     * the transfer back to pending so the schedule picks it up again. One without data is only logged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        // 判断是入金成功，还是失败
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("内转manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("内转manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackAutomaticAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Works from the status already set on the entity. A serial with no transfer does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        // 1、获取对应的数据，然后修改内容
        AgentBalanceTransferTable agentBalanceTransferTable = agentBalanceTransferRepository.findFirstBySerial(entity.getSerial());
        if (agentBalanceTransferTable != null) {
            // The ticket and cumulative amount are updated only for code 200, independent of the
            // status check below.
            if (code != null && code.equals(200)) {
                // Reads the order number from the callback data and stores it as text on the
                // transfer.
                agentBalanceTransferTable.setDepositTicket(entity.getOrder().toString());
                // Only balance-type entities add to the cumulative amount; the scheduler always
                // sends this type.
                if (Constants.MANAGER_BALANCE.equals(entity.getType())) {
                    this.customLoginService.updateCumulativeAmount(entity.getLogin(), entity.getAmount());
                }
            }
            //2、获取字符串信息，然后调用邮件推送
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                // Any non-completed status, for example a pending retry after a failed code, is
                // passed with the code, platform and serial to the error component.
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_AGENT_TRANSFER_INFO", agentBalanceTransferTable.getPlatform(), entity.getSerial(), entity);
            }
            // Saving pending here makes the scheduler pick the transfer up again on a later run.
            agentBalanceTransferTable.setDepositStatus(entity.getStatus());
            this.agentBalanceTransferRepository.save(agentBalanceTransferTable);
            //如果入金成功，执行赠送余额的mq
            if (Constants.MANAGER_COMPLETED_STATUS.equals(agentBalanceTransferTable.getDepositStatus())) {
                // Both senders check the saved statuses and their own activity flag first, so
                // either may send nothing.
                this.sendDepositActivityNotice(agentBalanceTransferTable);
                this.sendDepositActivityGiveNotice(agentBalanceTransferTable);
                //添加入金记录
                CustomLoginOperateRecordTable recordTable = new CustomLoginOperateRecordTable();
                // The id is skipped so the record is saved as a new row instead of reusing the
                // transfer's id.
                BeanUtils.copyProperties(agentBalanceTransferTable, recordTable, "id");
                recordTable.setLogin(agentBalanceTransferTable.getTo());
                // Type 5 marks this record as coming from an agent balance transfer, as the note
                // says.
                recordTable.setType(5);
                recordTable.setSerial(agentBalanceTransferTable.getSerial());
                // The note shows the transfer amount, not the deposit amount sent to the platform.
                recordTable.setNote("代理余额转账 - 金额：" + agentBalanceTransferTable.getAmount() + " 流水号：" + agentBalanceTransferTable.getSerial());
                this.customLoginOperateRecordRepository.save(recordTable);
            }
        }
    }


    /**
     * 入金活动2%赠送
     */
    private void sendDepositActivityNotice(AgentBalanceTransferTable table) throws ServiceException {
        // Sends the login and the transfer amount only when the transfer is passed, its deposit is
        // completed and its two-percent flag is set.
        if (!this.validActivityTwoPercentGiveStatus(table)) {
            return;
        }
        CustomActivityTwoPercentGiveMqAddEntity entity = new CustomActivityTwoPercentGiveMqAddEntity();
        entity.setLogin(table.getTo());
        entity.setAmount(table.getAmount());
        mqSendService.send("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_DEPOSIT", entity);
    }

    /**
     * 入金赠送xx%
     */
    private void sendDepositActivityGiveNotice(AgentBalanceTransferTable table) throws ServiceException {
        // Same gate as above but on the give flag; the message also carries the transfer serial
        // and its add time.
        if (!this.validActivityGiveStatus(table)) {
            return;
        }
        CustomActivityGiveMqAddEntity entity = new CustomActivityGiveMqAddEntity();
        entity.setLogin(table.getTo());
        entity.setAmount(table.getAmount());
        entity.setSerialTime(table.getAddTime());
        entity.setSerial(table.getSerial());
        // Unlike the two-percent message, this one is sent with an extra 60000L argument.
        mqSendService.send("CUSTOM_ACTIVITY_GIVE_DEPOSIT", entity, 60000L);
    }

    /**
     * A null flag and a flag equal to 0 both mean the activity does not apply.
     */
    private boolean validActivityTwoPercentGiveStatus(AgentBalanceTransferTable table) {
        if (!Constants.PASSED_STATUS.equals(table.getStatus())) {
            return false;
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus())) {
            return false;
        }
        if (table.getActivityTwoPercentGive() == null || table.getActivityTwoPercentGive().equals(0)) {
            return false;
        }

        return true;
    }


    /**
     * Same three checks as the two-percent gate, but on the give flag.
     */
    private boolean validActivityGiveStatus(AgentBalanceTransferTable table) {
        if (!Constants.PASSED_STATUS.equals(table.getStatus())) {
            return false;
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDepositStatus())) {
            return false;
        }
        if (table.getActivityGive() == null || table.getActivityGive().equals(0)) {
            return false;
        }

        return true;
    }
}
