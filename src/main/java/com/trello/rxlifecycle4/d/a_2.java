package com.trello.rxlifecycle4.d;

/**
 * 参数检测工具类
 */
public final class a_2 {

  /**
   * 当传过来的参数实例不为null时，直接返回参数值，否则抛出异常
   */
  public static <T> T a(T value, String message) {
    // Returns the same reference unchanged; a null value always throws with the caller's message.
    if (value == null) {
      throw new NullPointerException(message);
    }

    return value;
  }
}
