/*
 * Callback contract through which a component receives a JDBC DataSource.
 */
package bxm;

import javax.sql.DataSource;

public interface DataSourceAware {

    public void setDataSource(DataSource ds);

}
