/*
 * Repository for FollowWalletHistoryTable that declares no queries of its own beyond
 * BaseRepository.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FollowWalletHistoryTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

public interface FollowWalletHistoryRepository extends BaseRepository<FollowWalletHistoryTable> {
}
