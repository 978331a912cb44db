/*
 * Stand-in for the Niagara station's log: hands on to java.util.logging under the same name.
 * Level 0 is a plain message; higher levels are detail, loggable when the logger takes FINE.
 */
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log
{
  private final Logger logger;

  private Log(Logger logger) { this.logger = logger; }

  public static Log getLog(String name) { return new Log(Logger.getLogger(name)); }

  public void message(String msg) { logger.info(msg); }

  public void warning(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }

  public boolean isLoggable(int level)
  {
    return logger.isLoggable(level > 0 ? Level.FINE : Level.INFO);
  }
}
