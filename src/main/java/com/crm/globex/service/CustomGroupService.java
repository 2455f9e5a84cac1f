package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.AccountApplyTable;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;

public interface CustomGroupService {

    String getGroupByAccountApply(AccountApplyTable entity);

    String getGroupByCustomLogin(CustomLoginTable customLoginTable);

    /**
     * Eight positional parameters with repeated boxed types. Swapping pos, hide or leverage
     * still compiles.
     */
    String getGroup(String platform,
                    Long type,
                    Float comPoint,
                    Integer pos,
                    Integer hide,
                    String currency,
                    Integer leverage,
                    Long groupType);
}
