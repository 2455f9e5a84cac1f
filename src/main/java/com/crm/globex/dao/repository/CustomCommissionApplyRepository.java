/*
 * Reads CustomCommissionApplyTable rows by login, status or id. The single-row and login-list
 * lookups lock rows for writing, while the native status query and getFirstByLogin read without
 * locks.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomCommissionApplyTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomCommissionApplyRepository extends BaseRepository<CustomCommissionApplyTable> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomCommissionApplyTable findFirstByLogin(Long login);

    /**
     * Locks every row whose login is in the list.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<CustomCommissionApplyTable> findAllByLoginIn(List<Long> logins);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomCommissionApplyTable findFirstByStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomCommissionApplyTable findFirstById(Long id);

    /**
     * Native SQL: ?1 binds status and ?2 binds traderStatus, returning every matching row with no
     * lock taken.
     */
    @Query(value = "select * from custom_commission_apply where status=?1 and trader_status=?2 ", nativeQuery = true)
    List<CustomCommissionApplyTable> findAllByStatus(Integer status,Integer traderStatus);

    /**
     * Same match as findFirstByLogin, but without the lock.
     */
    CustomCommissionApplyTable getFirstByLogin(Long login);
}
