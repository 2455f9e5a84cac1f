/*
 * Declares the Spring repository bean for CustomLoginOperateRecordTable, adding no queries of its
 * own.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomLoginOperateRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface CustomLoginOperateRecordRepository extends BaseRepository<CustomLoginOperateRecordTable> {
}
