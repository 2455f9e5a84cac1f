package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.SymbolToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class SymbolCallbackEntity {
    private Integer code;
    private SymbolToManagerEntity data;
}
