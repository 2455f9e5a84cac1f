/*
 * Mapper with two parameterless void statements, automaticTradeClose and tradeClose.
 */
package com.crm.globex.dao.mapper;

import org.springframework.stereotype.Component;

@Component
public interface RiskCopyTradeRecordMapper {

    void automaticTradeClose();

    void tradeClose();
}
