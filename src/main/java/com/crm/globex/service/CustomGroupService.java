package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.AccountApplyTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;

public interface CustomGroupService {

    String getGroupByAccountApply(AccountApplyTable entity);

    String getGroupByCustomLogin(CustomLoginTable accountApplyTables);

    /**
     * Eight positional parameters with repeated boxed types. Swapping groupType, partner or
     * dealType still compiles.
     */
    String getGroup(String platform,
                    Long customId,
                    Float leverage,
                    Integer groupType,
                    Integer partner,
                    String currency,
                    Integer dealType,
                    Long tier);
}
