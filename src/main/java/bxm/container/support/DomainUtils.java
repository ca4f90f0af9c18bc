package bxm.container.support;

import bxm.request.ContextHeader;
import bxm.request.EnableDomainContextHeader;

public class DomainUtils {

	/**
	 * Framework instance에 설정된 domain id를 가져온다. 이는 프레임워크 기동시 설정된 domain id가 리턴된다.
	 * @return String 프레임워크 기동시 설정된 domain id
	 */
	public static String getInstanceDomainId() {
		// This assumes the container was set first. Otherwise getApplicationContainer returns null
		// here.
		return ApplicationContainerUtils.getApplicationContainer().getDomainId();
	}
	
	/**
	 * ContextHeader에 설정된 도메인 ID를 참조하여 값을 제공한다.
	 * 도메인을 지원하지 않는 header인 경우 "DEFAULT"를 리턴한다.
	 */
	public static String getDomainId(ContextHeader header) {
		
		// Any other header, including null, is not an EnableDomainContextHeader and falls back to
		// "DEFAULT".
		if( header instanceof EnableDomainContextHeader ) {
			EnableDomainContextHeader enableDomainHeader	= (EnableDomainContextHeader) header;
			
			return enableDomainHeader.getDomainId();
		}
		
		return "DEFAULT";
	}
}
