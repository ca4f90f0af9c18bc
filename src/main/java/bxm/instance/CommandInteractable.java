/*
 * Empty marker interface that declares no methods for implementers to supply.
 */
package bxm.instance;

public interface CommandInteractable {
    
}
