package com.evdero.control.skin;

import javafx.beans.binding.DoubleBinding;

/** Caret opacity: 1 while the caret is shown and in the visible phase of its blink, else 0. */
final class CaretOpacityBinding extends DoubleBinding {

  private final CodeAreaSkin skin;

  CaretOpacityBinding(CodeAreaSkin skin) {
    this.skin = skin;
    // Recomputed when either caret visibility or blink phase changes; the value is only ever 1 or
    // 0, with no fade.
    bind(skin.caretVisible, skin.blinkOn);
  }

  @Override
  protected double computeValue() {
    return skin.caretVisible.get() && skin.blinkOn.get() ? 1.0 : 0.0;
  }
}
