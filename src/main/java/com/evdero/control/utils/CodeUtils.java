package com.evdero.control.utils;

import com.evdero.control.skin.CodeAreaSkin;

import javafx.scene.text.Font;

/**
 * Text helpers shared with other controls.
 */
public final class CodeUtils {

  private CodeUtils() {
  }

  /** Width of a single unwrapped line of text in the given font (FX thread only). */
  public static double computeTextWidth(Font font, String text) {
    return CodeAreaSkin.computeTextWidth(text, font, 0, 8);
  }
}
