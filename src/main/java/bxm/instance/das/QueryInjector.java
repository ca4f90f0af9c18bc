package bxm.instance.das;

public class QueryInjector {
	public static final String DEFAULT_QUERY_INJECTOR_CLASSNAME = "bxm.das.spi.mybatis.QueryInjector";

	/**
	 * The sole constructor always overwrites this default, so passing null leaves the name null
	 * rather than falling back to the default class name.
	 */
	private String queryInjectorClassName = DEFAULT_QUERY_INJECTOR_CLASSNAME;
	
	
	/**
	 * 
	 * @param queryInjectorClassName query injector class name
	 */
	public QueryInjector(String queryInjectorClassName) {
		super();
		this.queryInjectorClassName = queryInjectorClassName;
	}
	
	/**
	 * 
	 * @return query injector class name
	 */
	public String getQueryInjectorClassName() {
		return queryInjectorClassName;
	}
	
	/**
	 * 
	 * @param queryInjectorClassName query injector class name
	 */
	public void setQueryInjectorClassName(String queryInjectorClassName) {
		this.queryInjectorClassName = queryInjectorClassName;
	}
}
