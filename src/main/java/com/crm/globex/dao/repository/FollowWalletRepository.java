/*
 * Reads FollowWalletTable rows by id, custom id or id list; the find methods lock what they read,
 * while getFirstById reads the same row without a lock.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FollowWalletTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;

public interface FollowWalletRepository extends BaseRepository<FollowWalletTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FollowWalletTable findFirstById(Long id);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FollowWalletTable findFirstByCustomId(Long customId);

    FollowWalletTable getFirstById(Long id);

    /**
     * Locks every returned wallet at once in a single query.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<FollowWalletTable> findAllByIdIn(List<Long> ids);
}
