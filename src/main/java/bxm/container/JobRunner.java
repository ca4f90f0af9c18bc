/*
 * Contract for running a named batch command with arguments; it may throw InvalidCommandException.
 */
package bxm.container;

import bxm.instance.InvalidCommandException;

public interface JobRunner {

  public void runBatchCommand(String command, String... arguments)
  throws InvalidCommandException;
}
