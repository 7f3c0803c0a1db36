/*
 * Contract for turning one line of text into styled Text nodes whose tab size, font and selection
 * fill follow the given properties and whose bounds-type changes reach the given listener.
 */
package com.evdero.control.syntax;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

public abstract class SyntaxHighlighter {
  public abstract List<Text> decompose(String sentence, IntegerProperty tabSize,
      ChangeListener<TextBoundsType> boundsTypeListener,
      ObjectProperty<Font> fontProperty, ObjectProperty<Paint> selectionFillProperty);
}
