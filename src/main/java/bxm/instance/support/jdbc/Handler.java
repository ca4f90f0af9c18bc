/*
 * Exposes JdbcBlobURLStreamHandler under the class name Handler in the jdbc package, passing all
 * five constructor arguments through unchanged.
 */
package bxm.instance.support.jdbc;

import bxm.instance.support.JdbcBlobURLStreamHandler;

public class Handler extends JdbcBlobURLStreamHandler {

	private static final long serialVersionUID = -4909260796702305235L;

	public Handler(String driverClassName, String uri, String userName, String password, String resourcePath) {
		super(driverClassName, uri, userName, password, resourcePath);
	}

}
