/*
 * Resolves a demo custom group from an account application, from a custom login, or directly from
 * platform, type, currency and leverage.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.AccountApplyDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomGroupDemoTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginDemoTable;
import com.crm.rely.backend.exception.ServiceException;

public interface CustomGroupDemoService {

    CustomGroupDemoTable getGroupByAccountApply(AccountApplyDemoTable entity) throws ServiceException;

    CustomGroupDemoTable getGroupByCustomLogin(CustomLoginDemoTable customLoginDemoTable) throws ServiceException;

    /**
     * Returns only the group code as a String rather than the whole group row.
     */
    String getGroupCodeByCustomLogin(CustomLoginDemoTable customLoginDemoTable) throws ServiceException;

    /**
     * Unlike the other three methods, this one declares no ServiceException, so callers need not
     * catch it.
     */
    CustomGroupDemoTable getGroup(String platform, Long type, String currency, Integer leverage);
}
