package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class FinanceCallbackEntity {
    private Integer code;
    private FinanceBalanceToManagerEntity data;
}
