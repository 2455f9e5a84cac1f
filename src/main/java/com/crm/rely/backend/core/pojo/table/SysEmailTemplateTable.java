/*
 * Maps the sys_email_template table, holding a code, a subject and the content of each template.
 */
package com.crm.rely.backend.core.pojo.table;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "sys_email_template")
public class SysEmailTemplateTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String code;
    private String subject;
    /**
     * Declared as text so template bodies longer than 255 characters fit.
     */
    @Column(columnDefinition = "text")
    private String content;
}
