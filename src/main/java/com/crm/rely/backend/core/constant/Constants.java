/*
 * Shared integer codes; the manager status set skips 2, so completed is 3 and fail is 4.
 */
package com.crm.rely.backend.core.constant;

/**
 * Shared status and type codes; approval, manager and callback statuses each form their own set.
 */
public final class Constants {

    public static final Integer APPLY_STATUS = 0;
    public static final Integer PASSED_STATUS = 1;
    public static final Integer REJECTED_STATUS = 2;

    /**
     * Schedulers pick only pending rows; processing waits for a callback, and completed or fail
     * are not picked again.
     */
    public static final Integer MANAGER_PENDING_STATUS = 0;
    public static final Integer MANAGER_PROCESSING_STATUS = 1;
    public static final Integer MANAGER_COMPLETED_STATUS = 3;
    public static final Integer MANAGER_FAIL_STATUS = 4;

    public static final Integer CALLBACE_PROCESSING_STATUS = 0;
    public static final Integer CALLBACE_SUCCESS_STATUS = 1;
    public static final Integer CALLBACE_FAIL_STATUS = 2;

    /**
     * Type codes for a balance or credit request; the revoke-credit service sends MANAGER_CREDIT.
     */
    public static final Integer MANAGER_BALANCE = 1;
    public static final Integer MANAGER_CREDIT = 2;

    public static final Long GROUP_TYPE_MAN = 2L;
    public static final Long GROUP_TYPE_PMAN = 3L;

    public static final Float MARGIN_SCALE = 1.0F;

    private Constants() {
    }
}
