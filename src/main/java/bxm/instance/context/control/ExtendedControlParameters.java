/*
 * Loads one service operation's control settings from the BXM_SERVICE_CONTROL table and keeps each
 * loaded instance in a static map keyed by application, service and operation names joined with
 * dots. The settings are a lock flag, availability and suspend time windows, log levels chosen by
 * remote address, and auth, audit, suspend and forced transaction flags. A caller creates an
 * instance and calls loadControlParameters first. On a cache hit the instance copies the loaded
 * fields from the cached one; on a miss it sets defaults, overlays the first matching row and puts
 * itself into the map. The getters then read those fields, and getAppliedLogLevel matches a dotted
 * four-part address against up to three wildcard patterns; cached entries stay until a clearCache
 * method removes them.
 */
package bxm.instance.context.control;

import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.request.ContextHeader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BXM Server Control Parameters Implementation Class. Loads service control
 * parameters from the database and caches them in a static map.
 */
@Deprecated
public class ExtendedControlParameters implements CachedControlParameters {

    /**
     * Per-instance logger; toString prints it, and equals and hashCode leave it out.
     */
    private Logger logger = LoggerFactory
            .getLogger(ExtendedControlParameters.class);

    /**
     * Shared by every instance: maps "application.service.operation" to the instance that loaded
     * that key. The synchronized wrapper makes each get, put and remove atomic on its own, but the
     * lookup and the later put are separate calls, so two concurrent misses on one key both query
     * the table and the second put replaces the first.
     */
    private static Map<String,ExtendedControlParameters> cachedControlParameters = Collections
            .synchronizedMap(new HashMap<String, ExtendedControlParameters>());

    /** SQL */
    private static final String LOAD_CONTROL_PARAMS_SQL =  //
            "SELECT APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, " //
                    + " TRAN_LOCK, TRAN_AVAILABLE_BEGIN, TRAN_AVAILABLE_END, TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END, " //
                    + " LOGLEVEL, REMOTE_ADDR_PATTERN1, REMOTE_ADDR_PATTERN2, REMOTE_ADDR_PATTERN3, " //
                    + " PATTERN_APPLY_LOGLEVEL1, PATTERN_APPLY_LOGLEVEL2, PATTERN_APPLY_LOGLEVEL3, " //
                    + " AUTH_CHECK, AUDIT_LEVEL, BRAN_SUSPEND, " //
                    + " FRCD_TRANSACTIONAL, FRCD_TIMEOUT " //
                    + " FROM BXM_SERVICE_CONTROL " //
                    + " WHERE APPLICATION_NAME = ? " //
                    + " AND SERVICE_NAME = ? AND OPERATION_NAME= ? ";

    /** APPLICATION_NAME */
    private String applicationName;

    /** SERVICE_NAME */
    private String serviceName;

    /** OPERATION_NAME */
    private String operationName;

    /** TRAN_LOCK */
    private boolean trLock;

    /** TRAN_AVAILABLE_BEGIN */
    private Date tranAvailalbeBegin;

    /** TRAN_AVAILABLE_END */
    private Date tranAvailableEnd;

    /** TRAN_SUSPEND_BEGIN */
    private Date tranSuspendBegin;

    /** TRAN_SUSPEND_END */
    private Date tranSuspendEnd;

    /** LOGLEVEL */
    private ApplicationLogLevel defaultLogLevel;

    /** REMOTE_ADDR_PATTERN1,2,3 */
    private Pattern[][] remoteAddrPatterns = new Pattern[0][0];

    /** PATTERN_APPLY_LOGLEVEL1,2,3 */
    private ApplicationLogLevel[] applyLogLevels = new ApplicationLogLevel[0];

    /** AUTH_CHECK */
    private boolean authCheck;

    /** AUDIT_LEVEL */
    private String auditLevelString;

    /** BRAN_SUSPEND */
    private boolean branSuspend;

    /** FRCD_TRANSACTIONAL */
    private boolean forcedTransactional;

    /** FRCD_TIMEOUT */
    private int forcedTimeout = -1;

    /**
     * format for parse string.
     */
    private DateFormat dateForm = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadControlParameters(DataSource datasource,
            String applicationName, String serviceName, String operationName) {

        // validate parameter
        Assert.notNull(datasource, "datasource can not be null.");
        // The three names form both the cache key and the query's bind values, and these checks
        // run before any cache lookup or database access.
        Assert.hasText(applicationName, "applicationName can not be null or empty.");
        Assert.hasText(serviceName, "serviceName can not be null or empty.");
        Assert.hasText(operationName, "operationName can not be null or empty.");

        // 1.Check if we have cached information regarding this control
        // information

        // get cached if it exists.
        ExtendedControlParameters cachedParameters = null;
        // The key joins the names with dots, e.g. application "A", service "S", operation "Op"
        // gives "A.S.Op"; clearCache(String, String, String) builds the same string, so the two
        // must stay in step.
        if ((cachedParameters = cachedControlParameters.get(applicationName + "."
                + serviceName + "." + operationName)) != null) {
            // On a hit the table is not read and no connection is taken from the datasource.
            useCachedParams(cachedParameters);
            // if control parameter exists in cache, we think it is valid.
        } else {
            // db access if not found in cache.

            // 2. Set up default parameters
            useDefaultParams(applicationName, serviceName, operationName);

            // prepare definition
            Connection con = null;
            // Each resource is left null until it is opened, so the finally block closes only what
            // was actually created.
            PreparedStatement pstmt = null;
            ResultSet rset = null;

            try {
                // A new connection is taken for each cache miss and is closed in the finally
                // block.
                con = datasource.getConnection();
                pstmt = con.prepareStatement(LOAD_CONTROL_PARAMS_SQL);
                // Bind order follows the three placeholders in the WHERE clause: application,
                // service, operation.
                pstmt.setString(1, applicationName);
                pstmt.setString(2, serviceName);
                pstmt.setString(3, operationName);
                // Only the first row is read. With no row the defaults stay and the instance is
                // still cached, so an absent row is remembered just as a found one is.
                rset = pstmt.executeQuery();

                // 3. If a row is found; use these values else just use the
                // default
                // values we have already setup
                if (rset.next()) {
                    // These overwrite the caller's names with the row's; the WHERE clause selects
                    // on equality, so they normally come back the same.
                    this.applicationName = rset.getString(1);
                    this.serviceName = rset.getString(2);
                    this.operationName = rset.getString(3);

                    // Convert the TRAN_LOCK from an int to a boolean
                    int check = rset.getInt(4);
                    // JDBC getInt returns 0 for SQL NULL, so a NULL TRAN_LOCK reads as unlocked,
                    // the same as 0; any nonzero value locks.
                    if (check != 0) {
                        trLock = true;
                    } else {
                        trLock = false;
                    }

                    // Columns 5 to 8 are read as text, and each non-blank one replaces the
                    // matching default from useDefaultParams, so a row may override only some of
                    // the four window bounds.
                    String dateStr = rset.getString(5);
                    // SimpleDateFormat keeps parse state between calls and is not thread-safe, so
                    // each parse holds its monitor. The value is read as yyyyMMddHHmm. The format
                    // is lenient by default, so out-of-range fields roll over. A null or blank
                    // value keeps the default; a non-numeric value throws and ends the row read.
                    if (StringUtils.hasText(dateStr))
                    synchronized (dateForm) {
                        tranAvailalbeBegin = dateForm.parse(dateStr);
                    }

                    dateStr = rset.getString(6);
                    if (StringUtils.hasText(dateStr))
                    synchronized (dateForm) {
                        tranAvailableEnd = dateForm.parse(dateStr);
                    }

                    dateStr = rset.getString(7);
                    if (StringUtils.hasText(dateStr))
                    synchronized (dateForm) {
                        tranSuspendBegin = dateForm.parse(dateStr);
                    }

                    dateStr = rset.getString(8);
                    if (StringUtils.hasText(dateStr))
                    synchronized (dateForm) {
                        tranSuspendEnd = dateForm.parse(dateStr);
                    }

                    // The name is upper-cased and looked up among the ApplicationLogLevel
                    // constants. An unknown name is logged and leaves defaultLogLevel as it was,
                    // which on a new instance is null because useDefaultParams does not set it.
                    String logLevel = rset.getString(9);
                    if (StringUtils.hasText(logLevel)) {
                        try {
                            defaultLogLevel = Enum.valueOf(
                                    ApplicationLogLevel.class,
                                    logLevel.toUpperCase());
                        } catch (IllegalArgumentException ie) {
                            logger.warn(
                                    "can not apply registered service [{}/{}/{}] default loglevel.",
                                    applicationName, serviceName, operationName, ie);
                        }
                    }

                    // Collects (pattern, level) pairs from three column pairs: 10 with 13, 11 with
                    // 14, 12 with 15. A pair is kept only when both sides have text, so a pattern
                    // without a level, or a level without a pattern, is dropped silently; list
                    // order later sets match priority.
                    List<String[]> applyServiceLogLevelPatterns = new ArrayList<String[]>();
                    String pattern = rset.getString(10);
                    logLevel = rset.getString(13);
                    if (StringUtils.hasText(pattern)
                            && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern,
                                logLevel });
                    }
                    pattern = rset.getString(11);
                    logLevel = rset.getString(14);
                    if (StringUtils.hasText(pattern)
                            && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern,
                                logLevel });
                    }
                    pattern = rset.getString(12);
                    logLevel = rset.getString(15);
                    if (StringUtils.hasText(pattern)
                            && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern,
                                logLevel });
                    }
                    // Replaces both arrays outright, with empty ones when no pair survives, so
                    // once a row is found, patterns from any earlier load on this instance do not
                    // remain.
                    resetServiceLogLevelPatterns(applyServiceLogLevelPatterns);

                    // auth check
                    check = rset.getInt(16);
                    // Same NULL-as-0 rule: a NULL AUTH_CHECK turns the check off.
                    if (check != 0) {
                        authCheck = true;
                    } else {
                        authCheck = false;
                    }
                    // Copied as read, so a NULL AUDIT_LEVEL replaces the default "N" with null.
                    auditLevelString = rset.getString(17);

                    // suspend
                    check = rset.getInt(18);
                    // Nonzero BRAN_SUSPEND sets the flag; NULL reads as 0 and clears it.
                    if (check != 0) {
                        branSuspend = true;
                    } else {
                        branSuspend = false;
                    }

                    // forcedTransactional
                    check = rset.getInt(19);
                    // NULL in FRCD_TRANSACTIONAL or FRCD_TIMEOUT reads as 0; for the timeout that
                    // gives 0 rather than the -1 default, since getInt alone cannot report NULL.
                    if (check != 0) {
                        forcedTransactional = true;
                    } else {
                        forcedTransactional = false;
                    }

                    // forcedTimeout
                    forcedTimeout = rset.getInt(20);

                }
            } catch (Exception e) {
                // The failure is logged and the instance is not cached, so the next call loads
                // again. This instance holds row values read before the failure and defaults for
                // the rest.
                logger.warn(
                        " load service control parameters for [{}/{}/{}]is failed.",
                        applicationName, serviceName, operationName, e);
                // The finally block still runs before this return, so the result set, statement
                // and connection are closed on failure too.
                return;
            } finally {
                // Closed in reverse order of opening, each in its own try so a failing close does
                // not skip the ones after it; close errors are ignored.
                if (rset != null) {
                    try {
                        rset.close();
                    } catch (Exception e) {
                    }
                }

                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                    }
                }

                if (con != null) {
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
                }
            }

            // 4. Cache the information for further use
            cachedControlParameters.put(applicationName + "." + serviceName + "."
                    + operationName, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationLogLevel getAppliedLogLevel(String remoteAddr) {
        // A null or blank address cannot match a pattern, so the default level is returned, which
        // may be null when no row set one.
        if (!StringUtils.hasText(remoteAddr)) {
            return defaultLogLevel;
        }

        // The address is split on dots and compared part by part; an address that does not split
        // into exactly four parts skips every entry and gets the default.
        String[] addrTokens = StringUtils.tokenizeToStringArray(remoteAddr, ".");
        // Entries are tried in column order 1, 2, 3, and the first whose four patterns all match
        // wins.
        for (int i = 0; i < remoteAddrPatterns.length; i++) {
            Pattern[] patterns = remoteAddrPatterns[i];
            if (patterns.length == 4 && addrTokens.length == 4) {
                if (patterns[0].matcher(addrTokens[0]).matches()
                        && patterns[1].matcher(addrTokens[1]).matches()
                        && patterns[2].matcher(addrTokens[2]).matches()
                        && patterns[3].matcher(addrTokens[3]).matches()) {
                    // resetServiceLogLevelPatterns adds a level and a pattern set together, so
                    // both arrays have the same length and index i has a level; the length check
                    // returns null should they ever differ.
                    return applyLogLevels.length > i ? applyLogLevels[i] : null;
                }
            }
        }
        // No entry matched, so the row's LOGLEVEL applies.
        return defaultLogLevel;
    }

    /**
     * Compiles each (address pattern, level) pair into four per-part regexes and rebuilds
     * remoteAddrPatterns and applyLogLevels from the pairs that succeed, keeping index i of one
     * aligned with index i of the other; a failing pair is logged and skipped without affecting
     * the rest.
     */
    private void resetServiceLogLevelPatterns(
            List<String[]> applyServiceLogLevelPatterns) {
        List<Pattern[]> patternsToUse = new ArrayList<Pattern[]>();
        List<ApplicationLogLevel> levelsToUse = new ArrayList<ApplicationLogLevel>();
        for (String[] pair : applyServiceLogLevelPatterns) {
            try {
                List<Pattern> patterns = new ArrayList<Pattern>();
                String[] applyTokens = StringUtils.tokenizeToStringArray(pair[0],
                        ".");
                // A pattern needs exactly four dotted parts; e.g. "10.20.*" has three and is
                // skipped with a warning while the other pairs still apply.
                if (applyTokens.length != 4) {
                    logger.warn("can not apply registered service [{}/{}/{}] " //
                            + "pattern[{}] loglevel.",//
                            applicationName, serviceName, operationName, pair[0]);
                    continue;
                }

                for (String token : applyTokens) {
                    // Only "*" becomes a one-to-three-digit group; every other character goes to
                    // the regex compiler as written, so a part like "1[0-9]" acts as a regex and a
                    // malformed part throws PatternSyntaxException, caught below.
                    patterns.add(Pattern.compile(StringUtils.replace(token, "*",
                            "(\\d{1,3})")));
                }
                // The level is parsed before either list changes and the pattern set is added
                // right after, so an unknown level name (IllegalArgumentException) or a bad regex
                // drops the whole pair and both lists stay aligned.
                levelsToUse
                        .add(Enum.valueOf(ApplicationLogLevel.class,
                                pair[1].toUpperCase()));
                patternsToUse.add(patterns.toArray(new Pattern[patterns.size()]));
            } catch (Throwable th) {
                logger.warn("can not apply registered service [{}/{}/{}] "
                        + "pattern loglevel.", applicationName, serviceName,
                        operationName, th);
            }
        }
        // Both fields get fresh arrays instead of being changed in place, so an instance that took
        // the old arrays through useCachedParams keeps them unchanged.
        applyLogLevels = levelsToUse.toArray(new ApplicationLogLevel[levelsToUse
                .size()]);
        remoteAddrPatterns = patternsToUse
                .toArray(new Pattern[patternsToUse.size()][]);
    }

    /**
     * Fill local control parameter from cached control parameter.
     * 
     * @param cachedParams cached control parameters
     */
    private void useCachedParams(ExtendedControlParameters cachedParams) {
        // References are copied, not the objects: the Date values and both arrays are shared with
        // the cached instance, so changing a Date returned by a getter shows in every instance
        // loaded from that entry. The logger and dateForm are not copied.
        this.applicationName = cachedParams.applicationName;
        this.serviceName = cachedParams.serviceName;
        this.operationName = cachedParams.operationName;
        this.trLock = cachedParams.trLock;
        this.tranAvailalbeBegin = cachedParams.tranAvailalbeBegin;
        this.tranAvailableEnd = cachedParams.tranAvailableEnd;
        this.tranSuspendBegin = cachedParams.tranSuspendBegin;
        this.tranSuspendEnd = cachedParams.tranSuspendEnd;
        this.authCheck = cachedParams.authCheck;
        this.auditLevelString = cachedParams.auditLevelString;
        this.branSuspend = cachedParams.branSuspend;
        this.defaultLogLevel = cachedParams.defaultLogLevel;
        this.remoteAddrPatterns = cachedParams.remoteAddrPatterns;
        this.applyLogLevels = cachedParams.applyLogLevels;
        this.forcedTimeout = cachedParams.forcedTimeout;
        this.forcedTransactional = cachedParams.forcedTransactional;
    }

    /**
     * Setup the default control parameters in case a row does not exist
     */
    private void useDefaultParams(String applicationName, String serviceName,
            String operationName) {
        // Resets names, dates and flags but not defaultLogLevel, remoteAddrPatterns or
        // applyLogLevels, so with no row those stay null and empty on a new instance and
        // getAppliedLogLevel returns null.
        this.applicationName = applicationName;
        this.serviceName = serviceName;
        this.operationName = operationName;
        this.trLock = false;

        // The availability window spans from the earliest to the latest value these yyyyMMddHHmm
        // strings give, and the suspend window begins and ends at the same far-future instant. All
        // four parses share one try, so a failure skips the remaining assignments and leaves those
        // dates as they were.
        try {
            synchronized (dateForm) {
                tranAvailalbeBegin = dateForm.parse("000101010101");
            }
            synchronized (dateForm) {
                tranAvailableEnd = dateForm.parse("999912302359");
            }
            synchronized (dateForm) {
                this.tranSuspendBegin = dateForm.parse("999912302359");
            }
            synchronized (dateForm) {
                this.tranSuspendEnd = dateForm.parse("999912302359");
            }
        } catch (Exception e) {
        }
        
        this.authCheck = false;
        // Audit level defaults to "N"; a found row always overwrites it, even with null.
        this.auditLevelString = "N";
        this.branSuspend = false;
        
        // -1 is the no-row value; a found row always replaces it.
        this.forcedTimeout = -1;
        this.forcedTransactional = false;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public boolean isTrLock() {
        return trLock;
    }

    @Override
    public Date getTranAvailalbeBegin() {
        // Returns the stored Date itself, which may be shared with the cache entry and other
        // instances.
        return tranAvailalbeBegin;
    }

    @Override
    public Date getTranAvailableEnd() {
        return tranAvailableEnd;
    }

    @Override
    public Date getTranSuspendBegin() {
        return tranSuspendBegin;
    }

    @Override
    public Date getTranSuspendEnd() {
        return tranSuspendEnd;
    }

    @Override
    public boolean isAuthCheck() {
        return authCheck;
    }

    @Override
    public String getAuditLevelString() {
        return auditLevelString;
    }

    @Override
    public boolean isBranSuspend() {
        return branSuspend;
    }

    /**
     * @return the forcedTransactional
     */
    @Override
    public boolean isForcedTransactional() {
        return forcedTransactional;
    }

    /**
     * @return the forcedTimeout
     */
    @Override
    public int getForcedTimeout() {
        // -1 when no row was found, 0 when the row's column is NULL.
        return forcedTimeout;
    }

    @Override
    public void clearCache(String applicationName, String serviceName,
            String operationName) {
        // The key is built as in loadControlParameters; instances already loaded keep their copied
        // values, and only the next load for this key queries the table.
        logger.debug("clearing control parameter cache for {}/{}/{}",
                applicationName, serviceName, operationName);
        cachedControlParameters
                .remove(applicationName + "." + serviceName + "." + operationName);
    }

    @Override
    public void clearCache() {
        logger.debug("clearing control parameter cache");
        // Empties the shared map for every key, so each key's next load queries the table again.
        cachedControlParameters.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Covers every loaded field but not logger or dateForm, matching equals; 1231 and 1237 are
        // the usual boolean hash values. The patterns term hashes the inner Pattern arrays by
        // identity, so two instances agree on it only when they share those arrays, as a cache
        // entry and its copies do.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((applicationName == null) ? 0 : applicationName.hashCode());
        result = prime * result + Arrays.hashCode(applyLogLevels);
        result = prime * result
                + ((auditLevelString == null) ? 0 : auditLevelString.hashCode());
        result = prime * result + (authCheck ? 1231 : 1237);
        result = prime * result + (branSuspend ? 1231 : 1237);
        result = prime * result
                + ((defaultLogLevel == null) ? 0 : defaultLogLevel.hashCode());
        result = prime * result + forcedTimeout;
        result = prime * result + (forcedTransactional ? 1231 : 1237);
        result = prime * result
                + ((operationName == null) ? 0 : operationName.hashCode());
        result = prime * result + Arrays.hashCode(remoteAddrPatterns);
        result = prime * result
                + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + (trLock ? 1231 : 1237);
        result = prime * result
                + ((tranAvailableEnd == null) ? 0 : tranAvailableEnd.hashCode());
        result = prime * result
                + ((tranAvailalbeBegin == null) ? 0 : tranAvailalbeBegin.hashCode());
        result = prime * result
                + ((tranSuspendBegin == null) ? 0 : tranSuspendBegin.hashCode());
        result = prime * result
                + ((tranSuspendEnd == null) ? 0 : tranSuspendEnd.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the same fields as hashCode; defaultLogLevel is an enum, so comparing with !=
        // tests identity correctly.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExtendedControlParameters other = (ExtendedControlParameters) obj;
        if (applicationName == null) {
            if (other.applicationName != null)
                return false;
        } else if (!applicationName.equals(other.applicationName))
            return false;
        if (!Arrays.equals(applyLogLevels, other.applyLogLevels))
            return false;
        if (auditLevelString == null) {
            if (other.auditLevelString != null)
                return false;
        } else if (!auditLevelString.equals(other.auditLevelString))
            return false;
        if (authCheck != other.authCheck)
            return false;
        if (branSuspend != other.branSuspend)
            return false;
        if (defaultLogLevel != other.defaultLogLevel)
            return false;
        if (forcedTimeout != other.forcedTimeout)
            return false;
        if (forcedTransactional != other.forcedTransactional)
            return false;
        if (operationName == null) {
            if (other.operationName != null)
                return false;
        } else if (!operationName.equals(other.operationName))
            return false;
        // Arrays.equals compares the inner Pattern arrays with equals, which for arrays is
        // identity, so equal pattern text compiled separately compares unequal, while an instance
        // and one copied from it by useCachedParams compare equal.
        if (!Arrays.equals(remoteAddrPatterns, other.remoteAddrPatterns))
            return false;
        if (serviceName == null) {
            if (other.serviceName != null)
                return false;
        } else if (!serviceName.equals(other.serviceName))
            return false;
        if (trLock != other.trLock)
            return false;
        if (tranAvailableEnd == null) {
            if (other.tranAvailableEnd != null)
                return false;
        } else if (!tranAvailableEnd.equals(other.tranAvailableEnd))
            return false;
        if (tranAvailalbeBegin == null) {
            if (other.tranAvailalbeBegin != null)
                return false;
        } else if (!tranAvailalbeBegin.equals(other.tranAvailalbeBegin))
            return false;
        if (tranSuspendBegin == null) {
            if (other.tranSuspendBegin != null)
                return false;
        } else if (!tranSuspendBegin.equals(other.tranSuspendBegin))
            return false;
        if (tranSuspendEnd == null) {
            if (other.tranSuspendEnd != null)
                return false;
        } else if (!tranSuspendEnd.equals(other.tranSuspendEnd))
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints every field, including the logger and dateForm.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ExtendedControlParameters:");
        buffer.append(" logger: ");
        buffer.append(logger);
        buffer.append(" applicationName: ");
        buffer.append(applicationName);
        buffer.append(" serviceName: ");
        buffer.append(serviceName);
        buffer.append(" operationName: ");
        buffer.append(operationName);
        buffer.append(" trLock: ");
        buffer.append(trLock);
        buffer.append(" tranAvailalbeBegin: ");
        buffer.append(tranAvailalbeBegin);
        buffer.append(" tranAvailableEnd: ");
        buffer.append(tranAvailableEnd);
        buffer.append(" tranSuspendBegin: ");
        buffer.append(tranSuspendBegin);
        buffer.append(" tranSuspendEnd: ");
        buffer.append(tranSuspendEnd);
        buffer.append(" defaultLogLevel: ");
        buffer.append(defaultLogLevel);
        // remoteAddrPatterns
        buffer.append(" { ");
        for (int i0 = 0; remoteAddrPatterns != null && i0 < remoteAddrPatterns.length; i0++) {
            // The inner bound uses entry 0's length; every entry built by
            // resetServiceLogLevelPatterns has four patterns, so that bound fits all entries, and
            // entry 0 is read only when the outer loop runs, i.e. when it exists.
            for (int i1 = 0; remoteAddrPatterns != null && i1 < remoteAddrPatterns[0].length; i1++) {
                buffer.append(" remoteAddrPatterns[" + i0 + "][" + i1 + "]: ");
                buffer.append(remoteAddrPatterns[i0][i1]);
            }
        }
        buffer.append(" } ");
        // applyLogLevels
        buffer.append(" { ");
        for (int i0 = 0; applyLogLevels != null && i0 < applyLogLevels.length; i0++) {
            buffer.append(" applyLogLevels[" + i0 + "]: ");
            buffer.append(applyLogLevels[i0]);
        }
        buffer.append(" } ");
        buffer.append(" authCheck: ");
        buffer.append(authCheck);
        buffer.append(" auditLevelString: ");
        buffer.append(auditLevelString);
        buffer.append(" branSuspend: ");
        buffer.append(branSuspend);
        buffer.append(" forcedTransactional: ");
        buffer.append(forcedTransactional);
        buffer.append(" forcedTimeout: ");
        buffer.append(forcedTimeout);
        buffer.append(" dateForm: ");
        buffer.append(dateForm);
        buffer.append("]");
        return buffer.toString();
    }

    
    /* (non-Javadoc)
     * @see bxm.instance.context.control.CachedControlParameters#getAppliedLogLevel(bxm.request.ContextHeader)
     */
    @Override
    public ApplicationLogLevel getAppliedLogLevel(ContextHeader header) {
        // not supported in this deprecated implementation.
        return defaultLogLevel;
    }

    
    /* (non-Javadoc)
     * @see bxm.instance.context.control.CachedControlParameters#getLinkTrxTypeCd()
     */
    @Override
    public String getLinkTrxTypeCd() {
        // not supported in this deprecated implementation.
        return null;
    }

    
    /* (non-Javadoc)
     * @see bxm.instance.context.control.CachedControlParameters#getLinkCtrlFqn()
     */
    @Override
    public String getLinkCtrlFqn() {
        // not supported in this deprecated implementation.
        return null;
    }

}
