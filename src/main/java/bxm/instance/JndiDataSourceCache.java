package bxm.instance;

import bxm.common.util.Assert;
import bxm.instance.das.DataAccessContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * jndi에서 가져온 DataSource를 보관하기 위한 클래스이다.
 * 
 */
public class JndiDataSourceCache {

    /**
     * Holds DataSources keyed by both the requested name and its alias. The method is also
     * synchronized, so one lookup runs at a time.
     */
    private Map<String, DataSource> datasources = Collections
            .synchronizedMap(new HashMap<String, DataSource>());

    /**
     * jndi datasource를 검색한다.
     * 
     * @param dsName
     *                데이터소스 명
     * @param dasCtx
     * @return datasource
     * @throws Exception
     */
    public synchronized DataSource getJndiDataSource(String dsName, DataAccessContext dasCtx)
            throws Exception {

        Assert.hasText(dsName);

        String dsAlias = null;

        // An alias exists only when a DataAccessContext is given.
        if (dasCtx != null)
            dsAlias = dasCtx.resolveDataSourceJndiAlias(dsName);

        // 캐시되었는지 검색.
        DataSource datasource = this.datasources.get(dsName);

        if (datasource != null) {

            // 캐시된경우 반환한다.
            return datasource;

        }

        // An alias equal to the name adds nothing, so it is checked only when it differs.
        if (dsAlias != null && !dsAlias.equals(dsName)) {

            if ((datasource = this.datasources.get(dsAlias)) != null) {

                // 명칭으로 캐시된경우.
                return datasource;

            }
        }

        // 찾지못했을 경우, 네이밍서비스로 부터 가져온다.
        InitialContext ctx = null;

        try {
            ctx = new InitialContext();

            try {

                // A NamingException on the name falls back to the alias. A NamingException on the
                // alias propagates to the caller.
                datasource = (DataSource) ctx.lookup(dsName);

            } catch (NamingException ne) {

                // 명칭으로 등록되었는지를 판단.

                if (dsAlias != null && !dsAlias.equals(dsName)) {

                    datasource = (DataSource) ctx.lookup(dsAlias);

                } else {
                    throw ne;
                }
            }

            // A null result is never cached, so the next call looks it up again. When the name
            // lookup fails and there is no distinct alias, the NamingException propagates.
            if (datasource != null) {

                // datasource를 cache한다. 재검색 불필요.
                this.datasources.put(dsName, datasource);

                if (dsAlias != null && !dsAlias.equals(dsName)) {

                    this.datasources.put(dsAlias, datasource);
                }
            }

            return datasource;

        } finally {
            if (ctx != null) {
                try {
                    // Close failures are ignored so they cannot hide the result or the original
                    // exception.
                    ctx.close();
                } catch (NamingException ne) {
                    // nothing more do.
                }
            }
        }
    }

}
