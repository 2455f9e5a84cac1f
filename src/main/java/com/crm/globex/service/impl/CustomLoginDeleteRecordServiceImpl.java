/*
 * Runs the deletion of trading accounts in batches. scheduleAutomatic takes the pending deletion
 * records, completes at once those whose account is already gone, marks the rest processing and
 * sends their logins, grouped by platform, to an MT4 or MT5 queue. The reply comes back through
 * callbackAutomaticAccount: the first overload turns the result code into a status on the payload,
 * and the second applies it to the matching records, found by serial or, when no serial is set, by
 * login among processing records. A record that reaches completed status is sent as JSON to its
 * own callback queue if it names one.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.repository.CustomLoginDeleteRecordRepository;
import com.crm.globex.service.CustomLoginDeleteRecordService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.UserDeleteToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.UserDeleteCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomLoginDeleteRecordTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomLoginDeleteRecordServiceImpl implements CustomLoginDeleteRecordService {

    /**
     * 将错误进行打印
     */
    private static final Logger log = Logger.getLogger(CustomLoginDeleteRecordServiceImpl.class);

    /**
     * Records callback results that did not complete a deletion, tagged with the platform and
     * serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private CustomLoginDeleteRecordRepository repository;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomatic() throws ServiceException {
        // 查找删除状态未处理的记录
        List<CustomLoginDeleteRecordTable> tables = repository.findAllByDelStatus(Constants.MANAGER_PENDING_STATUS);
        // With nothing pending there is no queue message and no save.
        if (tables == null || tables.isEmpty()) {
            return;
        }
        // Logins are split by platform because each platform has its own queue, and one message
        // per platform carries all of that platform's logins.
        List<Long> loginByMt4 = new ArrayList<>();
        List<Long> loginByMt5 = new ArrayList<>();
        for (CustomLoginDeleteRecordTable table : tables) {
            // An account that is already gone needs no platform round trip, so the record is
            // completed here and its caller is notified at once.
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
            if (accountInfoView == null) {
                table.setDelStatus(Constants.MANAGER_COMPLETED_STATUS);
                // mq回调
                sendCallbackMq(table);
                continue;
            } else {
                // A record whose account still exists moves to processing, so the next run, which
                // reads only pending records, does not pick it up again.
                table.setDelStatus(Constants.MANAGER_PROCESSING_STATUS);
            }
            // 按平台收集要删除的账户
            if ("MT4".equals(table.getPlatform())) {
                loginByMt4.add(table.getLogin());
            } else if ("MT5".equals(table.getPlatform())) {
                loginByMt5.add(table.getLogin());
            }
        }
        // 处理结果通知MT4
        if (loginByMt4.size() > 0) {
            UserDeleteToManagerEntity entityByMt4 = new UserDeleteToManagerEntity();
            entityByMt4.setLogins(loginByMt4);
            entityByMt4.setRouteType("USER_RECORD_DELETE_INFO_CALLBACK");
            // The third argument is 1000 * 60 * 5 = 300000, the same for both platforms.
            mqSendService.send("MT4_USER_RECORD_DELETE_INFO", JSON.toJSONString(entityByMt4), 1000L * 60 * 5);
        }
        // 处理结果通知MT5
        if (loginByMt5.size() > 0) {
            UserDeleteToManagerEntity entityByMt5 = new UserDeleteToManagerEntity();
            entityByMt5.setLogins(loginByMt5);
            entityByMt5.setRouteType("USER_RECORD_DELETE_INFO_CALLBACK");
            mqSendService.send("MT5_USER_RECORD_DELETE_INFO", JSON.toJSONString(entityByMt5), 1000L * 60 * 5);
        }
        // 修改数据状态
        repository.save(tables);
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(UserDeleteCallbackEntity callbackEntity) throws Exception {
        // Only code 200 with data counts as completed; any other result with data sets the data back
        // to pending, and one without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        // Passes the code and the payload to the overload that updates the stored records; the
        // payload status set above is completed only for code 200.
        callbackAutomaticAccount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 根据manager回调更新本地删除记录
     *
     * @param code             更新结果
     * @throws ServiceException
     */
    @Transactional(rollbackFor = {Exception.class})
    public void callbackAutomaticAccount(Integer code, UserDeleteToManagerEntity entity) throws Exception {
        // A serial selects a single record; without one, the payload's logins select every
        // matching record that is still processing.
        if (!Strings.isNullOrEmpty(entity.getSerial())) {
            CustomLoginDeleteRecordTable table = repository.findFirstBySerial(entity.getSerial());
            // An unknown serial or an already completed record ends the call, so a repeated
            // callback does not send the callback message again.
            if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getDelStatus())) {
                return;
            }
            // 更改条状状态
            if (code != null && code.equals(200)) {
                table.setDelStatus(entity.getStatus());
            }
            // 再次查询被删除账户
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDelStatus())) {
                // The account is looked up again. If it has vanished, the record returns to
                // pending, and the next scheduleAutomatic run finds it gone and completes it.
                AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
                if (accountInfoView == null) {
                    table.setDelStatus(Constants.MANAGER_PENDING_STATUS);
                } else {
                    // With the account still present, setStatus adjusts the record by platform and
                    // code, and the result is recorded. For example, code -1000 on MT4 gives a
                    // null delStatus and note 104, while code 500 changes nothing, so the record
                    // keeps its status.
                    table = setStatus(table,table.getPlatform(), code);
                    toManagerErrorService.addErrorInfo(code,"TRADE_TRANS_FOLLOW_TRANSFER_INFO", table.getPlatform(), entity.getSerial(), entity);
                }
            }
            repository.save(table);
            // mq回调
            if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getDelStatus())) {
                // Only a completed record triggers the caller's queue message, and only after it
                // is saved.
                sendCallbackMq(table);
            }
        } else {
            // 查询这些账户是不是处理中的数据
            List<CustomLoginDeleteRecordTable> tables = repository.findAllByLoginInAndDelStatus(entity.getLogins(), Constants.MANAGER_PROCESSING_STATUS);
            for (CustomLoginDeleteRecordTable table : tables){
                // 更改条状状态
                if (code != null && code.equals(200)) {
                    table.setDelStatus(entity.getStatus());
                }
                // 再次查询被删除账户
                if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getDelStatus())) {
                    // Same recheck as the serial branch: a vanished account sends the record back
                    // to pending, and a present one goes through setStatus and the error record.
                    AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
                    if (accountInfoView == null) {
                        table.setDelStatus(Constants.MANAGER_PENDING_STATUS);
                    } else {
                        table = setStatus(table,table.getPlatform(), code);
                        toManagerErrorService.addErrorInfo(code,"TRADE_TRANS_FOLLOW_TRANSFER_INFO", table.getPlatform(), entity.getSerial(), entity);
                    }
                }
                repository.save(table);
                // mq回调
                if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getDelStatus())) {
                    sendCallbackMq(table);
                }
            }
        }
    }

    /**
     * 设置账户状态
     *
     * @param platform
     * @param code
     * @throws ServiceException
     */
    private CustomLoginDeleteRecordTable setStatus(CustomLoginDeleteRecordTable table,String platform, Integer code) throws ServiceException {
        // A null code becomes 0, which matches no case in either platform method, so the record
        // stays as it is; platforms other than MT4 and MT5 also return the record unchanged.
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(platform)) {
            table = setMT4Status(table,code);
        } else if ("MT5".equals(platform)) {
            table = setMT5Status(table,code);
        }
        return table;
    }

    /**
     * @param code
     * @throws ServiceException
     */
    private CustomLoginDeleteRecordTable setMT5Status(CustomLoginDeleteRecordTable table,Integer code) throws ServiceException {
        // Switching on a null Integer would throw when it is unboxed, hence the mapping to 0.
        if (code == null) {
            code = 0;
        }
        // Only -1000 changes the record, clearing its status to null and setting note 104; every
        // other code leaves it unchanged.
        switch (code) {
            case -1000:
                // 请求超时
                table.setDelStatus(null);
                table.setNote("104");
                break;
        }
        return table;
    }

    /**
     * @param code
     * @throws ServiceException
     */
    private CustomLoginDeleteRecordTable setMT4Status(CustomLoginDeleteRecordTable table,Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        // Same rule as the MT5 method: only -1000 clears the status and sets note 104.
        switch (code) {
            case -1000:
                // 请求超时
                table.setDelStatus(null);
                table.setNote("104");
                break;
        }
        return table;
    }

    /**
     * 发送mq
     */
    private void sendCallbackMq(CustomLoginDeleteRecordTable table) {
        // mq回调
        if (!Strings.isNullOrEmpty(table.getCallbackMq())) {
            // The whole record is serialized, so the receiver sees its final status; a record
            // without a callback queue name is skipped silently.
            mqSendService.send(table.getCallbackMq(), JSON.toJSONString(table));
        }
    }
}
