/*
 * Declares the Spring repository bean for CustomLoginGroupHistoryTable, adding no queries of its
 * own.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomLoginGroupHistoryTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface CustomLoginGroupHistoryRepository extends BaseRepository<CustomLoginGroupHistoryTable> {
}
