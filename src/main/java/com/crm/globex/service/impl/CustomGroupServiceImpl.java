/*
 * Finds the code of the live trading group for an account application or an existing login. Both
 * paths pass the same eight attributes to getGroup, which runs one mapper query and returns the
 * group's code, or null when none matches. Callers get only the code, never the group row itself.
 */
package com.crm.globex.service.impl;

import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.CustomGroupMapper;
import com.crm.globex.service.CustomGroupService;
import com.crm.rely.backend.core.pojo.table.AccountApplyTable;
import com.crm.rely.backend.core.pojo.table.CustomGroupTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 真实交易账户组别service实现类
 */
@Service
public class CustomGroupServiceImpl implements CustomGroupService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private CustomGroupMapper customGroupMapper;

    @Override
    public String getGroupByAccountApply(AccountApplyTable accountApplyTable) {
        // Point, position, hide and group type take part in the match here, unlike the demo group
        // lookup, which uses only four fields.
        return this.getGroup(accountApplyTable.getPlatform(), accountApplyTable.getType(), accountApplyTable.getComPoint(),
                accountApplyTable.getPos(), accountApplyTable.getHide(), accountApplyTable.getCurrency(),
                accountApplyTable.getLeverage(), accountApplyTable.getGroupType());
    }

    @Override
    public String getGroupByCustomLogin(CustomLoginTable customLoginTable) {
        // Same eight fields as the application path, so an application and the login made from it
        // resolve to the same group only when all eight agree.
        return this.getGroup(customLoginTable.getPlatform(), customLoginTable.getType(), customLoginTable.getComPoint(),
                customLoginTable.getPos(), customLoginTable.getHide(), customLoginTable.getCurrency(),
                customLoginTable.getLeverage(), customLoginTable.getGroupType());
    }

    @Override
    public String getGroup(String platform, Long type, Float comPoint, Integer pos, Integer hide, String currency, Integer leverage, Long groupType) {
        CustomGroupTable customGroupTable = this.customGroupMapper.getCustomGroupTable(platform, type, comPoint, pos, hide, currency, leverage, groupType);
        // No matching group gives null instead of an exception, so callers must handle a missing
        // group.
        if (customGroupTable == null) {
            return null;
        }
        return customGroupTable.getCode();
    }
}
