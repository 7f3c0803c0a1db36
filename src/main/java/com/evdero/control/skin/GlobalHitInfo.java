package com.evdero.control.skin;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * A hit test result in the whole text of a CodeArea: offsets count from the start of the text,
 * and the hit run and its paragraph node are kept.
 */
public class GlobalHitInfo {

  private final int charIndex;
  private final int insertionIndex;
  private final boolean leading;
  private final Text textNode;
  private final TextFlow textFlow;

  GlobalHitInfo(int charIndex, int insertionIndex, boolean leading, Text textNode, TextFlow textFlow) {
    this.charIndex = charIndex;
    this.insertionIndex = insertionIndex;
    this.leading = leading;
    this.textNode = textNode;
    this.textFlow = textFlow;
  }

  public int getCharIndex() {
    return charIndex;
  }

  public int getInsertionIndex() {
    return insertionIndex;
  }

  public boolean isLeading() {
    return leading;
  }

  public Text getTextNode() {
    return textNode;
  }

  public TextFlow getTextFlow() {
    return textFlow;
  }
}
