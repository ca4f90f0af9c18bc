package bxm.instance.loader.resource;

import java.util.Comparator;
import java.util.Map;

/**
 * Strategy for pattern-based path matching. The pattern syntax is defined by each implementation.
 */
public interface PathMatcher {
	
	
	/**
	 * Whether the given string is treated as a pattern rather than a literal path.
	 */
	boolean isPattern( String path );

	/**
	 * 주어진 경로가 지정 된 패턴과 일치하는지 여부를 확인한다.
	 * @param pattern 비교할 패턴
	 * @param path 대상 문자열
	 * @return 매칭 여부
	 */
	boolean match( String pattern, String path );

	/**
	 * 주어진 path이 지정된 패턴과의 부분 일치하는지 판단한다.
	 * @param pattern 비교할 패턴
	 * @param path 대상 문자열
	 * @return 매칭 여부
	 */
	boolean matchStart( String pattern, String path );

	/**
	 * 주어진 경로에서 패턴과 일치하는 부분을 추출한다.
	 * @param pattern 비교할 패턴
	 * @param path 주어진 경로
	 * @return 추출된 경로
	 */
	String extractPathWithinPattern( String pattern, String path );

	/**
	 * 주어진 URI 템플릿을 일치시킨다. URI경로이고 URI 변수와 값의 매핑을 반환하다.
	 * @param pattern URI 템플릿
	 * @param path 주어진 경로
	 * @return URI 변수와 값의 매핑
	 */
	Map<String, String> extractUriTemplateVariables( String pattern, String path );

	/**
	 * Comparator for ordering patterns with respect to the given path.
	 */
	Comparator<String> getPatternComparator( String path );

	/**
	 * 지정한 패턴에 따라서 제공되는 패턴을 조합한다.
	 * @return 조합된 패턴
	 */
	String combine( String pattern1, String pattern2 );
	
}
