/*
 * Maps the risk_symbol_gtc_pending table; each row pairs a platform and symbol with a startTime, a
 * gtcPendingStatus code and a serial, with the id assigned by the database.
 */
package com.crm.rely.backend.core.pojo.table;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "risk_symbol_gtc_pending")
public class RiskSymbolGtcPendingTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private String platform;
    private String symbol;
    private Date startTime;
    private Integer gtcPendingStatus;
}
