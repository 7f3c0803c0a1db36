package com.evdero.control.skin;

import com.evdero.control.CodeArea;

import javafx.beans.binding.IntegerBinding;

/** The caret position of the area, as the skin observes it. */
final class CaretPositionBinding extends IntegerBinding {

  private final CodeArea control;

  CaretPositionBinding(CodeAreaSkin skin, CodeArea control) {
    this.control = control;
    // Invalidated by the control's caret position and read lazily on the next get.
    bind(control.caretPositionProperty());
  }

  @Override
  protected int computeValue() {
    return control.getCaretPosition();
  }
}
