/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Fills {} placeholders in order and prints to standard error; trace lines are dropped. */
public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void log(String msg) {
    print("LOG", msg, new Object[0]);
  }

  public void info(String msg) {
    print("INFO", msg, new Object[0]);
  }

  public void info(String msg, Object arg) {
    print("INFO", msg, new Object[] {arg});
  }

  public void info(String msg, Object arg1, Object arg2) {
    print("INFO", msg, new Object[] {arg1, arg2});
  }

  public void info(String msg, Object[] args) {
    print("INFO", msg, args);
  }

  public void warn(String msg, Object arg1, Object arg2) {
    print("WARN", msg, new Object[] {arg1, arg2});
  }

  public void error(Throwable t) {
    print("ERROR", String.valueOf(t), new Object[0]);
    t.printStackTrace();
  }

  public void trace(String msg) {
  }

  public void trace(String msg, Object arg) {
  }

  public void trace(String msg, Object arg1, Object arg2) {
  }

  public void trace(String msg, Object[] args) {
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch();
  }

  private void print(String level, String msg, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = msg.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(msg, from, at).append(arg);
      from = at + 2;
    }
    sb.append(msg.substring(from));
    System.err.println("[" + name + "] " + level + " " + sb);
  }
}
