/*
 * Manages trading-account rows (CustomLoginTable), each keyed by login number: creating them,
 * updating their fields, tracking cumulative deposits, maintaining disabled-function lists, and
 * syncing with a manager side over MQ. Many updates mark a row pending and reset its
 * LoginStatusNumber counter to zero. scheduleAutomaticLogin picks up pending rows through a
 * limited repository query, and automaticLogin resolves each row's group, records any group
 * change, sets it to processing and publishes a USER_RECORD_UPDATE message through sendMq.
 * callbackAutomaticAccount handles the manager's reply and, through
 * callbackAutomaticAccountUpdate, marks the row completed or sets it back to pending with a higher
 * counter. Request entities are merged into loaded rows with BeanUtils.copyProperties after the
 * row id is copied into the entity, so the row keeps its own id.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.mapper.TradeMapper;
import com.crm.globex.dao.repository.CustomInfoRepository;
import com.crm.globex.dao.repository.CustomLoginRepository;
import com.crm.globex.service.CustomGroupService;
import com.crm.globex.service.CustomLoginGroupHistoryService;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.UserInfoService;
import com.crm.globex.util.ChineseToSpell;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginAddEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginTradeEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateFollowSubscribeValid;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateGroupTypeByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateHideAndPointByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateStatusEntity;
import com.crm.rely.backend.core.entity.custom.login.group.CustomLoginGroupHistoryAddEntity;
import com.crm.rely.backend.core.entity.manager.AccountUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.core.pojo.view.TradeDwGroupView;
import com.crm.rely.backend.core.pojo.view.TradeHistoryGroupView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.CustomInfoUtil;
import com.crm.rely.backend.util.StringUtil;
import com.crm.rely.backend.util.SynchronizedKey;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 客户交易账户Service实现
 */
@Service
public class CustomLoginServiceImpl implements CustomLoginService {

    /**
     * Used by the scheduler to log the message of any exception thrown while processing a single
     * pending row.
     */
    private static final Logger log = Logger.getLogger(CustomLoginServiceImpl.class);
    private static final Long TYPE = 3L;

    private static final Double RESTRICT_AMOUNT = 50000D;

    private org.slf4j.Logger logger = LoggerFactory.getLogger(CustomLoginServiceImpl.class);

    /**
     * Receives the response code, platform, serial and payload when a manager callback reports a
     * failed USER_RECORD_UPDATE.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    /**
     * Rows whose CId equals this value take their outgoing name from MT data via mtMapper, and
     * never get the updatePassword=0 flag in sendMq.
     */
    private static final Long XJ_CID = 738850L;

    @Autowired
    private CustomLoginRepository customLoginRepository;

    @Autowired
    private CustomInfoRepository customInfoRepository;

    @Autowired
    private CustomLoginGroupHistoryService customLoginGroupHistoryService;

    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private CustomGroupService customGroupService;

    @Autowired
    private TradeMapper tradeMapper;

    /**
     * Looks up an account name by platform and login for rows matching XJ_CID.
     */
    @Autowired
    private MTMapper mtMapper;

    @Autowired
    private RedisService redisService;

    @Autowired
    private ListeningExecutorService listeningExecutorService;

    /**
     * 新增客户交易账户
     * @param entity
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void add(CustomLoginAddEntity entity) throws ServiceException {

        // 判断登录账号和平台是否已经存在
        existLogin(entity);

        // existLogin has already thrown "system_error" if the login and platform pair exists.
        // Properties with matching names are copied, and the counter starts at 0 for a new row.
        CustomLoginTable customLoginTable = new CustomLoginTable();
        // copy属性到table对象中
        BeanUtils.copyProperties(entity, customLoginTable);
        // 设置管理端状态
        customLoginTable.setLoginStatusNumber(0);
        // 保存信息
        customLoginRepository.save(customLoginTable);
    }

    /**
     * @description: 更新杠杆
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(CustomLoginUpdateLeverageByLoginEntity entity) throws ServiceException {
        // 判断账号是否存在
        CustomLoginTable customLoginTable = customLoginRepository.findFirstByLogin(entity.getLogin());
        // An unknown login is reported as "info_not_found", and nothing is written.
        if (customLoginTable == null) {
            throw ServiceException.exception("info_not_found");
        }

        // The row is saved only when a non-null group code or leverage differs from the stored
        // one; a null group code or leverage keeps the stored value.
        if (((entity.getGroupCode() != null && !entity.getGroupCode().equals(customLoginTable.getGroupCode())) || (entity.getLeverage() != null && !entity.getLeverage().equals(customLoginTable.getLeverage())))) {
            // Copying the row id into the entity first stops copyProperties from replacing the
            // row's id with the request's value.
            entity.setId(customLoginTable.getId());
            // Example: stored group G1 with leverage 100, request with group null and leverage
            // 200. The condition holds through leverage, group is filled back to G1, and the row
            // is saved as G1/200.
            if (entity.getGroupCode() == null) {
                entity.setGroupCode(customLoginTable.getGroupCode());
            }
            if (entity.getLeverage() == null) {
                entity.setLeverage(customLoginTable.getLeverage());
            }
            BeanUtils.copyProperties(entity, customLoginTable);
            customLoginRepository.save(customLoginTable);
        }
    }

    /**
     * 修改隐藏或点差
     * @param entity
     */
    @Override
    public void update(CustomLoginUpdateHideAndPointByLoginEntity entity) throws ServiceException {
        // Unknown logins throw "info_not_found". Every matching property from the request
        // overwrites the row, nulls included.
        CustomLoginTable customLoginTable = customLoginRepository.findFirstByLogin(entity.getLogin());
        if (customLoginTable == null) {
            throw ServiceException.exception("info_not_found");
        }
        entity.setId(customLoginTable.getId());
        // copy
        BeanUtils.copyProperties(entity, customLoginTable);
        // 设置管理端待处理
        customLoginTable.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
        // Pending status with a zero counter puts the row back in the scheduler's queue so the
        // change is pushed to the manager.
        customLoginTable.setLoginStatusNumber(0);
        // 保存
        customLoginRepository.save(customLoginTable);
    }

    /**
     * 更新status,有效或无效
     * @param entity
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(CustomLoginUpdateStatusEntity entity) throws ServiceException {
        // 根据登录账号查出
        List<CustomLoginTable> customLoginTables = customLoginRepository.findAllByLoginIn(entity.getLogins());
        // 修改状态为有效或无效
        for (CustomLoginTable table : customLoginTables) {
            // The same entity is reused for every row, so its id is reset on each pass to the
            // current row's id. Logins with no row are skipped silently, and an empty list saves
            // nothing.
            entity.setId(table.getId());
            BeanUtils.copyProperties(entity,table);
            // Only the counter is reset here. The status itself comes from whatever the entity
            // copies.
            table.setLoginStatusNumber(0);
        }
        // 保存更新状态
        customLoginRepository.save(customLoginTables);
    }

    /**
     * 更新账号类型
     * @param entity
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(CustomLoginUpdateGroupTypeByLoginEntity entity) throws ServiceException {
        // Both the login and the new type are required. Either one being null is a parameter
        // error.
        if (entity.getLogin() == null || entity.getGroupType() == null) {
            throw ServiceException.exception("parameter_error");
        }
        // 交易账号要存在
        CustomLoginTable table = customLoginRepository.findFirstByLogin(entity.getLogin());
        // An unknown login is ignored rather than reported, unlike the other update methods.
        if (table == null) {
            return ;
        }
        // 如果账号类型一样，则返回
        if (entity.getGroupType().equals(table.getGroupType())) {
            // Returning on an unchanged type avoids queuing a manager resend for a no-op.
            return;
        }
        entity.setId(table.getId());
        // 复制属性
        BeanUtils.copyProperties(entity, table);
        // 设置管理端状态
        table.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
        // Pending with a zero counter makes the scheduler resend the account with its new type.
        table.setLoginStatusNumber(0);
        // 保存
        customLoginRepository.save(table);
    }

    /**
     * 更新跟随或者订阅
     * @param entity
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(CustomLoginUpdateFollowSubscribeValid entity) throws ServiceException {
        // 查找出所有的交易账户
        List<CustomLoginTable> customLoginTables = customLoginRepository.findAllByLoginIn(entity.getLogins());
        // Unlike the status and type updates, this copy leaves loading status alone, so
        // follow/subscribe changes trigger no manager sync.
        for (CustomLoginTable table : customLoginTables) {
            entity.setId(table.getId());
            BeanUtils.copyProperties(entity, table);
        }
        // save
        customLoginRepository.save(customLoginTables);
    }

    /**
     * 根据客户号和登陆账号查找
     * @param customId 客户号
     * @param login 登陆账号
     * @return
     */
    @Override
    public CustomLoginTable getByCustomIdAndLogin(Long customId, Long login) throws ServiceException {
        // The repository result is returned as is, without the not-found check that getByLogin
        // applies.
        return customLoginRepository.getFirstByCustomIdAndLogin(customId, login);
    }

    /**
     * 根据登录账号查找
     * @param login 登陆账号
     * @return CustomLoginTable
     * @throws ServiceException
     */
    @Override
    public CustomLoginTable getByLogin(Long login) throws ServiceException {
        CustomLoginTable customLoginTable = customLoginRepository.getFirstByLogin(login);
        // A missing row becomes "login_not_exist_error", so callers of getByLogin never receive
        // null.
        if (customLoginTable == null) {
            throw new ServiceException("login_not_exist_error");
        }
        return customLoginTable;
    }

    /**
     * 根据客户号和登陆账号查找，判断是否存在
     * @param customId 客户号
     * @param login 登陆账号
     * @return
     */
    @Override
    public boolean existByCustomIdAndLogin(Long customId, Long login) throws ServiceException {
        return customLoginRepository.existsByCustomIdAndLogin(customId, login);
    }

    /**
     * 修改账号累计入金
     * @param login 账号
     * @param changeAmount 入金额，可以是负数
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateCumulativeAmount(Long login, BigDecimal changeAmount) throws ServiceException {
        // A null or zero amount returns before any lookup, so an unknown login goes unreported in
        // that case.
        if (changeAmount == null || changeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        CustomLoginTable customLoginTable = customLoginRepository.findFirstByLogin(login);
        if (customLoginTable == null) {
            throw ServiceException.exception("info_not_found");
        }
        // 条件允许，累计入金
        if (customLoginTable.getCumulativeAmount() == null) {
            // A null stored total counts as zero, so the first deposit starts the sum.
            customLoginTable.setCumulativeAmount(BigDecimal.ZERO);
        }
        // Example: stored 800 with changeAmount -300 gives 500. Negative amounts lower the total.
        customLoginTable.setCumulativeAmount(customLoginTable.getCumulativeAmount().add(changeAmount));
        // 对激活或生效进行设置
        if (customLoginTable.getQuotaAmount() == null || (customLoginTable.getQuotaAmount().compareTo(BigDecimal.ZERO) <= 0 || customLoginTable.getQuotaAmount().compareTo(customLoginTable.getCumulativeAmount()) <= 0)) {
            // The activation block runs when the quota is null, not positive, or no larger than
            // the new total. Example: quota 1000 and total 500 skips it, and a later +600 gives
            // 1100 and enters it. Only a non-null activation other than 1 is switched on.
            if (customLoginTable.getActivation() != null && !customLoginTable.getActivation().equals(1)) {
                customLoginTable.setActivation(1);
                // Pending status and counter reset happen only when valid actually changes to 1,
                // so already valid accounts are not resent.
                if (customLoginTable.getValid() == null || !customLoginTable.getValid().equals(1)) {
                    customLoginTable.setValid(1);
                    customLoginTable.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
                    customLoginTable.setLoginStatusNumber(0);
                }
            }
        }
        // The row is saved even when only the total changed.
        customLoginRepository.save(customLoginTable);

    }

    /**
     * 更新账号禁用功能
     * @param login 账号
     * @param closeFunctions 禁用功能
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateCloseFunctions(Long login, String closeFunctions) throws ServiceException {
        // A null or empty request leaves the stored list untouched.
        if (Strings.isNullOrEmpty(closeFunctions)) {
            return;
        }
        CustomLoginTable customLoginTable = customLoginRepository.findFirstByLogin(login);
        if (customLoginTable == null) {
            throw ServiceException.exception("info_not_found");
        }

        // Tokens are split on commas without trimming, so "1, 4" yields " 4", which does not match
        // "4".
        List<String> closeFunctionList = Arrays.asList(closeFunctions.split(","));
        // 如果包含密码功能，就更新
        if (closeFunctionList.contains("4")) {
            // Token "4" marks the row pending without resetting its counter.
            customLoginTable.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
        }

        // 判断禁用功能是否为空
        if (Strings.isNullOrEmpty(customLoginTable.getCloseFunctions())){
            // An empty stored list takes the request string exactly as given.
            customLoginTable.setCloseFunctions(closeFunctions);
        } else {
            // 不为空，获取到已经禁用的功能
            List<String> customLoginCloseFunctionList = Arrays.asList(customLoginTable.getCloseFunctions().split(","));
            // 数组list
            List<String> arrList = new ArrayList<>(customLoginCloseFunctionList);
            // 要禁用的功能
            List<String> arrCloseFunctionList = new ArrayList<>(closeFunctionList);
            // 取差集
            arrList.removeAll(arrCloseFunctionList);
            // 追加要禁用的功能在后面
            arrList.addAll(arrCloseFunctionList);
            // Example: stored "1,2,3" with request "2,5" removes 2 to give [1,3], then appends to
            // give "1,3,2,5". Requested tokens move to the end without duplicating stored ones.
            customLoginTable.setCloseFunctions(String.join(",", arrList));
        }
        customLoginRepository.save(customLoginTable);
    }

    /**
     * 更新账号禁用功能，能够取消禁用
     * @param login 账号
     * @param closeFunctions 禁用功能
     * @param type 1表示添加，其它表示删除
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateCloseFunctions(Long login, String closeFunctions, Integer type) throws ServiceException {
        // The type decides whether the tokens are added (1) or removed (any other value, including
        // null).
        if (Strings.isNullOrEmpty(closeFunctions)) {
            return;
        }
        CustomLoginTable customLoginTable = customLoginRepository.findFirstByLogin(login);
        if (customLoginTable == null) {
            throw ServiceException.exception("info_not_found");
        }

        List<String> closeFunctionList = Arrays.asList(closeFunctions.split(","));
        // 如果包含密码功能，就更新
        if (closeFunctionList.contains("4")) {
            // Token "4" sets pending status in both add and remove modes.
            customLoginTable.setLoginStatus(Constants.MANAGER_PENDING_STATUS);
        }

        // Adding to an empty list stores the request string verbatim. Removing from an empty list
        // falls through and stores an empty string.
        if (Strings.isNullOrEmpty(customLoginTable.getCloseFunctions()) && type != null && type.equals(1)) {
            customLoginTable.setCloseFunctions(closeFunctions);
        } else {
            // 不为空，获取到已经禁用的功能
            List<String> customLoginCloseFunctionList = Strings.isNullOrEmpty(customLoginTable.getCloseFunctions()) ? new ArrayList<>() : Arrays.asList(customLoginTable.getCloseFunctions().split(","));
            // 数组list
            List<String> arrList = new ArrayList<>(customLoginCloseFunctionList);
            // 要禁用的功能
            List<String> arrCloseFunctionList = new ArrayList<>(closeFunctionList);

            // 取差集,追加要禁用的功能
            arrList.removeAll(arrCloseFunctionList);
            // 追加要禁用的功能在后面
            if (type != null && type.equals(1)) {
                // In remove mode the requested tokens are only subtracted. Example: stored "1,4,6"
                // with request "4" and type 0 gives "1,6".
                arrList.addAll(arrCloseFunctionList);
            }
            customLoginTable.setCloseFunctions(String.join(",", arrList));
        }
        customLoginRepository.save(customLoginTable);
    }

    /**
     * 定时器
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void scheduleAutomaticLogin() throws ServiceException {
        // 查询到状态为待处理的交易账户
        List<CustomLoginTable> customLoginTables = customLoginRepository.findLimitByLoginStatusAndLoginStatusNumber(Constants.MANAGER_PENDING_STATUS, 3, 30);
        // Each row runs in its own try/catch, so one failing account is logged and the loop moves
        // on to the next.
        if (customLoginTables != null && customLoginTables.size() > 0) {
            for (CustomLoginTable customLoginTable : customLoginTables) {
                try {
                    //自动登录
                    automaticLogin(customLoginTable);
                }catch (Exception e){
                    log.error(e.getMessage());
                }
            }
        }

    }

    @Transactional(rollbackFor = Exception.class)
    public void automaticLogin(CustomLoginTable table) throws  ServiceException {
        // A null row is a no-op.
        if (table == null) {
            return;
        }
        // 根据客户号查询出客户信息
        CustomInfoTable customInfoTable = customInfoRepository.getFirstById(table.getCustomId());
        // 客服号码
        String comment = null;

        // 如果是专业户，或者MAM
        if (Constants.GROUP_TYPE_MAN.equals(table.getGroupType()) || Constants.GROUP_TYPE_PMAN.equals(table.getGroupType())) {
            // 设置状态为完成
            table.setLoginStatus(Constants.MANAGER_COMPLETED_STATUS);
            // MAN and PMAN group types are marked completed directly. No group lookup or MQ
            // message is made for them.
            customLoginRepository.save(table);
            return;
        }
        // 获取最新的账号组
        String group = customGroupService.getGroupByCustomLogin(table);
        if (customInfoTable == null || Strings.isNullOrEmpty(group)) {
            // A missing customer or an empty group increments the counter and leaves the status
            // unchanged, so the row stays pending.
            table.setLoginStatusNumber(table.getLoginStatusNumber() + 1);
            customLoginRepository.save(table);
            return;
        }
        // 记录各变更记录
        if (!group.equals(table.getGroupCode())) {
            // A history entry is written only when the resolved group differs from the stored one.
            // The old group may be null for a row without one.
            CustomLoginGroupHistoryAddEntity customLoginGroupHistoryAddEntity = new CustomLoginGroupHistoryAddEntity();
            customLoginGroupHistoryAddEntity.setCId(table.getCId());
            customLoginGroupHistoryAddEntity.setCustomId(table.getCustomId());
            customLoginGroupHistoryAddEntity.setLogin(table.getLogin());
            customLoginGroupHistoryAddEntity.setPlatform(table.getPlatform());
            customLoginGroupHistoryAddEntity.setOldGroup(table.getGroupCode());
            customLoginGroupHistoryAddEntity.setNewGroup(group);
            customLoginGroupHistoryService.add(customLoginGroupHistoryAddEntity);
        }
        // 查询客服信息
        if (comment == null) {
            // comment is always null at this point, so the agent's comment is always fetched from
            // userInfoService.
            comment = userInfoService.getComment(table.getAgentId());
        }
        // 赋值
        table.setGroupCode(group);
        // 状态
        table.setLoginStatus(Constants.MANAGER_PROCESSING_STATUS);
        // Processing status marks the row as awaiting the manager's callback. sendMq runs before
        // the save and also writes the group and a default counter onto the row.
        table.setComment(comment);
        // 发送mq
        sendMq(table, customInfoTable, group, comment);
        // 保存
        customLoginRepository.save(table);
    }


    /**
     * Builds an AccountUpdateToManagerEntity from the row and the customer, then publishes it to a
     * queue chosen by platform and server.
     */
    private void sendMq(CustomLoginTable customLoginTable, CustomInfoTable customInfoTable, String group, String comment) {
        if (customLoginTable == null) {
            return;
        }
        // 设置状态码次数
        if (customLoginTable.getLoginStatusNumber() == null) {
            // A null counter is defaulted to 0 so that later increments in the callback have a
            // base.
            customLoginTable.setLoginStatusNumber(0);
        }

        // 组
        customLoginTable.setGroupCode(group);
        // 更新状态入会发送到MQ
        AccountUpdateToManagerEntity accountUpdateToManagerEntity = new AccountUpdateToManagerEntity();
        String name;
        // Name source: XJ_CID rows use the MT name. Other rows use the English name, or the pinyin
        // of the customer's name from ChineseToSpell when the English name is null or only
        // whitespace.
        if (XJ_CID.equals(customLoginTable.getCId())) {
            name = mtMapper.getNameByLogin(customLoginTable.getPlatform(), customLoginTable.getLogin());
        } else {
            if (!Strings.isNullOrEmpty(customInfoTable.getNameEn()) && !Strings.isNullOrEmpty(customInfoTable.getNameEn().trim())) {
                name = customInfoTable.getNameEn();
            } else {
                name = ChineseToSpell.getPingYin(CustomInfoUtil.getName(customInfoTable));
            }
            if (!Strings.isNullOrEmpty(customLoginTable.getCloseFunctions())
                    && Arrays.asList(customLoginTable.getCloseFunctions().split(",")).contains("4")) {
                accountUpdateToManagerEntity.setUpdatePassword(0);
            }
        }
        accountUpdateToManagerEntity.setName(name);
        accountUpdateToManagerEntity.setLogin(customLoginTable.getLogin());
        accountUpdateToManagerEntity.setEmail(customInfoTable.getEmail());
        accountUpdateToManagerEntity.setCountry(customInfoTable.getCountryEnName());
        // The message's id field carries the customer's identity value, not the row id.
        accountUpdateToManagerEntity.setId(customInfoTable.getIdentity());
        accountUpdateToManagerEntity.setOption(customLoginTable.getType());
        accountUpdateToManagerEntity.setLeverage(customLoginTable.getLeverage());
        accountUpdateToManagerEntity.setGroup(customLoginTable.getGroupCode());
        accountUpdateToManagerEntity.setGroupType(customLoginTable.getGroupType());
        accountUpdateToManagerEntity.setComment(comment);
        accountUpdateToManagerEntity.setCity(customInfoTable.getCity());
        // The manager's town field is filled from the customer's state, and postalCode from
        // zipCode.
        accountUpdateToManagerEntity.setTown(customInfoTable.getState());
        accountUpdateToManagerEntity.setPostalCode(customInfoTable.getZipCode());
        accountUpdateToManagerEntity.setColor(customLoginTable.getColor());
        accountUpdateToManagerEntity.setAddressLine(customInfoTable.getAddressLine());
        accountUpdateToManagerEntity.setGroup(customLoginTable.getGroupCode());
        accountUpdateToManagerEntity.setValid(customLoginTable.getValid());
        // The route type tells the reply apart. callbackAutomaticAccountUpdate reports failures
        // under the same name.
        accountUpdateToManagerEntity.setRouteType("USER_RECORD_UPDATE");
        if (accountUpdateToManagerEntity.getUpdatePassword() == null) {
            accountUpdateToManagerEntity.setUpdatePassword(1);
        }
        // 发送到mq
        if ("MT4".equals(customLoginTable.getPlatform())) {
            // The queue name is the platform prefix followed by the server from
            // StringUtil.getEmpty. Platforms other than MT4 and MT5 send nothing, yet the row is
            // still saved as processing.
            mqSendService.send("MT4_USER_RECORD_UPDATE" + StringUtil.getEmpty(customLoginTable.getServer()), JSON.toJSONString(accountUpdateToManagerEntity), 10000L);

        } else if ("MT5".equals(customLoginTable.getPlatform())) {
            mqSendService.send("MT5_USER_RECORD_UPDATE" + StringUtil.getEmpty(customLoginTable.getServer()), JSON.toJSONString(accountUpdateToManagerEntity), 10000L);
        }

    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void callbackAutomaticAccount(AccountUpdateCallbackEntity callbackEntity) throws ServiceException {
        // A status of completed needs code 200 and data; any other case with data sends the account
        // back to pending, and one without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            // Code 200 with data marks the payload completed before the shared update runs.
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                // Without data there is no login to find, so the callback is only printed to
                // standard output.
                System.out.println("修改交易账户manager异常,callback data:" + callbackEntity);
                return;
            }
            // A non-200 reply with data is routed as a failure. The update step then raises the
            // counter and records the error.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("修改交易账户manager异常,callback data:" + callbackEntity);
        }
        // The original code is passed on so the error record can include it.
        callbackAutomaticAccountUpdate(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountUpdate(Integer code, AccountUpdateToManagerEntity entity) throws ServiceException {
        // The login comes from the callback payload. An unknown login ends the update with nothing
        // written.
        CustomLoginTable table = customLoginRepository.findFirstByLogin(entity.getLogin());
        if (table == null) {
            return;
        }
        //保证同一账号不存在并发更新风险
        SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(), new Thread(() ->{
            // The work runs through SynchronizedKey.exec under a key made of the row's class name
            // and id, so replies for the same row share one key.
            if (table == null) {
                return;
            }

            // A row that is already pending again ignores the reply, so a late callback cannot
            // override a resend that is queued.
            if (Constants.MANAGER_PENDING_STATUS.equals(table.getLoginStatus())) {
                return;
            }

            // Only a completed payload copies its status onto the row. The counter stays unchanged
            // on success.
            if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                table.setLoginStatus(entity.getStatus());
            } else {

                if(table.getLoginStatusNumber() == null)
                    table.setLoginStatusNumber(0);

                // A failure raises the counter and returns the row to pending, which makes it
                // eligible for the scheduler again.
                table.setLoginStatusNumber(table.getLoginStatusNumber() + 1);
                table.setLoginStatus(Constants.MANAGER_PENDING_STATUS);

                // Failure details are handed to the error component with the serial from the
                // payload.
                toManagerErrorService.addErrorInfo(code, "USER_RECORD_UPDATE", table.getPlatform(), entity.getSerial(), entity);

            }

            //保存 账户状态
            customLoginRepository.save(table);
        }));
    }

    private Map<Long, CustomLoginTradeEntity> getCustomLoginTradeMap(Long type) {
        // 查找入金与出金
        List<TradeDwGroupView> tradeDwViews = new ArrayList<>();
        tradeDwViews.addAll(tradeMapper.getTradeDwAll("MT4", type));
        tradeDwViews.addAll(tradeMapper.getTradeDwAll("MT5", type));

        // 查询出持仓和历史单
        List<TradeHistoryGroupView> tradeHistoryViews = new ArrayList<>();
        tradeHistoryViews.addAll(tradeMapper.getTradeHistoryList("MT4", type));
        tradeHistoryViews.addAll(tradeMapper.getTradeHistoryList("MT5", type));

        // 存储
        Map<Long, CustomLoginTradeEntity> customLoginTradeEntityMap = new HashMap<>(1000);
        for (TradeDwGroupView tradeDwGroupView : tradeDwViews) {
            CustomLoginTradeEntity customLoginTradeEntity = customLoginTradeEntityMap.getOrDefault(tradeDwGroupView.getLogin(), null);
            if (customLoginTradeEntity == null) {
                customLoginTradeEntity = new CustomLoginTradeEntity();
                customLoginTradeEntity.setDeposit(0D);
                customLoginTradeEntity.setWithdrawal(0D);
                customLoginTradeEntity.setProfit(0D);
                customLoginTradeEntity.setLogin(tradeDwGroupView.getLogin());
            }
            customLoginTradeEntity.setDeposit(customLoginTradeEntity.getDeposit() + tradeDwGroupView.getDeposit());
            customLoginTradeEntity.setWithdrawal(customLoginTradeEntity.getWithdrawal() + tradeDwGroupView.getWithdrawal());
            customLoginTradeEntityMap.put(tradeDwGroupView.getLogin(), customLoginTradeEntity);
        }

        for (TradeHistoryGroupView tradeHistoryGroupView : tradeHistoryViews) {
            CustomLoginTradeEntity customLoginTradeEntity = customLoginTradeEntityMap.getOrDefault(tradeHistoryGroupView.getLogin(), null);
            if (customLoginTradeEntity == null) {
                customLoginTradeEntity = new CustomLoginTradeEntity();
                customLoginTradeEntity.setDeposit(0D);
                customLoginTradeEntity.setWithdrawal(0D);
                customLoginTradeEntity.setProfit(0D);
                customLoginTradeEntity.setLogin(tradeHistoryGroupView.getLogin());
            }
            customLoginTradeEntity.setProfit(tradeHistoryGroupView.getProfit() + tradeHistoryGroupView.getCommission() + tradeHistoryGroupView.getStorage());
            customLoginTradeEntityMap.put(tradeHistoryGroupView.getLogin(), customLoginTradeEntity);
        }
        return customLoginTradeEntityMap;
    }

    /**
     * 判断登录账号和平台是否已经存在
     * @param entity
     * @throws ServiceException
     */
    private void  existLogin(CustomLoginAddEntity entity) throws ServiceException {
        // Login and platform together must be unique. The same login on another platform is
        // allowed.
        boolean exists = customLoginRepository.existsByLoginAndPlatform(entity.getLogin(), entity.getPlatform());
        if (exists) {
            // A duplicate pair is reported as "system_error", and add saves nothing.
            throw ServiceException.exception("system_error");
        }
    }
}
