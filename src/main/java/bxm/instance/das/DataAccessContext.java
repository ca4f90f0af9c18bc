/*
 * Holds the data access settings in one mutable object: handler holders, a query injector, a
 * connection wrapper, a connection logger definition, type handlers, a data source alias mapping,
 * query text injection modes and texts, Oracle module settings, result set limits and fetch sizes.
 * Each field starts at the value shown and is changed through its setter, and getters return the
 * stored references directly. The only logic is alias resolution, which falls back to the alias
 * itself, and toString, which prints each instance field but caps the two collections at ten
 * elements each.
 */
package bxm.instance.das;

import bxm.common.util.StringUtils;
import bxm.instance.config.DataAccessIdentifyInject;
import bxm.instance.config.DataAccessMonitorInject;
import bxm.instance.config.DataAccessTraceInject;
import bxm.instance.config.LimitExceededAction;
import bxm.instance.config.OracleClearModule;
import bxm.instance.config.OracleSetModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataAccessContext {

	public static final String MONITOR_TEXT_MAPPER_ID = "MAPPERID";

	/**
	 * Query Injector which injects sql text into queries.
	 */
	private QueryInjector queryInjector;
	/**
	 * DWHandler instance holder.
	 */
	private DWHandler dwHandler;
	/**
	 * IOHandler instance holder.
	 */
	private IOHandler ioHandler;
	/**
	 * Special implementation of jdbc Connection.
	 */
	private ConnectionWrapper connectionWrapper;
	/**
	 * Types handlers.
	 */
	private List<TypeHandler> typeHandlers = new ArrayList<TypeHandler>();
	/**
	 * Aliases of data sources, alias -> jndi name.
	 */
	private Map<String, String> datasourceJndiAliases = new HashMap<String, String>();

	/**
	 * Trace injection mode; like the monitor and identify modes below, it starts at its DEFAULT
	 * constant rather than null.
	 */
	private DataAccessTraceInject traceInject = DataAccessTraceInject.DEFAULT;
	/**
	 * Defines how to inject monitor text to query.
	 */
	private DataAccessMonitorInject monitorInject = DataAccessMonitorInject.DEFAULT;
	/**
	 * Monitor text to inject to query.
	 */
	private String monitorText="";
	/**
	 * Defines how to inject identifier to query.
	 */
	private DataAccessIdentifyInject identifyInject = DataAccessIdentifyInject.DEFAULT;
	/**
	 * To inject identifier prefix text to query.
	 */
	private String identifierPrefix = "";
	/**
	 * To inject identifier suffix text to query.
	 */
	private String identifierSuffix = "";
	/**
	 * additional setup parameters for native Oracle jdbc drivers.
	 */
	private OracleSetModule oracleSetMudule = OracleSetModule.DEFAULT;
	/**
	 * additional setup parameters for native Oracle jdbc drivers.
	 */
	private OracleClearModule oracleClearModule = OracleClearModule.DEFAULT;
	/**
	 * forces logging.
	 */
	private boolean forcedLogging = false;
	/**
	 * action taken when the result set limit is exceeded
	 */
	private LimitExceededAction limitExceededAction=LimitExceededAction.ERROR;
	/**
	 * negative values for unlimited (default)
	 */
	private int maxResultSet = -1;
	
	/**
	 * Connection logger definition
	 */
	private ConnectionLoggerDef connectionLoggerDef;
	
	/**
	 * Fetch size for DAS based select sql queries
	 */
	private int fetchSize = -1;
	
	/**
	 * Minimum fetch size for DAS based select sql queries
	 */
	private int minFetchSize = -1;

	/**
	 * Returns null until setQueryInjector is called, because the field has no initial value; the
	 * same holds for the dw handler, io handler, connection wrapper and connection logger
	 * definition.
	 */
	public QueryInjector getQueryInjector() {
		return queryInjector;
	}

	public void setQueryInjector(QueryInjector queryInjector) {
		this.queryInjector = queryInjector;
	}

	public DWHandler getDwHandler() {
		return dwHandler;
	}

	public void setDwHandler(DWHandler dwHandler) {
		this.dwHandler = dwHandler;
	}

	public IOHandler getIoHandler() {
		return ioHandler;
	}

	public void setIoHandler(IOHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	public ConnectionWrapper getConnectionWrapper() {
		return connectionWrapper;
	}

	public void setConnectionWrapper(ConnectionWrapper connectionWrapper) {
		this.connectionWrapper = connectionWrapper;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes the handlers this context holds.
	 */
	public List<TypeHandler> getTypeHandlers() {
		return typeHandlers;
	}

	/**
	 * Replaces the list reference; a null argument is stored as is, and toString then prints null
	 * for it.
	 */
	public void setTypeHandlers(List<TypeHandler> typeHandlers) {
		this.typeHandlers = typeHandlers;
	}

	/**
	 * Keeps the caller's map by reference, so later changes to that map are seen by
	 * resolveDataSourceJndiAlias; the map must be non-null when resolving, since the lookup calls
	 * get on it directly.
	 */
	public void setDatasourceJndiAliases(Map<String, String> aliasMap) {
		this.datasourceJndiAliases = aliasMap;
	}

	/**
	 * Returns the jndi name mapped to the alias, or the alias itself if none.
	 */
	public String resolveDataSourceJndiAlias(String alias) {
		
		// Example: with {main=jdbc/MainDS}, resolving main gives jdbc/MainDS, while resolving
		// other finds no entry and returns other unchanged; a mapped value that fails
		// StringUtils.hasText also falls back to the alias.
		String nameTo = datasourceJndiAliases.get(alias);
		if (StringUtils.hasText(nameTo)) {
			return nameTo;
		}
		return alias;
	}

	public DataAccessTraceInject getTraceInject() {
		return traceInject;
	}

	public void setTraceInject(DataAccessTraceInject traceInject) {
		this.traceInject = traceInject;
	}

	public DataAccessMonitorInject getMonitorInject() {
		return monitorInject;
	}

	public void setMonitorInject(DataAccessMonitorInject monitorInject) {
		this.monitorInject = monitorInject;
	}

	public String getMonitorText() {
		return monitorText;
	}

	public void setMonitorText(String monitorText) {
		this.monitorText = monitorText;
	}

	public DataAccessIdentifyInject getIdentifyInject() {
		return identifyInject;
	}

	public void setIdentifyInject(DataAccessIdentifyInject identifyInject) {
		this.identifyInject = identifyInject;
	}

	public String getIdentifierPrefix() {
		return identifierPrefix;
	}

	public void setIdentifierPrefix(String identifierPrefix) {
		this.identifierPrefix = identifierPrefix;
	}

	public String getIdentifierSuffix() {
		return identifierSuffix;
	}

	public void setIdentifierSuffix(String identifierSuffix) {
		this.identifierSuffix = identifierSuffix;
	}

	public OracleSetModule getOracleSetMudule() {
		return oracleSetMudule;
	}

	public void setOracleSetMudule(OracleSetModule oracleSetMudule) {
		this.oracleSetMudule = oracleSetMudule;
	}

	public OracleClearModule getOracleClearModule() {
		return oracleClearModule;
	}

	public void setOracleClearModule(OracleClearModule oracleClearModule) {
		this.oracleClearModule = oracleClearModule;
	}

	public int getMaxResultSet() {
		return maxResultSet;
	}

	/**
	 * No range check is made, so any int, including zero, is stored.
	 */
	public void setMaxResultSet(int maxResultSet) {
		this.maxResultSet = maxResultSet;
	}

	public boolean isForcedLogging() {
		return forcedLogging;
	}

	public void setForcedLogging(boolean forcedLogging) {
		this.forcedLogging = forcedLogging;
	}

	public LimitExceededAction getLimitExceededAction() {
		return limitExceededAction;
	}

	public void setLimitExceededAction(LimitExceededAction limitExceededAction) {
		this.limitExceededAction = limitExceededAction;
	}

	public ConnectionLoggerDef getConnectionLoggerDef() {
		return connectionLoggerDef;
	}

	public void setConnectionLoggerDef(ConnectionLoggerDef connectionLoggerDef) {
		this.connectionLoggerDef = connectionLoggerDef;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Stored without checks; nothing here keeps fetchSize at or above minFetchSize.
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getMinFetchSize() {
		return minFetchSize;
	}

	public void setMinFetchSize(int minFetchSize) {
		this.minFetchSize = minFetchSize;
	}

	@Override
	public String toString() {
		// Caps how many elements of the type handler list and the alias entry set are printed;
		// with 12 type handlers only the first 10 appear, and the other two are dropped with no
		// marker.
		int maxLen = 10;
		StringBuilder builder = new StringBuilder();
		builder.append("DataAccessContext [queryInjector=");
		builder.append(queryInjector);
		builder.append(", dwHandler=");
		builder.append(dwHandler);
		builder.append(", ioHandler=");
		builder.append(ioHandler);
		builder.append(", connectionWrapper=");
		builder.append(connectionWrapper);
		builder.append(", typeHandlers=");
		builder.append(typeHandlers != null ? toString(typeHandlers, maxLen)
				: null);
		builder.append(", datasourceJndiAliases=");
		// With the default HashMap, entries print as key=value in an unspecified iteration order.
		builder.append(datasourceJndiAliases != null ? toString(datasourceJndiAliases.entrySet(), maxLen) : null);
		builder.append(", traceInject=");
		builder.append(traceInject);
		builder.append(", monitorInject=");
		builder.append(monitorInject);
		builder.append(", monitorText=");
		builder.append(monitorText);
		builder.append(", identifyInject=");
		builder.append(identifyInject);
		builder.append(", identifierPrefix=");
		builder.append(identifierPrefix);
		builder.append(", identifierSuffix=");
		builder.append(identifierSuffix);
		builder.append(", oracleSetMudule=");
		builder.append(oracleSetMudule);
		builder.append(", oracleClearModule=");
		builder.append(oracleClearModule);
		builder.append(", forcedLogging=");
		builder.append(forcedLogging);
		builder.append(", limitExceededAction=");
		builder.append(limitExceededAction);
		builder.append(", maxResultSet=");
		builder.append(maxResultSet);
		builder.append(", connectionLoggerDef=");
		builder.append(connectionLoggerDef);
		builder.append(", fetchSize=");
		builder.append(fetchSize);
		builder.append(", minFetchSize=");
		builder.append(minFetchSize);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Joins up to maxLen elements of the collection inside brackets, separated by a comma and a
	 * space; an empty collection or a maxLen of zero gives [].
	 */
	private String toString(Collection<?> collection, int maxLen) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		// The loop stops at whichever comes first, the end of the collection or maxLen elements.
		// Because i counts the elements already appended, the separator goes before every element
		// but the first; for [a, b, c] with maxLen 2 the result is [a, b].
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
				&& i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}
	

}
