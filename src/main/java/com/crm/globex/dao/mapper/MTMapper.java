/*
 * Mapper for three lookups keyed by platform and login: a Long order matched by comment, a
 * BigDecimal amount filtered by a time, and a name.
 */
package com.crm.globex.dao.mapper;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MTMapper {

    Long getOrder(@Param("platform") String platform, @Param("login") Long login, @Param("comment") String comment);

    BigDecimal getAmountSuccessByLoginAndTime(@Param("platform") String platform, @Param("login") Long login, @Param("time") Date time);

    String getNameByLogin(@Param("platform") String platform, @Param("login") Long login);
}
