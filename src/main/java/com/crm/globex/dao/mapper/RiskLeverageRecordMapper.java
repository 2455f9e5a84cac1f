/*
 * Mapper whose single void statement takes one date-time, bound as dateTime.
 */
package com.crm.globex.dao.mapper;

import java.util.Date;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface RiskLeverageRecordMapper {

    void deleteRecordByDate(@Param("dateTime") Date dateTime);
}
