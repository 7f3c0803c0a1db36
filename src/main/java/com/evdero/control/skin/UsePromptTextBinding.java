package com.evdero.control.skin;

import com.evdero.control.CodeArea;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.paint.Color;

/** Whether the prompt text shows: the area is empty and has a visible prompt. */
final class UsePromptTextBinding extends BooleanBinding {

  private final CodeAreaSkin skin;
  private final CodeArea control;

  UsePromptTextBinding(CodeAreaSkin skin, CodeArea control) {
    this.skin = skin;
    this.control = control;
    bind(control.textProperty(), control.promptTextProperty(), skin.promptTextFillProperty());
  }

  @Override
  protected boolean computeValue() {
    String text = control.getText();
    String prompt = control.getPromptText();
    return (text == null || text.isEmpty()) && prompt != null && !prompt.isEmpty()
        && !Color.TRANSPARENT.equals(skin.promptTextFillProperty().get());
  }
}
