package bxm.app;

import javax.sql.DataSource;

/**
 * Holds two DataSources, a regular one and an xa one. Neither is null-checked, and both can be
 * changed through setters after construction.
 */
public class ApplicationDataSource {

    private DataSource datasource;
    private DataSource xadatasource;

    public ApplicationDataSource(DataSource datasource, DataSource xadatasource) {
        this.datasource = datasource;
        this.xadatasource = xadatasource;
    }

    /**
     * @return the datasource
     */
    public DataSource getDatasource() {
        return datasource;
    }

    /**
     * @param datasource the datasource to set
     */
    public void setDatasource(DataSource datasource) {
        this.datasource = datasource;
    }

    /**
     * @return the xadatasource
     */
    public DataSource getXaDatasource() {
        return xadatasource;
    }

    /**
     * @param xadatasource the xadatasource to set
     */
    public void setXaDatasource(DataSource xadatasource) {
        this.xadatasource = xadatasource;
    }

}
