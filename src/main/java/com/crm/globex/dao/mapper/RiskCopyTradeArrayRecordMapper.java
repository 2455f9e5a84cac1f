/*
 * Mapper with two parameterless void statements, automaticTradeArrayClose and tradeArrayClose.
 */
package com.crm.globex.dao.mapper;

import org.springframework.stereotype.Component;

@Component
public interface RiskCopyTradeArrayRecordMapper {

    void automaticTradeArrayClose();

    void tradeArrayClose();
}
