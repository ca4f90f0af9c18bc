/*
 * Reads one binary column value from a database as a URL stream: the URL's query part is run as
 * the SQL text, and its path is the column label read from the first result row. A connection
 * either comes from a DataSource when connect runs or is supplied ready-made by the caller.
 * getInputStream hands the statement, result set and connection to the returned BlobInputStream,
 * so closing that stream releases all of them. If no stream is returned, the same cleanup runs at
 * once.
 */
package bxm.instance.support;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * {@link JdbcBlobURLStreamHandler} がデータベースリソースを解析する際に、生成される {@link URLConnection} のサブクラスです。
 * <p>
 * 
 */
public class JdbcBlobURLConnection extends URLConnection {

    /**
     * データベースへの接続
     */
    private Connection conn;

    /**
     * 実行対象の命令文
     */
    private PreparedStatement pstmt;

    /**
     * 結果セット
     */
    private ResultSet rset;

    /**
     * データソース
     */
    private DataSource dataSource;

    /**
     * 指定したURLを元にインスタンスを構築する。
     * 
     * @param url
     *            URL
     * @param dataSource
     *            接続先データソース
     */
    public JdbcBlobURLConnection(URL url, DataSource dataSource) {
        super(url);
        this.dataSource = dataSource;
    }

    /**
     * 指定したURLを元にインスタンスを構築する。
     * 
     * @param url
     *            URL
     * @param conn
     *            接続先コネクション
     */
    public JdbcBlobURLConnection(URL url, Connection conn) {
        super(url);
        this.conn = conn;
        // The caller's connection is treated as already open, so connect does nothing and
        // getInputStream uses it directly.
        this.connected = true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.net.URLConnection#connect()
     */
    @Override
    public void connect() throws IOException {
        try {
            // Only the DataSource constructor sets dataSource; with a supplied connection this
            // block is skipped.
            if (dataSource != null) {
                conn = dataSource.getConnection();
                connected = true;
            }
        } catch (SQLException e) {
            // The SQLException is wrapped, keeping its cause, so callers see the IOException that
            // URLConnection declares.
            throw new IOException(e.getMessage(), e);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.net.URLConnection#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        boolean opened = false;
        try {
            if (!connected) {
                connect();
            }
            // URL.getQuery and URL.getPath return their parts verbatim, including any leading
            // slash in the path, so both must appear in the URL exactly as the SQL and the column
            // label need them.
            pstmt = this.conn.prepareStatement(this.url.getQuery());
            rset = pstmt.executeQuery();
            // Only the first row is used; any further rows are ignored, and an empty result is
            // reported as an IOException.
            if (rset.next()) {
                InputStream in = new BlobInputStream(rset.getBinaryStream(this.url.getPath()),
                        this.rset, this.pstmt, this.conn);
                opened = true;
                return in;
            } else {
                throw new IOException("resource is not found in DMBS");
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs on every failure path, including a missing row, so the statement, result set
            // and connection are not left open; fields that were never set are null and close
            // skips them.
            if (!opened) {
                new BlobInputStream(null, this.rset, this.pstmt, this.conn).close();
            }
        }
    }

    /**
     * {@link JdbcBlobURLConnection} 用のストリーム構築子
     * <p>
     * 
     */
    class BlobInputStream extends InputStream {

        /**
         * 入力ストリーム
         */
        private InputStream inStream;

        /**
         * 接続先コネクション
         */
        private Connection conn;

        /**
         * 実行対象の命令文
         */
        private PreparedStatement pstmt;

        /**
         * 結果セット
         */
        private ResultSet rset;

        /**
         * 入力ストリーム、リソース、接続オブジェクトを指定し、インスタンスを構築する。
         * 
         * @param inStream
         *            ストリーム
         * @param rset
         *            リソース
         * @param pstmt
         *            命令文
         * @param conn
         *            接続オブジェクト
         * 
         */
        BlobInputStream(InputStream inStream, ResultSet rset, PreparedStatement pstmt,
                Connection conn) {
            this.inStream = inStream;
            this.rset = rset;
            this.pstmt = pstmt;
            this.conn = conn;
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#read()
         */
        @Override
        public int read() throws IOException {
            // Only the single-byte read is overridden, so the inherited bulk read methods call it
            // once per byte.
            return this.inStream.read();
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#close()
         */
        @Override
        public void close() throws IOException {
            // The data stream is closed before the result set, statement and connection. SQL
            // errors while closing are ignored, and a connection that is already closed is left
            // alone.
            if (this.inStream != null) {
                this.inStream.close();
            }
            try {
                if (this.rset != null) {
                    try {
                        this.rset.close();
                    } catch (SQLException e) {// ignore
                    }
                }
                if (this.pstmt != null) {
                    try {
                        this.pstmt.close();
                    } catch (SQLException e) {// ignore
                    }
                }
                if (this.conn != null && !this.conn.isClosed()) {
                    this.conn.close();
                }
            } catch (SQLException se) {// ignore
            }
        }
    }
}
