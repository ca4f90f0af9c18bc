/*
 * Mutable holder that RemoteOnlineExecutor fills while reading a response: it is created with the
 * expected header and item classes, then receives the parsed header and, on success, the item. The
 * fields are plain get/set properties with no checks, and item stays null whenever the item is not
 * read.
 */
package bxm.container.remote;

/**
 * RemoteOnlineExecutor 에서 원격 서비스의 응답 헤더와 응답 항목, 그리고 각각의 요구 타입을 담기 위한 클래스입니다.
 * 
 *@see RemoteOnlineExecutor 
 */
public class RemoteServiceContent<H, T> {

	private H cheader;
	private T item;
	
	private Class<H> requiredHeaderType;
	private Class<T> requiredItemType;
	
	public RemoteServiceContent(){
		
	}
	
	public RemoteServiceContent(H header, T item){
		
		this.cheader = header;
		this.item = item;
		
	}
	
	/**
	 * This is the constructor RemoteOnlineExecutor uses; header and item start null, which the
	 * JSON reader relies on to treat the first object as the header.
	 */
	public RemoteServiceContent(Class<H> headerType, Class<T> itemType){
		
		this.requiredHeaderType = headerType;
		this.requiredItemType = itemType;
		
	}
	
	public H getCheader() {
		return cheader;
	}

	public void setCheader(H header) {
		this.cheader = header;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

	public Class<H> getRequiredHeaderType() {
		return requiredHeaderType;
	}

	public void setRequiredHeaderType(Class<H> requiredHeaderType) {
		this.requiredHeaderType = requiredHeaderType;
	}

	public Class<T> getRequiredItemType() {
		return requiredItemType;
	}

	public void setRequiredItemType(Class<T> requiredItemType) {
		this.requiredItemType = requiredItemType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RemoteServiceContent [cheader=");
		builder.append(cheader);
		builder.append(", item=");
		builder.append(item);
		builder.append(", requiredHeaderType=");
		builder.append(requiredHeaderType);
		builder.append(", requiredItemType=");
		builder.append(requiredItemType);
		builder.append("]");
		return builder.toString();
	}
	
	

}
