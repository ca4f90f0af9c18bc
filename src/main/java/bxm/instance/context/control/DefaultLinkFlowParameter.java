/*
 * Holds the BXM_LINK_FLOW_MAIN row for a domain id, link main code and use flag. The same object
 * both runs the query and receives the result: loadLinkFlowParameters writes the first matching
 * row straight into its own fields, and callers then read them through the getters. When no row
 * matches, the fields keep whatever they held before the call. Any failure is logged and rethrown
 * as IllegalArgumentException, and the JDBC resources are closed in a finally block.
 */
package bxm.instance.context.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLinkFlowParameter {
	private Logger logger = LoggerFactory.getLogger(DefaultLinkFlowParameter.class);

	/**
	 * Code values kept as string constants; nothing in this class compares its fields against
	 * them.
	 */
	public final String OUTPUT_MAPPING_TYPE_MAPPING = "M";
	public static final String OUTPUT_MAPPING_TYPE_BYPASS = "B";

	public static final String OUTPUT_MAPPING_AUTO = "A";
	public static final String OUTPUT_MAPPING_RULE = "R";

	public static final String OUTPUT_CHECK = "Y";
	public final String OUTPUT_NOCHECK = "N";

	/**
	 * Set either through the setters or by loadLinkFlowParameters, which overwrites all eight
	 * together, and only when a row is found.
	 */
	private String domainId;
	private String linkMainCd;
	private String linkStartTrxCd;
	private String useYn;
	private String linkOutputMappingType;
	private String linkOutputMappingCtt;
	private String linkOutputCheckYn;
	private String linkOutputFqn;
	
	
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	public String getLinkMainCd() {
		return linkMainCd;
	}
	public void setLinkMainCd(String linkMainCd) {
		this.linkMainCd = linkMainCd;
	}
	public String getLinkStartTrxCd() {
		return linkStartTrxCd;
	}
	public void setLinkStartTrxCd(String linkStartTrxCd) {
		this.linkStartTrxCd = linkStartTrxCd;
	}
	public String getUseYn() {
		return useYn;
	}
	public void setUseYn(String useYn) {
		this.useYn = useYn;
	}
	public String getLinkOutputMappingType() {
		return linkOutputMappingType;
	}
	public void setLinkOutputMappingType(String linkOutputMappingType) {
		this.linkOutputMappingType = linkOutputMappingType;
	}
	public String getLinkOutputMappingCtt() {
		return linkOutputMappingCtt;
	}
	public void setLinkOutputMappingCtt(String linkOutputMappingCtt) {
		this.linkOutputMappingCtt = linkOutputMappingCtt;
	}
	public String getLinkOutputCheckYn() {
		return linkOutputCheckYn;
	}
	public void setLinkOutputCheckYn(String linkOutputCheckYn) {
		this.linkOutputCheckYn = linkOutputCheckYn;
	}
	public String getLinkOutputFqn() {
		return linkOutputFqn;
	}
	public void setLinkOutputFqn(String linkOutputFqn) {
		this.linkOutputFqn = linkOutputFqn;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DefaultLinkFlowParameter [domainId=");
		builder.append(domainId);
		builder.append(", linkMainCd=");
		builder.append(linkMainCd);
		builder.append(", linkStartTrxCd=");
		builder.append(linkStartTrxCd);
		builder.append(", useYn=");
		builder.append(useYn);
		builder.append(", linkOutputMappingType=");
		builder.append(linkOutputMappingType);
		builder.append(", linkOutputMappingCtt=");
		builder.append(linkOutputMappingCtt);
		builder.append(", linkOutputCheckYn=");
		builder.append(linkOutputCheckYn);
		builder.append(", linkOutputFqn=");
		builder.append(linkOutputFqn);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Three placeholders, bound in the order domainId, linkMainCd, useYn. The select-list order
	 * fixes the indexes read back in the loader. There is no ORDER BY, so if several rows match,
	 * the database decides which one comes first.
	 */
	private final String SELECT_LINK_FLOW_001 = new StringBuilder().append("SELECT ")
																	.append("DOMAIN_ID, LINK_MAIN_CD, LINK_START_TRX_CD, USE_YN, LINK_OUTPUT_MAPPING_TYPE, ")
																	.append("LINK_OUTPUT_MAPPING_CTT, LINK_OUTPUT_CHECK_YN, LINK_OUTPUT_FQN ")
																	.append("FROM ")
																	.append("BXM_LINK_FLOW_MAIN ")
																	.append("WHERE ")
																	.append("DOMAIN_ID = ? AND LINK_MAIN_CD = ? AND USE_YN = ? ")
																	.toString();
	
	/**
	 * Delegates with the domain id fixed to "DEFAULT"; the debug message is written on every call.
	 */
	public void loadLinkFlowParameters(DataSource datasource, String linkMainCd, String useYn) {
		
		logger.debug("Use default domain id as 'DEFAULT'.");
		loadLinkFlowParameters(datasource, "DEFAULT", linkMainCd, useYn);
		
	}
	
	/**
	 * Returns nothing: the outcome is read through this instance's getters. A second call on the
	 * same instance replaces the fields only if its query finds a row, so values from an earlier
	 * hit survive a later miss.
	 */
	public void loadLinkFlowParameters(DataSource datasource, String domainId, String linkMainCd, String useYn) {
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			con =   datasource.getConnection();
			pstmt = con.prepareStatement(SELECT_LINK_FLOW_001);
			int i = 0;
			pstmt.setString(++i, domainId);
			pstmt.setString(++i, linkMainCd);
			pstmt.setString(++i, useYn);
			
			rset = pstmt.executeQuery();
			// An if, not a while, so only the first row is used. With no row, the fields of a
			// fresh instance all stay null.
			if(rset.next()) {
				// Reset so reading starts at column 1; eight reads cover DOMAIN_ID through
				// LINK_OUTPUT_FQN.
				i = 0;
				this.domainId = rset.getString(++i);
				this.linkMainCd = rset.getString(++i);
				this.linkStartTrxCd = rset.getString(++i);
				this.useYn = rset.getString(++i);
				this.linkOutputMappingType = rset.getString(++i);
				this.linkOutputMappingCtt = rset.getString(++i);
				this.linkOutputCheckYn = rset.getString(++i);
				this.linkOutputFqn = rset.getString(++i);
			}
		} catch (Throwable th) {
			// Throwable is caught, so any failure, including a null datasource, is logged with all
			// three keys and rethrown wrapped in IllegalArgumentException.
			logger.error("load link flow parameters for [ domainId [{}] linkMainCd [{}] useYn [{}]]is failed.", new Object[] {domainId, linkMainCd, useYn, th});
			throw new IllegalArgumentException(th);
		} finally {
			// Resources close in reverse order of opening, skipping any left null by an earlier
			// failure and ignoring close errors so each later close still runs.
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception ignoreEx) {
					// do nothing;
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ignoreEx) {
					// do nothing;
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ignoreEx) {
					// do nothing;
				}
			}
		}
	}
}
