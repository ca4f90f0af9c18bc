// Stand-in for WebSphere's unit-of-work manager interface (com.ibm.wsspi.uow.UOWManager). Only its
// presence is checked (TransactionManagerFactory detects WebSphere by it), so it declares nothing.
package com.ibm.wsspi.uow;

public interface UOWManager {
}
