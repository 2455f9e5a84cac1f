/*
 * Keeps the store of demo trading accounts and moves each account to the group it should have on
 * the platform. add and update write records directly: add refuses a login already stored for the
 * same platform, and update acts only when the group changes. scheduleAutomaticLogin handles one
 * pending record per call. It works out the target group and completes the record when there is
 * nothing to change; otherwise it sends an update to the MT4 or MT5 queue and marks the record
 * processing. callbackAutomaticAccount turns the reply into a completed or pending status, and
 * callbackAutomaticAccountUpdate stores that status on the record found by login.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginDemoRepository;
import com.crm.globex.service.CustomGroupDemoService;
import com.crm.globex.service.CustomLoginDemoService;
import com.crm.globex.service.UserInfoService;
import com.crm.globex.util.ChineseToSpell;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.custom.login.demo.CustomLoginDemoAddEntity;
import com.crm.rely.backend.core.entity.custom.login.demo.CustomLoginDemoUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.manager.AccountUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginDemoTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.google.common.base.Strings;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomLoginDemoServiceImpl implements CustomLoginDemoService {
    /**
     * Used only when a callback does not report completion, to record the failure.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private CustomLoginDemoRepository customLoginDemoRepository;
    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private CustomGroupDemoService customGroupDemoService;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(CustomLoginDemoAddEntity entity) throws ServiceException {
        // Fails with system_error before anything is copied when the login already exists on that
        // platform.
        existLogin(entity);
        CustomLoginDemoTable customLoginDemoTable = new CustomLoginDemoTable();
        // Properties with matching names and types are copied from the request into the new row.
        BeanUtils.copyProperties(entity, customLoginDemoTable);
        customLoginDemoRepository.save(customLoginDemoTable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(CustomLoginDemoUpdateLeverageByLoginEntity entity) throws ServiceException {
        CustomLoginDemoTable customLoginDemoTable = customLoginDemoRepository.findFirstByLogin(entity.getLogin());
        // An unknown login is an error rather than a silent no-op.
        if (customLoginDemoTable == null) {
            throw ServiceException.exception("info_not_found");
        }
        // A null group, or one equal to the stored group code, skips the save entirely.
        if (entity.getGroup() != null && !entity.getGroup().equals(customLoginDemoTable.getGroupCode())) {
            // The stored id is put on the request first, so the copied id is that of the stored
            // row and save writes to that row.
            entity.setId(customLoginDemoTable.getId());
            BeanUtils.copyProperties(entity, customLoginDemoTable);
            customLoginDemoRepository.save(customLoginDemoTable);
        }
    }

    @Override
    public CustomLoginDemoTable getByCustomIdAndLogin(Long customId, Long login) throws ServiceException {
        return customLoginDemoRepository.getFirstByCustomIdAndLogin(customId, login);
    }

    @Override
    public boolean existByCustomIdAndLogin(Long customId, Long login) throws ServiceException {
        return customLoginDemoRepository.existsByCustomIdAndLogin(customId, login);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticLogin() throws ServiceException {
        // Only the first pending record is taken, so each call handles at most one account.
        CustomLoginDemoTable customLoginDemoTable = customLoginDemoRepository.findFirstByLoginStatus(Constants.MANAGER_PENDING_STATUS);
        if (customLoginDemoTable != null) {
            CustomInfoTable customInfoTable = customInfoRepository.getFirstById(customLoginDemoTable.getCustomId());
            String group = customGroupDemoService.getGroupCodeByCustomLogin(customLoginDemoTable);
            // Without customer data or a target group there is nothing to send, so the record is
            // closed as completed.
            if (customInfoTable == null || Strings.isNullOrEmpty(group)) {
                customLoginDemoTable.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
                customLoginDemoRepository.save(customLoginDemoTable);
                return;
            }
            // An account already in the target group is completed without any message.
            if (group.equals(customLoginDemoTable.getGroupCode())) {
                customLoginDemoTable.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
                customLoginDemoRepository.save(customLoginDemoTable);
                return;
            }
            // The new group is stored on the record now, before any reply, and it is what the
            // update message carries.
            customLoginDemoTable.setGroupCode(group);
            AccountUpdateToManagerEntity accountUpdateToManagerEntity = new AccountUpdateToManagerEntity();
            String name;
            // The English name is used when it has non-blank text, and the trimmed check rejects
            // names made only of spaces. Otherwise the name from CustomInfoUtil.getName is passed
            // through ChineseToSpell.getPingYin.
            if (!Strings.isNullOrEmpty(customInfoTable.getNameEn()) && !Strings.isNullOrEmpty(customInfoTable.getNameEn().trim())) {
                name = customInfoTable.getNameEn();
            } else {
                name = ChineseToSpell.getPingYin(CustomInfoUtil.getName(customInfoTable));
            }
            accountUpdateToManagerEntity.setName(name);
            accountUpdateToManagerEntity.setLogin(customLoginDemoTable.getLogin());
            accountUpdateToManagerEntity.setAgent(0L);
            accountUpdateToManagerEntity.setEmail(customInfoTable.getEmail());
            accountUpdateToManagerEntity.setPhone(customInfoTable.getPhone());
            accountUpdateToManagerEntity.setCountry(customInfoTable.getCountryEnName());
            // The customer's identity is sent in the id field, and its state is sent in the town
            // field.
            accountUpdateToManagerEntity.setId(customInfoTable.getIdentity());
            accountUpdateToManagerEntity.setOption(customLoginDemoTable.getType());
            accountUpdateToManagerEntity.setLeverage(customLoginDemoTable.getLeverage());
            accountUpdateToManagerEntity.setGroup(customLoginDemoTable.getGroupCode());
            accountUpdateToManagerEntity.setCity(customInfoTable.getCity());
            accountUpdateToManagerEntity.setTown(customInfoTable.getState());
            accountUpdateToManagerEntity.setPostalCode(customInfoTable.getZipCode());
            accountUpdateToManagerEntity.setAddressLine(customInfoTable.getAddressLine());
            accountUpdateToManagerEntity.setGroup(customLoginDemoTable.getGroupCode());
            accountUpdateToManagerEntity.setValid(customLoginDemoTable.getValid());
            accountUpdateToManagerEntity.setRouteType("DEMO_USER_RECORD_UPDATE");
            // 按平台发送到mt4或mt5
            if ("MT4".equals(customLoginDemoTable.getPlatform())) {
                mqSendService.send("MT4_DEMO_USER_RECORD_UPDATE", JSON.toJSONString(accountUpdateToManagerEntity));
            } else if ("MT5".equals(customLoginDemoTable.getPlatform())) {
                mqSendService.send("MT5_DEMO_USER_RECORD_UPDATE", JSON.toJSONString(accountUpdateToManagerEntity));
            }
            // Processing keeps the record out of later scheduleAutomaticLogin runs until the
            // callback decides its status.
            customLoginDemoTable.setLoginStatus(Constants.MANAGER_PROCESSING_STATUS);
            customLoginDemoRepository.save(customLoginDemoTable);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccount(AccountUpdateCallbackEntity callbackEntity) throws ServiceException {
        // Only code 200 with data counts as completed; any other result with data sets the data to
        // pending, and one without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("修改交易账户manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("修改交易账户manager异常,callback data:" + callbackEntity);
        }
        // Passes the code and the payload, with the status set above, to the method that updates
        // the stored record.
        callbackAutomaticAccountUpdate(callbackEntity.getCode(),callbackEntity.getData());
    }

    /**
     * 根据manager回调更新模拟账户状态
     *
     * @param code
     * @throws ServiceException
     */
    @Transactional(rollbackFor = {Exception.class})
    public void callbackAutomaticAccountUpdate(Integer code, AccountUpdateToManagerEntity entity) throws ServiceException {
        // The record is found by login alone, and an unknown login ends the callback without
        // saving.
        CustomLoginDemoTable customLoginDemoTable = customLoginDemoRepository.findFirstByLogin(entity.getLogin());
        if (customLoginDemoTable == null){
            return;
        }
        // 更改条状状态
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            customLoginDemoTable.setLoginStatus(entity.getStatus());
        } else {
            // Any payload status other than completed returns the record to pending, where
            // scheduleAutomaticLogin takes it up again, and the failure is recorded under
            // DEMO_USER_RECORD_UPDATE.
            customLoginDemoTable.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
            toManagerErrorService.addErrorInfo(code,"DEMO_USER_RECORD_UPDATE", customLoginDemoTable.getPlatform(), entity.getSerial(), entity);
        }
        customLoginDemoRepository.save(customLoginDemoTable);
    }


    /**
     * 查重登录账户
     *
     * @param entity
     * @throws ServiceException
     */
    private void existLogin(CustomLoginDemoAddEntity entity) throws ServiceException {
        // Uniqueness is checked by login and platform together, so the same login may exist once
        // per platform.
        if (customLoginDemoRepository.existsByLoginAndPlatform(entity.getLogin(), entity.getPlatform())) {
            throw ServiceException.exception("system_error");
        }
    }
}
