package com.evdero.control.syntax;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.VPos;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * No highlighting: each line is one Text with the "text" and "default" style classes. Used when a
 * CodeArea has no highlighter set.
 */
public class PlainSyntax extends SyntaxHighlighter {
  @Override
  public List<Text> decompose(String sentence, IntegerProperty tabSize,
      ChangeListener<TextBoundsType> boundsTypeListener, ObjectProperty<Font> fontProperty,
      ObjectProperty<Paint> selectionFillProperty) {
    Text text = new Text(sentence);
    text.getStyleClass().addAll("text", "default");
    text.setTextOrigin(VPos.TOP);
    text.setManaged(false);
    text.tabSizeProperty().bind(tabSize);
    text.boundsTypeProperty().addListener(boundsTypeListener);
    text.fontProperty().bind(fontProperty);
    text.selectionFillProperty().bind(selectionFillProperty);
    return List.of(text);
  }
}
