/*
 * Splits one line of text into words that each end at a space and turns every word into an
 * unmanaged Text node. The node's tab size, font and selection fill stay bound to the caller's
 * properties, bounds-type changes reach the caller's listener, and words are coloured alternately
 * blue and red by position.
 */
package com.evdero.control.syntax;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.VPos;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

public class DemoSyntax extends SyntaxHighlighter {
  @Override
  public List<Text> decompose(String sentence, IntegerProperty tabSize,
      ChangeListener<TextBoundsType> boundsTypeListener,
      ObjectProperty<Font> fontProperty,
      ObjectProperty<Paint> selectionFillProperty) {
    List<Text> textList = new ArrayList<>();
    List<String> wordList = new ArrayList<>();
    StringBuilder wordBuilder = new StringBuilder();

    // An empty sentence still yields one empty word, so the caller always gets at least one Text
    // node.
    if (!sentence.isEmpty()) {
      for (int i = 0; i < sentence.length(); i++) {
        char chr;
        // Each space closes the current word and stays at its end, so "ab cd" gives "ab " and
        // "cd", and two spaces in a row give a word that is just " ".
        if ((chr = sentence.charAt(i)) == ' ') {
          wordBuilder.append(chr);
          wordList.add(wordBuilder.toString());
          wordBuilder = new StringBuilder();
        } else {
          wordBuilder.append(chr);
        }
      }
      // Only the text after the last space is still in the builder, so a sentence ending in a
      // space adds nothing here.
      if (!wordBuilder.isEmpty()) {
        wordList.add(wordBuilder.toString());
      }      
    } else {
      wordList.add(sentence);
    }

    for (int i = 0; i < wordList.size(); i++) {
      Text text;
      (text = new Text(wordList.get(i))).setTextOrigin(VPos.TOP);

      // Unmanaged nodes are skipped by the parent's layout, so the caller must position each one
      // itself.
      text.setManaged(false);
      text.tabSizeProperty().bind((ObservableValue<? extends Number>) tabSize);
      text.boundsTypeProperty().addListener(boundsTypeListener);
      text.fontProperty().bind(fontProperty);
      // Colour depends only on the word's index: even indexes are blue and odd ones red, so a word
      // that is only a space still takes up a colour.
      if (i % 2 == 0) {
        text.setFill(Color.BLUE);
      } else {
        text.setFill(Color.RED);
      }
      text.selectionFillProperty().bind(selectionFillProperty);
      textList.add(text);
    }
    return textList;
  }
}
