package com.evdero.control;

import javafx.scene.control.TextInputControl;

/**
 * Base of the project's code editing controls: a {@link TextInputControl} (text model, caret,
 * selection, clipboard and undo/redo) whose text is held by a {@link TextInputControl.Content}
 * kept as a list of paragraphs.
 */
public abstract class CodeInputControl extends TextInputControl {

  /**
   * The content is fixed here, since TextInputControl offers no setter to swap it later.
   */
  protected CodeInputControl(Content content) {
    super(content);
  }
}
