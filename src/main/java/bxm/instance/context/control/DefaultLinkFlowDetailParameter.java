/*
 * Holds one row of BXM_LINK_FLOW_DETAIL as a mutable bean and loads every row for a domain id and
 * link main code. The loader is an instance method, but it never touches its receiver's fields. It
 * opens a connection from the given DataSource, runs a two-parameter query ordered by LINK_SEQ,
 * builds a fresh bean for each row and returns them in that order. Any failure is logged and
 * rethrown as IllegalArgumentException, and the JDBC resources are closed on both paths.
 */
package bxm.instance.context.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLinkFlowDetailParameter {
	private Logger logger = LoggerFactory.getLogger(DefaultLinkFlowDetailParameter.class);

	/**
	 * Code values kept as string constants; nothing in this class compares its fields against
	 * them, it only stores and prints whatever the table holds.
	 */
	public static final String SINGLE_TRAN = "1TX";
	public final String NEW_TRAN = "NTX";
	public static final String  NEW_TRAN_ROLLBACK = "NTX-R";

	public static final String INPUT_MAPPING_TYPE_BYPASS = "B";
	public final String INPUT_MAPPING_TYPE_MAPPING = "M";

	public static final String INPUT_MAPPING_AUTO = "A";
	public static final String INPUT_MAPPING_RULE = "R";

	public final String OUTPUT_TYPE_BASE = "B";
	public final String OUTPUT_TYPE_SAVE = "S";
	public static final String OUTPUT_TYPE_DISCARD = "D";
	
	private String domainId;
	private String linkMainCd;
	/**
	 * Boxed Integer, but the loader fills it with ResultSet.getInt, so a SQL NULL in LINK_SEQ
	 * arrives as 0 rather than null.
	 */
	private Integer linkSeq;
	private String trxCd;
	private String tranProcCd;
	private String startYn;
	private String inputCheckYn;
	private String inputCheckCtt;
	private String inputMappingType;
	private String inputMappingCtt;
	private String outputType;
	private String linkBefCheckYn;
	private String linkAftCheckYn;
	private String linkCheckFqn;
	
	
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
	public Integer getLinkSeq() {
		return linkSeq;
	}
	public void setLinkSeq(Integer linkSeq) {
		this.linkSeq = linkSeq;
	}
	public String getTrxCd() {
		return trxCd;
	}
	public void setTrxCd(String trxCd) {
		this.trxCd = trxCd;
	}
	public String getTranProcCd() {
		return tranProcCd;
	}
	public void setTranProcCd(String tranProcCd) {
		this.tranProcCd = tranProcCd;
	}
	public String getStartYn() {
		return startYn;
	}
	public void setStartYn(String startYn) {
		this.startYn = startYn;
	}
	public String getInputCheckYn() {
		return inputCheckYn;
	}
	public void setInputCheckYn(String inputCheckYn) {
		this.inputCheckYn = inputCheckYn;
	}
	public String getInputCheckCtt() {
		return inputCheckCtt;
	}
	public void setInputCheckCtt(String inputCheckCtt) {
		this.inputCheckCtt = inputCheckCtt;
	}
	public String getInputMappingType() {
		return inputMappingType;
	}
	public void setInputMappingType(String inputMappingType) {
		this.inputMappingType = inputMappingType;
	}
	public String getInputMappingCtt() {
		return inputMappingCtt;
	}
	public void setInputMappingCtt(String inputMappingCtt) {
		this.inputMappingCtt = inputMappingCtt;
	}
	public String getOutputType() {
		return outputType;
	}
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	public String getLinkBefCheckYn() {
		return linkBefCheckYn;
	}
	public void setLinkBefCheckYn(String linkBefCheckYn) {
		this.linkBefCheckYn = linkBefCheckYn;
	}
	public String getLinkAftCheckYn() {
		return linkAftCheckYn;
	}
	public void setLinkAftCheckYn(String linkAftCheckYn) {
		this.linkAftCheckYn = linkAftCheckYn;
	}
	public String getLinkCheckFqn() {
		return linkCheckFqn;
	}
	public void setLinkCheckFqn(String linkCheckFqn) {
		this.linkCheckFqn = linkCheckFqn;
	}
	/**
	 * Prints all fourteen fields in column order; a null field appears as the text "null" through
	 * StringBuilder.append.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DefaultLinkFlowDetailParameter [domainId=");
		builder.append(domainId);
		builder.append(", linkMainCd=");
		builder.append(linkMainCd);
		builder.append(", linkSeq=");
		builder.append(linkSeq);
		builder.append(", trxCd=");
		builder.append(trxCd);
		builder.append(", tranProcCd=");
		builder.append(tranProcCd);
		builder.append(", startYn=");
		builder.append(startYn);
		builder.append(", inputCheckYn=");
		builder.append(inputCheckYn);
		builder.append(", inputCheckCtt=");
		builder.append(inputCheckCtt);
		builder.append(", inputMappingType=");
		builder.append(inputMappingType);
		builder.append(", inputMappingCtt=");
		builder.append(inputMappingCtt);
		builder.append(", outputType=");
		builder.append(outputType);
		builder.append(", linkBefCheckYn=");
		builder.append(linkBefCheckYn);
		builder.append(", linkAftCheckYn=");
		builder.append(linkAftCheckYn);
		builder.append(", linkCheckFqn=");
		builder.append(linkCheckFqn);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * The select-list order fixes the 1-based indexes read back in loadLinkFlowDetailParameters,
	 * so adding or reordering a column means changing both places. ORDER BY LINK_SEQ ASC is what
	 * makes the returned list follow the sequence.
	 */
	private final String SELECT_LINK_FLOW_DETAIL_001 = new StringBuilder().append("SELECT ")
																		   .append("DOMAIN_ID, LINK_MAIN_CD, LINK_SEQ, TRX_CD, TRAN_PROC_CD, START_YN, ")
																		   .append("INPUT_CHECK_YN, INPUT_CHECK_CTT, INPUT_MAPPING_TYPE, INPUT_MAPPING_CTT, ")
																		   .append("OUTPUT_TYPE, LINK_BEF_CHECK_YN, LINK_AFT_CHECK_YN, LINK_CHECK_FQN ")
																		   .append("FROM ")
																		   .append("BXM_LINK_FLOW_DETAIL ")
																		   .append("WHERE ")
																		   .append("DOMAIN_ID = ? AND LINK_MAIN_CD = ? ")
																		   .append("ORDER BY LINK_SEQ ASC")
																		   .toString();
	
	
	
	/**
	 * Same lookup with the domain id fixed to the literal "DEFAULT".
	 */
	public List<DefaultLinkFlowDetailParameter> loadLinkFlowDetailParameters(DataSource datasource, String linkMainCd) {
		return loadLinkFlowDetailParameters(datasource, "DEFAULT", linkMainCd);
		
	}
	
	/**
	 * Returns a list built fresh on each call, empty when no row matches, so a normal return is
	 * never null.
	 */
	public List<DefaultLinkFlowDetailParameter> loadLinkFlowDetailParameters(DataSource datasource, String domainId, String linkMainCd) {
		List<DefaultLinkFlowDetailParameter> resultList = new ArrayList<DefaultLinkFlowDetailParameter>();
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			con =  datasource.getConnection();
			pstmt = con.prepareStatement(SELECT_LINK_FLOW_DETAIL_001);
			// One counter walks the placeholders in order: domainId binds to index 1 and
			// linkMainCd to index 2.
			int i = 0;
			pstmt.setString(++i, domainId);
			pstmt.setString(++i, linkMainCd);
			
			
			
			rset = pstmt.executeQuery();
			while(rset.next()) {
				 // Reset for each row so the first read is column 1 (DOMAIN_ID), and after
				 // fourteen increments the last read is column 14 (LINK_CHECK_FQN).
				 i = 0;
				DefaultLinkFlowDetailParameter result = new DefaultLinkFlowDetailParameter();
				result.setDomainId(rset.getString(++i));
				result.setLinkMainCd(rset.getString(++i));
				result.setLinkSeq(rset.getInt(++i));
				result.setTrxCd(rset.getString(++i));
				result.setTranProcCd(rset.getString(++i));
				result.setStartYn(rset.getString(++i));
				result.setInputCheckYn(rset.getString(++i));
				result.setInputCheckCtt(rset.getString(++i));
				result.setInputMappingType(rset.getString(++i));
				result.setInputMappingCtt(rset.getString(++i));
				result.setOutputType(rset.getString(++i));
				result.setLinkBefCheckYn(rset.getString(++i));
				result.setLinkAftCheckYn(rset.getString(++i));
				result.setLinkCheckFqn(rset.getString(++i));
				resultList.add(result);
			}
			
			// The finally block still runs after this return, closing the result set, statement
			// and connection before the list reaches the caller.
			return resultList;
			
		} catch (Throwable th) {
			// Throwable is caught, so SQL errors and runtime errors alike are logged with both
			// keys and the cause, then wrapped; callers see IllegalArgumentException, never a
			// checked SQLException.
			logger.error("load link flow detail parameters for [domainId [{}] linkMainCd [{}]] is failed.", new Object[] {domainId, linkMainCd, th});
			throw new IllegalArgumentException(th);
		} finally {
			// Resources close in reverse order of opening. Each close checks for null, in case an
			// earlier step failed before the resource was created, and swallows its own exception
			// so the later closes still run.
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
