/*
 * Mapper returning an Integer count for one login, bound by the login @Param.
 */
package com.crm.globex.dao.mapper;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomActivityHundredMapper {

    Integer countActiveStatusByLogin(@Param("login") Long login);

}
