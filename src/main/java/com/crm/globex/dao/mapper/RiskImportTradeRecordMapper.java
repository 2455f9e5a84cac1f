/*
 * Mapper returning RiskImportTradeRecordView rows for a given date-time and Integer status, both
 * bound by name.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskImportTradeRecordView;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface RiskImportTradeRecordMapper {


    List<RiskImportTradeRecordView> getImportTradeRecord(@Param("dateTime") Date dateTime, @Param("status") Integer status);
}
