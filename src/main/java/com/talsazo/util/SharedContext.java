package com.talsazo.util;

import android.content.Context;

// Globally shared application context
 public class SharedContext {
  /**
   * Static and unset here; it stays null until something assigns it.
   */
  public static Context context;
}
