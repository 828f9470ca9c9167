/*
 * A Runnable task that asks BicLoader to check for BIC data and passes any IOException to the
 * supplied handler, while other exceptions propagate.
 */
package controllers.util;

import de.garvovio.banking.payments.api.BicLoader;

import java.io.IOException;

public final class FetchBicListScheduler implements Runnable {

  private final SchedulerThrowableHandler catcher;

  public FetchBicListScheduler(SchedulerThrowableHandler catcher) {
    this.catcher = catcher;
  }

  @Override
  public void run() {
    try {
      BicLoader.getInstance().checkForBics();
    } catch (IOException e) {
      catcher.handleThrowable(e);
    }
  }
}
