/*
 * Loads the control settings for one application/service/operation from a single row of
 * BXM_SERVICE_CONTROL. These cover a lock flag, available and suspend time windows, an auth check
 * flag, an audit level, a branch suspend flag, a default log level and up to three remote-address
 * log-level rules. loadControlParameters first fills this instance with defaults and then
 * overwrites them from the row. It stores the instance in a static map shared by every instance,
 * so later loads for the same key copy fields from it instead of querying.
 * getAppliedLogLevel(String) matches a four-part dotted address against patterns built by
 * resetServiceLogLevelPatterns, and clearCache drops entries so the next load queries again.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SimpleControlParameters implements CachedControlParameters {
    private Logger logger = LoggerFactory.getLogger(SimpleControlParameters.class);
    /**
     * Keyed by applicationName + "." + serviceName + "." + operationName, built the same way in
     * loadControlParameters and both clearCache methods. The synchronized wrapper makes each
     * single get, put, remove or clear atomic.
     */
    private static Map<String, SimpleControlParameters> cachedControlParameters = Collections
            .synchronizedMap(new HashMap<String, SimpleControlParameters>());
    /**
     * Column order matters: loadControlParameters reads by index 1 to 18. Pattern columns 10, 11
     * and 12 pair with log level columns 13, 14 and 15 in that order.
     */
    private static final String LOAD_CONTROL_PARAMS_SQL = "SELECT APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, "
            + " TRAN_LOCK, TRAN_AVAILABLE_BEGIN, TRAN_AVAILABLE_END, TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END, "
            + " LOGLEVEL, REMOTE_ADDR_PATTERN1, REMOTE_ADDR_PATTERN2, REMOTE_ADDR_PATTERN3, "
            + " PATTERN_APPLY_LOGLEVEL1, PATTERN_APPLY_LOGLEVEL2, PATTERN_APPLY_LOGLEVEL3, "
            + " AUTH_CHECK, AUDIT_LEVEL, BRAN_SUSPEND " + " FROM BXM_SERVICE_CONTROL "
            + " WHERE APPLICATION_NAME = ? " + " AND SERVICE_NAME = ? AND OPERATION_NAME= ? ";
    private String applicationName;
    private String serviceName;
    private String operationName;
    private boolean trLock;
    private Date tranAvailalbeBegin;
    private Date tranAvailableEnd;
    private Date tranSuspendBegin;
    private Date tranSuspendEnd;
    private ApplicationLogLevel defaultLogLevel;
    /**
     * Entry i holds four compiled patterns, one per dotted address part, and pairs with
     * applyLogLevels[i]. Both arrays start empty, so getAppliedLogLevel falls back to
     * defaultLogLevel until rules are loaded.
     */
    private Pattern[][] remoteAddrPatterns = new Pattern[0][0];
    private ApplicationLogLevel[] applyLogLevels = new ApplicationLogLevel[0];
    private boolean authCheck;
    private String auditLevelString;
    private boolean branSuspend;
    /**
     * Twelve digits: four for the year, then two each for month, day, hour and minute.
     * SimpleDateFormat keeps internal state while parsing, so every use below synchronizes on this
     * object.
     */
    private DateFormat dateForm = new SimpleDateFormat("yyyyMMddHHmm");

    @Override
    public void loadControlParameters(DataSource datasource, String applicationName, String serviceName,
            String operationName) {
        Assert.notNull(datasource, "datasource can not be null.");
        Assert.hasText(applicationName, "applicationName can not be null or empty.");
        Assert.hasText(serviceName, "serviceName can not be null or empty.");
        Assert.hasText(operationName, "operationName can not be null or empty.");

        SimpleControlParameters cachedParameters = null;
        if ((cachedParameters = cachedControlParameters.get(applicationName + "." + serviceName + "."
                + operationName)) != null) {
            // Takes the cached instance's values without touching the database, including its Date
            // objects and pattern arrays.
            useCachedParams(cachedParameters);
        } else {
            // Setting defaults first means a missing row, an empty column or a failure partway
            // through still leaves usable values for every field useDefaultParams covers.
            this.useDefaultParams(applicationName, serviceName, operationName);
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            try {
                con = datasource.getConnection();
                pstmt = con.prepareStatement(LOAD_CONTROL_PARAMS_SQL);
                pstmt.setString(1, applicationName);
                pstmt.setString(2, serviceName);
                pstmt.setString(3, operationName);
                rset = pstmt.executeQuery();
                // Only the first matching row is read. With no row, the defaults from
                // useDefaultParams stay and are cached below.
                if (rset.next()) {
                    this.applicationName = rset.getString(1);
                    this.serviceName = rset.getString(2);
                    this.operationName = rset.getString(3);
                    // JDBC getInt returns 0 for SQL NULL, so a NULL lock column reads as false;
                    // any nonzero value means locked.
                    int check = rset.getInt(4);
                    if (check != 0)
                        this.trLock = true;
                    else
                        this.trLock = false;

                    // A date column that is empty or fails to parse keeps the default set by
                    // useDefaultParams. Any other failure jumps to the outer catch. Fields already
                    // read from the row keep their values, and every later field keeps the
                    // defaults set by useDefaultParams.
                    this.tranAvailalbeBegin = parseControlDate(rset.getString(5), this.tranAvailalbeBegin);
                    this.tranAvailableEnd = parseControlDate(rset.getString(6), this.tranAvailableEnd);
                    this.tranSuspendBegin = parseControlDate(rset.getString(7), this.tranSuspendBegin);
                    this.tranSuspendEnd = parseControlDate(rset.getString(8), this.tranSuspendEnd);
                    String logLevel = rset.getString(9);
                    // The name is upper-cased before lookup, so the column's letter case does not
                    // matter. An empty or unknown name leaves defaultLogLevel as it was, and
                    // useDefaultParams never sets that field.
                    if (StringUtils.hasText(logLevel)) {
                        try {
                            this.defaultLogLevel = Enum.valueOf(ApplicationLogLevel.class, logLevel.toUpperCase());
                        } catch (IllegalArgumentException ie) {
                            logger.warn("can not apply registered service [{}/{}/{}] default loglevel.",
                                    applicationName, serviceName, operationName, ie);
                        }
                    }

                    // each remote address pattern column is paired with its own log level column
                    List<String[]> applyServiceLogLevelPatterns = new ArrayList<String[]>();

                    String pattern = rset.getString(10);
                    logLevel = rset.getString(13);
                    // A pair is kept only when both its pattern and its level have text. Pairs
                    // keep column order, so the first one that matches an address wins in
                    // getAppliedLogLevel.
                    if (StringUtils.hasText(pattern) && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern, logLevel });
                    }

                    pattern = rset.getString(11);
                    logLevel = rset.getString(14);
                    if (StringUtils.hasText(pattern) && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern, logLevel });
                    }

                    pattern = rset.getString(12);
                    logLevel = rset.getString(15);
                    if (StringUtils.hasText(pattern) && StringUtils.hasText(logLevel)) {
                        applyServiceLogLevelPatterns.add(new String[] { pattern, logLevel });
                    }

                    // Replaces both rule arrays. Pairs that fail to compile or name an unknown
                    // level are dropped there rather than failing the load.
                    this.resetServiceLogLevelPatterns(applyServiceLogLevelPatterns);

                    // Same rule as the lock flag: NULL or 0 is false, any other number is true.
                    check = rset.getInt(16);
                    if (check != 0)
                        this.authCheck = true;
                    else
                        this.authCheck = false;
                    // Stored as read, so a NULL column replaces the default "N" with null.
                    this.auditLevelString = rset.getString(17);
                    check = rset.getInt(18);
                    if (check != 0)
                        this.branSuspend = true;
                    else
                        this.branSuspend = false;
                }
            } catch (Exception e) {
                // The finally block still closes resources before this return. Because the put
                // below is skipped, the next load for this key queries again.
                logger.warn(" load service control parameters for [{}/{}/{}]is failed.", applicationName, serviceName,
                        operationName, e);
                return;
            } finally {
                // Each close has its own try so one failing close does not skip the rest. Closing
                // runs in reverse order of opening: result set, statement, connection.
                if (rset != null)
                    try {
                        rset.close();
                    } catch (Exception e) {
                    }
                if (pstmt != null)
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                    }
                if (con != null)
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
            }
            // This instance is cached even when no row matched, so later loads for the same key
            // reuse those defaults until clearCache is called; a failed query returns above
            // uncached. The get above and this put are separate steps, so two concurrent loads can
            // both query and the later put wins.
            cachedControlParameters.put(applicationName + "." + serviceName + "." + operationName, this);
        }
    }

    @Override
    public ApplicationLogLevel getAppliedLogLevel(String remoteAddr) {
        // An address with no text, or one that does not split into exactly four dotted parts (for
        // example "10.20.0"), gets the default level.
        if (!StringUtils.hasText(remoteAddr))
            return this.defaultLogLevel;

        String[] addrTokens = StringUtils.tokenizeToStringArray(remoteAddr, ".");
        if (addrTokens.length != 4)
            return this.defaultLogLevel;
        for (int i = 0; i < remoteAddrPatterns.length; i++) {
            Pattern[] patterns = remoteAddrPatterns[i];
            if (patterns.length == 4 && patterns[0].matcher(addrTokens[0]).matches()
                    && patterns[1].matcher(addrTokens[1]).matches() && patterns[2].matcher(addrTokens[2]).matches()
                    && patterns[3].matcher(addrTokens[3]).matches()) {
                // The two arrays are filled together in resetServiceLogLevelPatterns and copied
                // together in useCachedParams, so index i here picks the level stored with the
                // matched patterns.
                return this.applyLogLevels.length > i ? applyLogLevels[i] : null;
            }
        }
        return this.defaultLogLevel;
    }

    /**
     * Builds the rule arrays from pattern/level string pairs. A pattern that does not split into
     * four dotted parts is logged and skipped. An unknown level name or a token that is not a
     * valid regex is caught by the Throwable handler and skips only that pair. The fields are
     * assigned only after every pair is processed.
     */
    private void resetServiceLogLevelPatterns(List<String[]> applyServiceLogLevelPatterns) {
        List<Pattern[]> patternsToUse = new ArrayList<Pattern[]>();
        List<ApplicationLogLevel> levelsToUse = new ArrayList<ApplicationLogLevel>();
        for (String[] pair : applyServiceLogLevelPatterns) {
            try {
                List<Pattern> patterns = new ArrayList<Pattern>();
                String[] applyTokens = StringUtils.tokenizeToStringArray(pair[0], ".");
                if (applyTokens.length != 4) {
                    logger.warn("can not apply registered service [{}/{}/{}] pattern[{}] loglevel.", applicationName,
                            serviceName, operationName, pair[0]);
                    continue;
                }
                for (String token : applyTokens) {
                    // Each "*" becomes a group of one to three digits and all other token text is
                    // used as regex as it stands. With matches() needing the whole token, "1*"
                    // accepts "10" and "199" but not "1".
                    patterns.add(Pattern.compile(StringUtils.replace(token, "*", "(\\d{1,3})")));
                }
                // The level is parsed before the pattern array is added. If valueOf throws,
                // neither list grows, so their indexes stay aligned.
                levelsToUse.add(Enum.valueOf(ApplicationLogLevel.class, pair[1].toUpperCase()));
                patternsToUse.add(patterns.toArray(new Pattern[patterns.size()]));
            } catch (Throwable th) {
                logger.warn("can not apply registered service [{}/{}/{}] pattern loglevel.", applicationName,
                        serviceName, operationName, th);
            }
        }

        this.applyLogLevels = levelsToUse.toArray(new ApplicationLogLevel[levelsToUse.size()]);
        this.remoteAddrPatterns = patternsToUse.toArray(new Pattern[patternsToUse.size()][]);
    }

    /**
     * Returns defaultDate for a null or blank string, or when parsing throws ParseException
     * (logged). Otherwise returns the parsed date in the twelve-digit format.
     */
    private Date parseControlDate(String dateStr, Date defaultDate) {
        if (!StringUtils.hasText(dateStr))
            return defaultDate;
        try {
            synchronized (dateForm) {
                return dateForm.parse(dateStr);
            }
        } catch (ParseException pe) {
            logger.warn("can not apply registered service [{}/{}/{}] date [{}].", applicationName, serviceName,
                    operationName, dateStr, pe);
            return defaultDate;
        }
    }

    /**
     * Copies references, not values: this instance and the cached one share the same Date objects
     * and arrays. A caller that changes a Date from a getter changes it for every later cache hit
     * too.
     */
    private void useCachedParams(SimpleControlParameters cachedParams) {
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
    }

    /**
     * Resets names, flags, dates and the audit level. defaultLogLevel and the pattern arrays are
     * not touched. The available window runs from a moment far in the past to one far in the
     * future. The suspend window begins and ends at that same far-future moment.
     */
    private void useDefaultParams(String applicationName, String serviceName, String operationName) {
        this.applicationName = applicationName;
        this.serviceName = serviceName;
        this.operationName = operationName;
        this.trLock = false;
        // These parse fixed, well-formed strings. Any exception is swallowed, leaving the
        // remaining dates as they were.
        try {
            synchronized (dateForm) {
                this.tranAvailalbeBegin = dateForm.parse("000101010101");
            }
            synchronized (dateForm) {
                this.tranAvailableEnd = dateForm.parse("999912302359");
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
        this.auditLevelString = "N";
        this.branSuspend = false;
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

    @Override
    public boolean isForcedTransactional() {
        return false;
    }

    @Override
    public int getForcedTimeout() {
        return -1;
    }

    @Override
    public void clearCache(String applicationName, String serviceName, String operationName) {
        logger.debug("clearing control parameter cache for {}/{}/{}", applicationName, serviceName, operationName);
        cachedControlParameters.remove(applicationName + "." + serviceName + "." + operationName);
    }

    @Override
    public void clearCache() {
        logger.debug("clearing control parameter cache");
        cachedControlParameters.clear();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((applicationName == null) ? 0 : applicationName.hashCode());
        result = prime * result + ((auditLevelString == null) ? 0 : auditLevelString.hashCode());
        result = prime * result + (authCheck ? 1231 : 1237);
        result = prime * result + (branSuspend ? 1231 : 1237);
        result = prime * result + ((operationName == null) ? 0 : operationName.hashCode());
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + (trLock ? 1231 : 1237);
        result = prime * result + ((tranAvailableEnd == null) ? 0 : tranAvailableEnd.hashCode());
        result = prime * result + ((tranAvailalbeBegin == null) ? 0 : tranAvailalbeBegin.hashCode());
        result = prime * result + ((tranSuspendBegin == null) ? 0 : tranSuspendBegin.hashCode());
        result = prime * result + ((tranSuspendEnd == null) ? 0 : tranSuspendEnd.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SimpleControlParameters other = (SimpleControlParameters) obj;
        if (applicationName == null) {
            if (other.applicationName != null)
                return false;
        } else if (!applicationName.equals(other.applicationName))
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
        if (operationName == null) {
            if (other.operationName != null)
                return false;
        } else if (!operationName.equals(other.operationName))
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

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[SimpleControlParameters:");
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

        buffer.append(" authCheck: ");
        buffer.append(authCheck);

        buffer.append(" auditLevelString: ");
        buffer.append(auditLevelString);

        buffer.append(" branSuspend: ");
        buffer.append(branSuspend);

        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public ApplicationLogLevel getAppliedLogLevel(ContextHeader header) {
        return defaultLogLevel;
    }

    @Override
    public String getLinkTrxTypeCd() {
        return null;
    }

    @Override
    public String getLinkCtrlFqn() {
        return null;
    }
}
