/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/** Look-ups that answer null or false where Javassist would throw. */
public class JavassistUtil {

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  /** The declared method of that name and those parameter class names, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(paramTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** The declared method of that name and that descriptor, or null. */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String name, String descriptor) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getSignature().equals(descriptor)) {
        return m;
      }
    }
    return null;
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** False too when the class itself is not found. */
  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    try {
      return getDeclaredMethod(cp.get(className), name) != null;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** Imports the package of each class that the class refers to. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    for (String name : ctClass.getRefClasses()) {
      importPackageOf(cp, name);
    }
  }

  /** Imports the packages of the method's return and parameter types. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    importPackageOf(cp, method.getReturnType().getName());
    for (CtClass type : method.getParameterTypes()) {
      importPackageOf(cp, type.getName());
    }
  }

  private static void importPackageOf(ClassPool cp, String className) {
    int dot = className.lastIndexOf('.');
    if (dot > 0) {
      cp.importPackage(className.substring(0, dot));
    }
  }

  /** Replaces every call of a method of that name with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replacement);
      }
    }
  }
}
