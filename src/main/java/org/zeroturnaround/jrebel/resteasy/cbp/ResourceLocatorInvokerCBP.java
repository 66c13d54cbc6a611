/*
 * Turns ResourceLocatorInvoker into a class-reload listener that records every reloaded class.
 * Before each invokeOnTargetObject it evicts the target object's class from cachedSubresources
 * when that class's name starts with a recorded name, and drops the matched record. Constructors
 * register each new instance with the reloader, so records start accumulating once the invoker
 * exists.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceLocatorInvokerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil");
    cp.importPackage("java.util");

    // Filled by onClassEvent from reload threads and drained during invocation, hence the
    // synchronized set; the drain holds its lock while it iterates.
    ctClass.addField(CtField.make("private final Set __changed = Collections.synchronizedSet(new HashSet());", ctClass));
    // Instance logger named with the same literal as the plugin tag.
    ctClass.addField(CtField.make("private final Logger _log = LoggerFactory.getLogger(\"RESTEasy\");", ctClass));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // The event type is ignored; every event records its class.
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int event, Class klass) {  __changed.add(klass);}", ctClass));
    // Priority is two above PRIORITY_DEFAULT.
    ctClass.addMethod(CtMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT + 2;}", ctClass));

    // Evict cached subresources of the target object's class when a matching class has changed.
    CtMethod invoke = ctClass.getDeclaredMethod("invokeOnTargetObject");
    // $3 is the target object. The name prefix test also matches nested classes: a change to
    // com.example.Orders matches a target of com.example.Orders$Item. A matched record is removed
    // even when no cache entry existed; unmatched records stay.
    invoke.insertBefore(
      "if ($3 != null) {" +
      "  Class _klass = $3.getClass();" +
      "  synchronized (__changed) {" +
      "  Iterator _it = __changed.iterator();" +
      "  while (_it.hasNext()) {" +
      "    Class _changedClass = (Class)_it.next();" +
      "    if(_klass.getName().startsWith(_changedClass.getName())) {" +
      "      Object _removed = cachedSubresources.remove(_klass);" +
      "      _it.remove();" +
      "      if (_removed != null) {" +
      "        _log.info(\"ResourceLocatorInvoker cache updated for '{}' ('{}') \", _changedClass, _klass);" +
      "      }" +
      "    }" +
      "  }" +
      "  }" +
      "}" +
      "");


    // Only constructors calling super register, so a constructor delegating through this(...) does
    // not register the same instance twice.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(ClassEventListenerUtil.bindContextClassLoader($0));");
      }
    }
  }
}
