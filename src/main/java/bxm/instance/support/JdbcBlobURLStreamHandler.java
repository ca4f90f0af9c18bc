/*
 * Lets a java.net.URL read a binary value from a database. The handler stores a JDBC driver name,
 * URI, credentials and a resource string, and for each opened URL builds a JdbcBlobURLDataSource
 * and a JdbcBlobURLConnection from them. It is Serializable, and all of its state is strings.
 */
package bxm.instance.support;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * データベースのリソースを参照するクラスです。
 * <p>
 * {@link JdbcBlobURLDataSource} を介して {@link JdbcBlobURLConnection} を生成し、
 * データベース上のリソースにアクセスします。
 * 当クラスは {@link URL} のURLストリームハンドラとして使用できます。
 * <p>
 * 
 */
public class JdbcBlobURLStreamHandler extends URLStreamHandler implements Serializable {

    private static final long serialVersionUID = -4195660830587607161L;

    /**
     * データベースの接続用JDBCドライバ
     */
    private String driverClassName;

    /**
     * データベースの接続URI
     */
    private String uri;

    /**
     * ユーザ名
     */
    private String userName;

    /**
     * パスワード
     */
    private String password;

    /**
     * リソースストリング
     */
    private String resourceStr;

    /**
     * JDBCドライバ、URI、ユーザ名、パスワードと、リソースをやり取りするための文字列を指定し、インスタンスを構築する。
     * @param driverClassName JDBCドライバ
     * @param uri URI
     * @param userName ユーザ名
     * @param password パスワード
     * @param resourceStr リソースストリング
     */
    public JdbcBlobURLStreamHandler(String driverClassName, String uri, String userName,
            String password, String resourceStr) {
        // Values are stored as given; the driver and URI are checked only when a connection is
        // opened.
        super();
        this.driverClassName = driverClassName;
        this.uri = uri;
        this.userName = userName;
        this.password = password;
        this.resourceStr = resourceStr;
    }

    /**
     * リソースストリングを取得する。
     * @return resourceStr リソースストリング
     */
    public String getResourceString() {
        return resourceStr;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.net.URLStreamHandler#openConnection(java.net.URL)
     */
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        URLConnection conn;
        // A new data source is built on every call, so the driver class is loaded and instantiated
        // again and each URL connection gets its own JDBC connection.
        JdbcBlobURLDataSource ds = new JdbcBlobURLDataSource(this.driverClassName, this.uri, this.userName, this.password);
        conn = new JdbcBlobURLConnection(u, ds);
        // Connects here rather than lazily, so database errors show up when the URL is opened.
        // That JDBC connection is closed when the stream from getInputStream is closed, or at once
        // if opening the stream fails.
        conn.connect();

        return conn;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Driver, URI, user name and resource string are printed as stored, while the password
        // field shows only a mask or null.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[JdbcBlobURLStreamHandler:");
        buffer.append(" driverClassName: ");
        buffer.append(this.driverClassName);
        buffer.append(" uri: ");
        buffer.append(this.uri);
        buffer.append(" userName: ");
        buffer.append(this.userName);
        buffer.append(" password: ");
        // パスワードは出力しない
        buffer.append(this.password != null ? "****" : "null");
        buffer.append(" resourceStr: ");
        buffer.append(this.resourceStr);
        buffer.append("]");
        return buffer.toString();
    }
}
