/*
 * Holds serial, login, amount and serial time; getters, setters and equals come from Lombok's
 * @Data.
 */
package com.crm.rely.backend.core.entity.custom.activity.give;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class CustomActivityGiveMqAddEntity {
    private String serial;

    private Long login;

    private BigDecimal amount;

    private Date serialTime;
}
