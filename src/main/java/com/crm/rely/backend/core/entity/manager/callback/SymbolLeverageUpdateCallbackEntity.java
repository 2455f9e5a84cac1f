package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.SymbolLeverageUpdateToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class SymbolLeverageUpdateCallbackEntity {
    private Integer code;
    private SymbolLeverageUpdateToManagerEntity data;
}
