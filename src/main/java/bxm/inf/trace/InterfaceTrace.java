package bxm.inf.trace;

import java.util.List;

/**
 * Records interface history from a log type and free-form words, with configurable exclude
 * filters.
 */
public interface InterfaceTrace {
    
    /**
     * 지정된 입력, 출력 정보를 이용하여 인터페이스 요청 이력을 남긴다.
     * 
     * @param logType
     * @param words
     */
    public void traceInterface(int logType, String... words);

    /**
     * 추적에 대한 제외 필터를 설정한다.
     * 
     * @param regexFilter
     */
    public void setExcludeRegexFilter(List<TraceExcludeRegexPatternFilter> regexFilter);
    
}
