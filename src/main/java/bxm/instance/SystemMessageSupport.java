package bxm.instance;

/**
 * BXM에서 Exception을 상속 받은 Exception들에 이 Interface를 확장 구현한다.<br>
 * bxm.common.instance.message MessageSourceType을 Override해서 각 Exception을 정의할 수 있다.<br>
 *
 */
public interface SystemMessageSupport {
	
	/**
	 * bxm.common.instance.message Configuration에 설정 된 MessageSourceType에 정의된 messageCode<br>
	 */
	String getMessageCode();
	
	/**
	 * MessageSourceType resolve에서 치환에 사용될 인자값들<br>
	 * @return Object []
	 */
	@Deprecated
	Object[] getResolveArguments();

	/**
	 * MessageSourceType 정의와 Exception 정의를 비교하기 위해 사용된다.<br>
	 * (bxm.common.instance.message Configuration에 있는 Exception이 SystemMessageSupport 구현되었는지 체크하기 위해 인자를 생성.)<br>
	 * application error에 표현될 arguments 생성
	 * @return Object []
	 */
	Object[] getBasicArguments();

	/**
	 * Application Error에 표시될 arguments 정의.<br>
	 * Exception 생성 시, class에 구성된 details를 arguments로 전달(bxm.common.instance.message Configuration에 있는 Exception이 SystemMessageSupport 구현되었는지 체크하기 위해 인자를 생성.)<br>
	 * 각 exception에 상세정보를 String list로 구성.(Application Error 화면에 표시하기 위해)
	 * @return Object []
	 */
	Object[] getDetailArguments();
	
}
