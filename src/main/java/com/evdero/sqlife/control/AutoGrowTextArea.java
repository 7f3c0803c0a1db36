package com.evdero.sqlife.control;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

/**
 * Text area that grows with its content: the row count follows the number of lines (including
 * wrapped ones) between minRows and maxRows; longer text scrolls.
 */
public class AutoGrowTextArea extends TextArea {

    private final IntegerProperty minRows = new SimpleIntegerProperty(this, "minRows", 1);
    private final IntegerProperty maxRows = new SimpleIntegerProperty(this, "maxRows", 10);
    /**
     * Off-scene text node used only to measure how many lines the content takes at the current
     * width.
     */
    private final Text measure = new Text();

    public AutoGrowTextArea() {
        this("");
    }

    public AutoGrowTextArea(String text) {
        super(text);
        setWrapText(true);
        // Every change that can alter the line count recomputes the row count.
        textProperty().addListener((obs, old, now) -> resize());
        widthProperty().addListener((obs, old, now) -> resize());
        fontProperty().addListener((obs, old, now) -> resize());
        minRows.addListener((obs, old, now) -> resize());
        maxRows.addListener((obs, old, now) -> resize());
        // Before layout the width is 0, so the first count ignores wrapping. The width listener
        // corrects it once the area is laid out.
        resize();
    }

    public IntegerProperty minRowsProperty() {
        return minRows;
    }

    public int getMinRows() {
        return minRows.get();
    }

    public void setMinRows(int value) {
        minRows.set(value);
    }

    public IntegerProperty maxRowsProperty() {
        return maxRows;
    }

    public int getMaxRows() {
        return maxRows.get();
    }

    public void setMaxRows(int value) {
        maxRows.set(value);
    }

    /**
     * Counts display lines: the text is measured at the area's inner width, so a long paragraph
     * counts as several lines once it wraps.
     */
    int countLines() {
        String text = getText() == null ? "" : getText();
        measure.setFont(getFont());
        // A single "X" measures the height of one line in the current font.
        measure.setText("X");
        double lineHeight = measure.getLayoutBounds().getHeight();
        // About 20 px of the width go to the padding and the vertical scroll bar.
        double width = getWidth() - 20;
        measure.setWrappingWidth(isWrapText() && width > 0 ? width : 0);
        // A trailing newline starts a new, still empty line that must be counted too.
        measure.setText(text.isEmpty() ? "X" : text.endsWith("\n") ? text + "X" : text);
        double height = measure.getLayoutBounds().getHeight();
        // For example, a height of 47 with 16-pixel lines gives 2.94, which rounds to 3 rows. A
        // non-positive line height gives 1.
        return lineHeight <= 0 ? 1 : (int) Math.max(1, Math.round(height / lineHeight));
    }

    private void resize() {
        // min is at least 1 and max never below min, so min 5 with max 3 pins the area at 5 rows.
        int min = Math.max(1, getMinRows());
        int max = Math.max(min, getMaxRows());
        setPrefRowCount(Math.clamp(countLines(), min, max));
    }
}
