/*
 * Checks for and reads CustomLoginDemoTable rows by login, platform, customer and login status,
 * locking rows only in the login and login-status lookups.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomLoginDemoTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomLoginDemoRepository extends BaseRepository<CustomLoginDemoTable> {
    /**
     * Answers true only when one row matches both login and platform.
     */
    boolean existsByLoginAndPlatform(Long login, String platform);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginDemoTable findFirstByLogin(Long login);

    /**
     * Locks the first row in the given login status, or returns null.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginDemoTable findFirstByLoginStatus(Integer loginStatus);

    /**
     * Unlocked read requiring both customer id and login to match.
     */
    CustomLoginDemoTable getFirstByCustomIdAndLogin(Long customId, Long login);

    boolean existsByCustomIdAndLogin(Long customId, Long login);
}
