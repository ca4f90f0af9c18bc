package bxm.container;

/**
 * These options are held in an OnDemandJobCommand's set, so one command can carry several.
 */
public enum OnDemandCommandOption {

    /** Start command. */
    START,
    /** Restart command. */
    RESTART,
    /** Next job with the indicated name. */
    NEXT,
    /** Suspend the job execution. */
    SUSPEND,
    /** Resume a suspended job execution. */
    RESUME,
    /** Stop the indicated job. */
    STOP,
    /** Stop all. */
    STOPALL,
    /** Forced stop of the indicated job. */
    FORCEDSTOP,
    /** Abandon the job execution. */
    ABANDON;
}
