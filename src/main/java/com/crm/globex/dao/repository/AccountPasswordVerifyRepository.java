/*
 * Locks AccountPasswordVerifyTable rows by id, a list of ids or password status, or by serial,
 * always under a pessimistic write lock that needs an open transaction.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountPasswordVerifyTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountPasswordVerifyRepository extends BaseRepository<AccountPasswordVerifyTable> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountPasswordVerifyTable findFirstById(Long id);

    /**
     * Ids without a row are left out of the returned list.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountPasswordVerifyTable> findAllByIdIn(List<Long> ids);

    /**
     * Returns one row in the given password status, or null when none is.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountPasswordVerifyTable findFirstByPasswordStatus(Integer passwordStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountPasswordVerifyTable findFirstBySerial(String serial);
}
