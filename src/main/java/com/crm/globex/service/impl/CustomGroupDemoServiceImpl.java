/*
 * Finds the demo trading group for an account application or an existing demo login. Both paths
 * pass the record's platform, type, currency and leverage to one mapper query. The code-returning
 * method gives null when no group matches.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.CustomGroupDemoMapper;
import com.crm.globex.service.CustomGroupDemoService;
import com.crm.rely.backend.core.pojo.table.AccountApplyDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomGroupDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginDemoTable;
import com.crm.rely.backend.exception.ServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模拟交易账户组别service实现类
 */
@Service
public class CustomGroupDemoServiceImpl implements CustomGroupDemoService {


    @Autowired
    private CustomGroupDemoMapper customGroupDemoMapper;

    @Override
    public CustomGroupDemoTable getGroupByAccountApply(AccountApplyDemoTable accountApplyDemoTable) throws ServiceException {
        // Uses only these four fields, so two applications that share them get the same group.
        return this.getGroup(accountApplyDemoTable.getPlatform(), accountApplyDemoTable.getType(), accountApplyDemoTable.getCurrency(), accountApplyDemoTable.getLeverage());
    }

    @Override
    public CustomGroupDemoTable getGroupByCustomLogin(CustomLoginDemoTable customLoginDemoTable) throws ServiceException {
        return this.getGroup(customLoginDemoTable.getPlatform(), customLoginDemoTable.getType(), customLoginDemoTable.getCurrency(), customLoginDemoTable.getLeverage());
    }

    @Override
    public String getGroupCodeByCustomLogin(CustomLoginDemoTable customLoginDemoTable) throws ServiceException {
        CustomGroupDemoTable customGroupDemoTable = this.getGroupByCustomLogin(customLoginDemoTable);
        // Null means no group matched the four fields.
        return customGroupDemoTable == null ? null : customGroupDemoTable.getCode();
    }

    @Override
    public CustomGroupDemoTable getGroup(String platform, Long type, String currency, Integer leverage) {
        // Delegates straight to the mapper, so what happens with several matches or null arguments
        // depends on its query.
        return this.customGroupDemoMapper.getCustomGroupTable(platform, type, currency, leverage);
    }
}
