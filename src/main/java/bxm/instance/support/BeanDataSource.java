/*
 * Acts as a DataSource that forwards connection requests to another DataSource registered as a
 * bean under a configured name. The name is set first through setDataSourceName. The first
 * getConnection call fetches the bean from LApplicationContext and caches it, and later calls
 * reuse the cached instance. Log writer calls work on a local field, while the timeout and wrapper
 * methods throw.
 */
package bxm.instance.support;

import bxm.common.util.Assert;
import bxm.container.LApplicationContext;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Beanとして登録された {@link DataSource} を参照するクラスです。
 * <p>
 * TODO 同期でないです。
 */
public class BeanDataSource implements CustomJndiDataSource, DataSource {

    /**
     * ログの出力先
     */
    protected PrintWriter logWriter = new PrintWriter(System.out);
    /**
     * 参照する {@link DataSource} のBean名
     */
    private String dataSourceName;

    /**
     * データソース対象本体。
     */
    private DataSource datasource = null;

    public BeanDataSource() {

    }


    @Override
    public void setDataSourceName(String dataSourceName) {
        // The name must have text. It is read only when the bean is first fetched, so changing it
        // after the first connection does not change which DataSource is used.
        Assert.hasText(dataSourceName);
        this.dataSourceName = dataSourceName;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (datasource == null) {
            // Fetched only on first use. A bean that is not a DataSource fails the cast with
            // ClassCastException, and a null result is reported as an IllegalArgumentException
            // naming the bean.
            datasource = (DataSource) LApplicationContext.getBean(dataSourceName);
            if(datasource == null){
                throw new IllegalArgumentException("dataSourceName " + dataSourceName + " is not registered by bean.");
            }
        }
        return datasource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (datasource == null) {
            datasource =(DataSource) LApplicationContext.getBean(dataSourceName);
            if(datasource == null){
                throw new IllegalArgumentException("dataSourceName " + dataSourceName + " is not registered by bean.");
            }
        }
        // The given credentials are passed straight to the cached DataSource.
        return datasource.getConnection(username, password);
    }
    

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {

        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {

        // Throws an unchecked exception rather than SQLException, so callers that catch only
        // SQLException see it propagate.
        throw new UnsupportedOperationException("Not supported by current DataSource");
    }

    @Override
    public int getLoginTimeout() throws SQLException {

        throw new UnsupportedOperationException("Not supported by current DataSource");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Both wrapper methods throw, including isWrapperFor, so neither ever returns a value.
        throw new SQLException("Current DataSource is not a wrapper.");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("Current DataSource is not a wrapper.");

    }
    
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("This data source does not use java.util.logging");
    }

    public String getDataSourceName() {

        return dataSourceName;
    }

}
