/*
 * Spring Data repository giving CRUD, paging and Specification queries over TestLoginTable rows
 * keyed by Long.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.TestLoginTable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TestLoginRepository extends JpaRepository<TestLoginTable, Long>,
        JpaSpecificationExecutor<TestLoginTable> {


    /**
     * Derived query matching accountStatus, limited to one row; with no sort the chosen row is
     * unspecified, and null returns when none match.
     */
    TestLoginTable findFirstByAccountStatus(Integer status);

}
