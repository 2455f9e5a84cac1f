package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.SymbolDateUpdateToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class SymbolDateUpdateCallbackEntity {
    private Integer code;
    private SymbolDateUpdateToManagerEntity data;
}
