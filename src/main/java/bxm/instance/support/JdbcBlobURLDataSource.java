/*
 * Opens JDBC connections through DriverManager for a fixed URI, after checking that the named
 * driver class can be loaded and instantiated. The constructors can be called only from this
 * package and from subclasses. Each getConnection call opens a new connection through
 * DriverManager with no pooling. Apart from the log writer, the remaining DataSource methods
 * throw.
 */
package bxm.instance.support;

import bxm.common.util.Assert;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * データベースのリソースを参照するクラスです。
 * <p>
 * {@link JdbcBlobURLStreamHandler} が内部的に使用します。
 * <p>
 * 
 */
public class JdbcBlobURLDataSource implements DataSource {

    /**
     * ログの出力先
     */
    protected PrintWriter logWriter = new PrintWriter(System.out);

    /**
     * データベース接続URI
     */
    private String uri;

    /**
     * ユーザ名
     */
    private String username;

    /**
     * パスワード
     */
    private String password;

    /**
     * データベースとの接続に使用するJDBCドライバ、{@link DataSource} に関連した接続文字列を指定しインスタンスを構築する
     * 
     * @param driverClassName
     *            データベースとの接続に使用するJDBCドライバ
     * @param uri
     *            URI
     */
    protected JdbcBlobURLDataSource(String driverClassName, String uri){
        // Leaves username and password null; getConnection() checks both with Assert.hasText
        // before it connects.
        this(driverClassName, uri, null, null);
    }

    /**
     * データベースとの接続に使用するJDBCドライバ、{@link DataSource} に関連した接続文字列、ユーザ名、パスワードを指定しインスタンスを構築する
     * 
     * @param driverClassName
     *            データベースとの接続に使用するJDBCドライバ
     * @param uri
     *            URI
     * @param username
     *            ユーザ名
     * @param password
     *            パスワード
     */
    protected JdbcBlobURLDataSource(String driverClassName, String uri, String username,
            String password) {
        Assert.hasText(driverClassName);
        Assert.hasText(uri);
        try {
            // Loading the class runs the driver's static initializer, which is how JDBC drivers
            // usually register with DriverManager; the created instance is discarded.
            Class.forName(driverClassName).newInstance();
        } catch (Exception e) {
            // Any failure, from a missing class to a constructor error, becomes an
            // IllegalArgumentException whose message is the driver class name; the original cause
            // is not attached.
            throw new IllegalArgumentException(driverClassName);
        }
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        // Uses the credentials given at construction, and both are checked with Assert.hasText
        // first.
        Assert.hasText(username);
        Assert.hasText(password);
        return DriverManager.getConnection(this.uri, this.username, this.password);
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        Assert.hasText(username);
        Assert.hasText(password);
        
        // Ignores the stored credentials and uses the given ones against the same URI.
        return DriverManager.getConnection(this.uri, username, password);
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#getLogWriter()
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#setLoginTimeout(int)
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        // Timeouts are not supported, and this is reported with an unchecked exception rather than
        // SQLException.
        throw new UnsupportedOperationException("Not supported by current DataSource");
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#getLoginTimeout()
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException("Not supported by current DataSource");
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Current DataSource is not a wrapper.");
    }

    /*
     * (非 Javadoc)
     * 
     * @see javax.sql.DataSource#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("Current DataSource is not a wrapper.");
    }
    
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("This data source does not use java.util.logging");
    }
}
