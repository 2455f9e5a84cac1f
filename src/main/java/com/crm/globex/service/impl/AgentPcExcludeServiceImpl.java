/*
 * Records a new trading login as excluded when its agent's device stamp begins with one of the
 * stored exclusion stamps. dealNewAccount loads the agent, getExcludedByStamp scans every
 * exclusion entry for a prefix match, and a match writes one account exclusion row that links the
 * login to that entry.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.AccountPcExcludeMapper;
import com.crm.globex.dao.mapper.AgentPcExcludeMapper;
import com.crm.globex.dao.mapper.UserInfoMapper;
import com.crm.globex.service.AgentPcExcludeService;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginAddEntity;
import com.crm.rely.backend.core.pojo.table.AccountPcExcludeTable;
import com.crm.rely.backend.core.pojo.table.AgentPcExcludeTable;
import com.crm.rely.backend.core.pojo.table.UserInfoTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 代理端pc设备排除实现类
 */
@Service("agentPcExcludeService")
public class AgentPcExcludeServiceImpl implements AgentPcExcludeService {

    private Logger logger = LoggerFactory.getLogger(AgentPcExcludeServiceImpl.class);

    @Autowired
    private AgentPcExcludeMapper agentPcExcludeMapper;
    @Autowired
    private UserInfoMapper userInfoMapper;
    @Autowired
    private AccountPcExcludeMapper accountPcExcludeMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void dealNewAccount(CustomLoginAddEntity entity) throws ServiceException {
        // A missing entity or agent id, or an unknown agent below, ends quietly with no row
        // written.
        if (entity == null || entity.getAgentId() == null) {
            return;
        }
        UserInfoTable userInfoTable = this.userInfoMapper.getById(entity.getAgentId());
        if (userInfoTable == null) {
            return;
        }
        // 判断是否去排除
        AgentPcExcludeTable excludedByStamp = this.getExcludedByStamp(userInfoTable.getStamp());
        // A match saves the matched entry's id and stamp, not the agent's full stamp, so the row
        // shows which prefix triggered it.
        if (excludedByStamp != null) {
            AccountPcExcludeTable accountPcExcludeTable = new AccountPcExcludeTable();
            accountPcExcludeTable.setLogin(entity.getLogin());
            accountPcExcludeTable.setAgentPcExcludeId(excludedByStamp.getId());
            accountPcExcludeTable.setTriggerStamp(excludedByStamp.getStamp());
            accountPcExcludeTable.setAddTime(new Date());
            accountPcExcludeTable.setNote("NEW ACCOUNT");
            this.accountPcExcludeMapper.save(accountPcExcludeTable);
        }
    }

    // 判断是否存在的逻辑
    private AgentPcExcludeTable getExcludedByStamp(String stamp) throws ServiceException {
        // Stays null when no entry matches, which tells the caller to skip the exclusion.
        AgentPcExcludeTable result = null;
        // 1、获取全部的设备指纹
        List<AgentPcExcludeTable> all = this.agentPcExcludeMapper.getAll();
        // 2、循环比较，判断当前的字符串是否以指定字符串开头
        for (AgentPcExcludeTable table : all) {
            // A prefix test, so the stored stamp "AB" matches the agent stamp "ABC12"; the first
            // match in list order wins and the loop stops there.
            if (stamp.startsWith(table.getStamp())) {
                result = table;
                break;
            }
        }
        return result;
    }
}
