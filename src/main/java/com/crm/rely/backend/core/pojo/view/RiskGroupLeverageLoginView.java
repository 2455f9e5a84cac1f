/*
 * Lombok data holder linking a login to a cId and a country.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class RiskGroupLeverageLoginView {
    private Long login;
    private Long cId;
    private String country;
}
