package bxm.container;

import bxm.common.util.StringUtils;

import java.io.Serializable;

/**
 * ON DEMAND JOBのステータス
 * 
 */
public class OnDemandStatus implements Serializable, Comparable<OnDemandStatus> {

    /**
     * Fixed serial version for serialized statuses.
     */
    private static final long serialVersionUID = 8067921397556664757L;

    /** Status indicating that nothing has been done yet. */
    public static final OnDemandStatus UNKNOWN = new OnDemandStatus("UNKNOWN");

    /** Status indicating that the execution is still running. */
    public static final OnDemandStatus EXECUTING = new OnDemandStatus("EXECUTING");

    /** Status indicating that a step execution has been completed. */
    public static final OnDemandStatus COMPLETED = new OnDemandStatus("COMPLETED");

    /** Status indicating that a step execution did nothing. */
    public static final OnDemandStatus NOOP = new OnDemandStatus("NOOP");

    /** Status indicating that a step execution has finished unsuccessfully. */
    public static final OnDemandStatus FAILED = new OnDemandStatus("FAILED");

    /** Status indicating that a step execution has been stopped. */
    public static final OnDemandStatus STOPPED = new OnDemandStatus("STOPPED");

    /** Status indicating that the job has been rejected because it is invalid. */
    public static final OnDemandStatus INVALID_JOB = new OnDemandStatus("FAILED_INVALID_JOB");

    /** Status indicating that the job has been rejected because there is no such job. */
    public static final OnDemandStatus NO_SUCH_JOB = new OnDemandStatus("FAILED_NO_SUCH_JOB");

    /**
     * Status indicating that the job has been rejected because no worker is available.
     */
    public static final OnDemandStatus NO_AVAILABLE_WORKER = new OnDemandStatus("FAILED_NO_AVAILABLE_WORKER");

    private final String code;

    private final String description;

    public OnDemandStatus(String code) {
        this(code, "");
    }

    public OnDemandStatus(String code, String description) {
        this.code = code;
        // A null description becomes "", which addDescription relies on when it calls equals on
        // it.
        this.description = description == null ? "" : description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Combines two statuses. The description of the other status is appended and the code of the more severe
     * status is kept. Returns this status if the other is null.
     * 
     * @param other another status
     * @return a status that combines them
     */
    public OnDemandStatus and(OnDemandStatus other) {
        // For example, COMPLETED with "a" and FAILED with "b" gives code FAILED and description
        // "a; b". Swapping them keeps FAILED with "b; a".
        if (other == null) {
            return this;
        }
        // return the highest value. Sort by severity by compareTo.
        // append another description.
        OnDemandStatus newStatus = this.addDescription(other.description);
        if (this.compareTo(other) < 0) {
            newStatus = newStatus.replaceCode(other.code);
        }
        return newStatus;
    }

    /**
     * Returns negative if the other status is more severe than this. Severity order: EXECUTING, COMPLETED, NOOP,
     * STOPPED, FAILED, UNKNOWN, Other. Equal severity is ordered by code.
     */
    @Override
    public int compareTo(OnDemandStatus other) {
        // Codes rank by prefix, so FAILED_NO_SUCH_JOB counts as FAILED, and unmatched codes rank
        // 7, above UNKNOWN. Ties fall back to code string order.
        if (this.severity(other) > severity(this)) {
            return -1;
        }
        if (this.severity(other) < severity(this)) {
            return 1;
        }
        return this.getCode().compareTo(other.getCode());
    }

    public OnDemandStatus replaceCode(String code) {
        return new OnDemandStatus(code, this.description);
    }

    public boolean isRunning() {
        // Matches only the exact codes EXECUTING and UNKNOWN.
        return EXECUTING.code.equals(code) || "UNKNOWN".equals(code);
    }

    public OnDemandStatus addDescription(String description) {
        StringBuffer sb = new StringBuffer();
        // Appends only text that differs from the whole current description. For example, "a"+"a"
        // stays "a", ""+"b" gives "b", and "a"+"b" gives "a; b".
        boolean change = (StringUtils.hasText(description) && !this.description.equals(description)) ? true : false;
        if (StringUtils.hasText(this.description)) {
            sb.append(this.description);
            if (change) {
                sb.append("; ");
            }
        }
        if (change) {
            sb.append(description);
        }
        return new OnDemandStatus(this.code, sb.toString());
    }

    private int severity(OnDemandStatus other) {
        if (other.code.startsWith(EXECUTING.code)) {
            return 1;
        }
        if (other.code.startsWith(COMPLETED.code)) {
            return 2;
        }
        if (other.code.startsWith(NOOP.code)) {
            return 3;
        }
        if (other.code.startsWith(STOPPED.code)) {
            return 4;
        }
        if (other.code.startsWith(FAILED.code)) {
            return 5;
        }
        if (other.code.startsWith(UNKNOWN.code)) {
            return 6;
        }
        return 7;
    }

    @Override
    public String toString() {
        return String.format("code=%s;description=%s", code, description);
    }

    /**
     * Compares the formatted code and description, so the same code with a different description
     * is not equal; hashCode uses the same string.
     */
    @Override
    public boolean equals(Object rhs) {
        if (rhs == null) {
            return false;
        }
        return this.toString().equals(rhs.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
