package com.talsazo.util;

import android.content.Context;

// Globally shared application context
 public class SharedContext {
  /**
   * Assigned the React application context when SMXWebViewModule is created.
   */
  public static Context context;
}
