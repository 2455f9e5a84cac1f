package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.ImportTradeToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class ImportTradeCallbackEntity {
    private Integer code;
    private ImportTradeToManagerEntity data;
}
