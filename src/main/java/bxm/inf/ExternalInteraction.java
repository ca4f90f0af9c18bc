package bxm.inf;

/**
 * アプリケーションが外部システムとの対話を表すインタフェースです。
 * 次の種別に分類されます。
 * <ul>
 * <li>BRMS[{@link ExternalInteraction.EIS_TYPES#EIS_BRMS Brms}]実行インターフェース</li>
 * <li>Link[{@link ExternalInteraction.EIS_TYPES#EIS_LINK Link}]実行インターフェース</li>
 * <li>EAI[{@link ExternalInteraction.EIS_TYPES#EIS_EAI Eai}]実行インターフェース</li>
 * </ul>
 * 
 */
public interface ExternalInteraction {
	
	/**
	 * Values passed as type to EISExecutorFactory.getEisExecutor. UNKNOWN matches no executor
	 * there.
	 */
	interface EIS_TYPES {
		/** 規則エンジンインターフェース */
		int EIS_BRMS = 17;
		/** LINKインターフェース */
		int EIS_LINK = 18;
		/** EAIインターフェース */
		int EIS_EAI = 19; 
		
		int UNKNOWN = 0;
		
	}
	
	/**
	 * Result codes of an external call; they are distinct from the EIS_TYPES values.
	 */
	interface EIS_RETURN {
		int OK = 0;
		int CONTINUE = 1;
		int CREATED = 2;
		int ACCEPTED = 3;
		int BADREQUEST = 4;
		int NOTALLOWED = 5;
		int NOTREADY = 6;
		int TIMEOUT = 7;
		int INTERNALERROR = 8;
		int PLATFORMERROR = 9;
	}
	
}
