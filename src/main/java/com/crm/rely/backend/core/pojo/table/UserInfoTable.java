/*
 * JPA entity for the user_info table, with a sales id, email, stamp and comment.
 */
package com.crm.rely.backend.core.pojo.table;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "user_info")
public class UserInfoTable {
    /**
     * The key is assigned by the database on insert (IDENTITY) and is null before the save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long salesId;
    private String email;
    private String stamp;
    private String comment;
}
