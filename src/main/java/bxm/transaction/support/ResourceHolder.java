package bxm.transaction.support;

/**
 * bxm/transaction/support/ResourceHolder.java
 */
public interface ResourceHolder {

	/*
	 * resource holder reseting
	 */
	void reset();

	/*
	 * resourceHolder작업후 unbind작업
	 */
	void unbound();

	/*
	 * resource holder가 비었는지 체크
	 */
	boolean isVoid();
}
