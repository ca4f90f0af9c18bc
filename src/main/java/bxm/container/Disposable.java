/*
 * Contract for objects that release their resources through dispose().
 */
package bxm.container;

public interface Disposable {
  public void dispose();
}
