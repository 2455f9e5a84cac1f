/*
 * MyBatis mapper with one void call that saves an AccountPcExcludeTable row.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.AccountPcExcludeTable;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

@Component
@Mapper
public interface AccountPcExcludeMapper {

    void save(AccountPcExcludeTable accountPcExclude);
}
