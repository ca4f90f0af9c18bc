package bxm.instance.support;

/**
 * Lets a DataSource be configured by name; BeanDataSource resolves that name on first connection.
 */
public interface CustomJndiDataSource {
    
    /**
     * <p>
     * 参照する{@link DataSource}の名前を設定する
     * </p>
     * 
     * @param ds
     *            {@link DataSource}の名前
     */
    public void setDataSourceName(String ds);
}
