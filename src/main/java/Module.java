import com.google.inject.AbstractModule;

import controllers.Setup;

/**
 * This class is a Guice module that tells Guice which bindings to create.
 */
public class Module extends AbstractModule {

  @Override
  protected void configure() {
    // Eager binding makes Guice build Setup at application start, not on first injection.
    bind(Setup.class).asEagerSingleton();
  }

}
