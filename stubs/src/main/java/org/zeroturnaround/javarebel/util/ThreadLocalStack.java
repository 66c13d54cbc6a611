/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of its own for each thread. */
public class ThreadLocalStack<T> {

  private final ThreadLocal<Deque<T>> stacks = new ThreadLocal<Deque<T>>() {
    protected Deque<T> initialValue() {
      return new ArrayDeque<T>();
    }
  };

  public void push(T value) {
    stacks.get().push(value);
  }

  /** Null when this thread's stack is empty. */
  public T pop() {
    return stacks.get().poll();
  }

  /** Null when this thread's stack is empty. */
  public T peek() {
    return stacks.get().peek();
  }
}
