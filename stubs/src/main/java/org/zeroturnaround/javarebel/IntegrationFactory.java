/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the processors that plug-ins register; the agent's transformer runs them. */
public class IntegrationFactory implements Integration {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  public static Integration getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    LoggerFactory.getLogger("Host").info("Registered {} for {}", processor.getClass().getName(), className);
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      list = new ArrayList<ClassBytecodeProcessor>();
      processors.put(className, list);
    }
    list.add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** The processors registered for a dotted class name, in the order of registration. */
  public static List<ClassBytecodeProcessor> getProcessors(String className) {
    List<ClassBytecodeProcessor> list = INSTANCE.processors.get(className);
    return list == null ? Collections.<ClassBytecodeProcessor>emptyList() : list;
  }
}
