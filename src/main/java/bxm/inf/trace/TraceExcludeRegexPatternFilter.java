package bxm.inf.trace;

import java.util.regex.Pattern;

/**
 * 추적 데이터에 대한 필터역할을 하는 클래스이다. 설정된 정규식에 대해 제외 유무를 지정한다.
 * 
 */
public class TraceExcludeRegexPatternFilter {
    
    private Pattern pattern;
    
    /**
     * 정규식 패턴을 설정한다.
     * 
     * @param patternString
     */
    public void setPattern(String patternString) {
        // An invalid expression throws PatternSyntaxException here.
        pattern = Pattern.compile(patternString);
    }

    /**
     * 설정된 패턴과의 매치 유무를 판별한다.
     * 
     * @param className
     * @return
     */
    public boolean match(String className){
        // matches() requires the whole string to match. Calling this before setPattern throws
        // NullPointerException.
        return pattern.matcher(className).matches();
    }
    
}
