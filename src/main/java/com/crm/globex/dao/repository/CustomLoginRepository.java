/*
 * Queries CustomLoginTable rows by login, platform, customer, type and login status. The login and
 * status-number lookups lock rows for writing; the native batch query and the remaining reads take
 * no lock.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomLoginRepository extends BaseRepository<CustomLoginTable> {

    boolean existsByLoginAndPlatform(Long login, String platform);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginTable findFirstByLogin(Long login);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<CustomLoginTable> findAllByLoginIn(List<Long> logins);

    /**
     * A null login status number never satisfies this comparison in SQL; the IsNull variant below
     * covers those rows.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginTable findFirstByLoginStatusAndLoginStatusNumberLessThanEqual(Integer loginStatus,Integer loginStatusNumber);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginTable findFirstByLoginStatusAndLoginStatusNumberIsNull(Integer loginStatus);

    /**
     * Native SQL combining both cases above in one batch, unlocked: e.g. status 1, number 3, limit
     * 50 returns up to 50 rows in status 1 whose number is at most 3 or null.
     */
    @Query(value = "select * from custom_login where login_status=?1 and (login_status_number<=?2 or login_status_number is null) limit ?3", nativeQuery = true)
    List<CustomLoginTable> findLimitByLoginStatusAndLoginStatusNumber(Integer loginStatus,Integer loginStatusNumber,Integer limit);

    List<CustomLoginTable> findAllByLoginStatus(Integer loginStatus);

    CustomLoginTable getFirstByCustomIdAndLogin(Long customId, Long login);

    boolean existsByCustomIdAndLogin(Long customId, Long login);

    /**
     * The type parameter is a Long here, unlike the Integer status parameters.
     */
    List<CustomLoginTable> findAllByType(Long type);

    /**
     * Unlocked counterpart of findFirstByLogin.
     */
    CustomLoginTable getFirstByLogin(Long login);
}
