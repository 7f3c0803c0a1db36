/*
 * Shared skin state for the code input controls: a blinking caret, touch handles, CSS-settable
 * fills and a font-metrics binding, with text geometry left abstract for a subclass that lays out
 * the text. The caret blinks through a one-second looping timeline that toggles blinkOn. Focus
 * changes start and stop it, and each caret move restarts it while it runs. caretVisible combines
 * focus, enabled, editable and the -fx-display-caret value. The styleable properties live on the
 * skin, so their CSS metadata reaches them through the control's current skin. It reports them as
 * not settable when no such skin is present or when the property is bound.
 */
package com.evdero.control.skin;

import com.evdero.control.CodeInputControl;
import com.evdero.control.behavior.InputBehavior;
import com.sun.javafx.PlatformUtil;
import com.sun.javafx.tk.FontMetrics;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.css.StyleableBooleanProperty;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.BooleanConverter;
import javafx.css.converter.PaintConverter;
import javafx.geometry.Bounds;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.util.Duration;

/**
 * Base skin of the {@link CodeInputControl}s: the caret (path, blinking, bias), the touch
 * selection handles, the styleable fills (-fx-text-fill, -fx-prompt-text-fill, -fx-highlight-fill,
 * -fx-highlight-text-fill, -fx-display-caret) and font metrics, and the geometry queries a
 * subclass answers for its own text layout.
 */
public abstract class CodeInputControlSkin<T extends CodeInputControl> extends SkinBase<T> {

  /** Units of caret movement. */
  public enum TextUnit { CHARACTER, WORD, LINE, PARAGRAPH, PAGE }

  /** Directions of caret movement. */
  public enum Direction { LEFT, RIGHT, UP, DOWN, BEGINNING, END }

  static final boolean SHOW_HANDLES = Platform.isSupported(ConditionalFeature.INPUT_TOUCH)
      && !PlatformUtil.isIOS();

  /**
   * Caret shape; getMenuPosition reads its bounds in the parent, so it has to be placed for that
   * position to exist.
   */
  protected final Path caretPath = new Path();
  /**
   * The handles are unmanaged and hidden in the constructor, so layout never sizes or places them;
   * whatever shows them has to position them itself.
   */
  protected final StackPane caretHandle = new StackPane();
  protected final StackPane selectionHandle1 = new StackPane();
  protected final StackPane selectionHandle2 = new StackPane();

  /** Metrics of the control's font, following font changes. */
  protected final ObservableObjectValue<FontMetrics> fontMetrics;

  /** True during the visible phase of the caret blink. */
  final BooleanProperty blinkOn = new SimpleBooleanProperty(this, "blinkOn", true);
  /** The caret is shown at all: focused, enabled, editable and not switched off by CSS. */
  final BooleanBinding caretVisible;
  /**
   * Loops forever: visible at 0 ms, hidden at 500 ms, and an empty frame at 1000 ms that sets the
   * cycle length to one second.
   */
  private final Timeline caretTimeline = new Timeline();
  private final BooleanProperty forwardBias = new SimpleBooleanProperty(this, "forwardBias", true);

  protected CodeInputControlSkin(final T control) {
    super(control);
    // Recomputed from the toolkit's font loader when read after the control's font has changed.
    fontMetrics = new ObjectBinding<>() {
      {
        bind(control.fontProperty());
      }

      @Override
      protected FontMetrics computeValue() {
        return Toolkit.getToolkit().getFontLoader().getFontMetrics(control.getFont());
      }
    };
    caretVisible = new BooleanBinding() {
      {
        // displayCaret is declared further down, but field initializers run before the constructor
        // body, so it is already set here.
        bind(control.focusedProperty(), control.disabledProperty(), control.editableProperty(),
            displayCaret);
      }

      @Override
      protected boolean computeValue() {
        return displayCaret.get() && control.isFocused() && !control.isDisabled()
            && control.isEditable();
      }
    };
    caretTimeline.setCycleCount(Timeline.INDEFINITE);
    caretTimeline.getKeyFrames().addAll(
        new KeyFrame(Duration.ZERO, e -> blinkOn.set(true)),
        new KeyFrame(Duration.millis(500), e -> blinkOn.set(false)),
        new KeyFrame(Duration.millis(1000)));
    // Gaining focus starts the blink from its visible phase; losing it stops the blink with
    // blinkOn true, and caretVisible then hides the caret.
    control.focusedProperty().addListener((obs, o, focused) -> setCaretAnimating(focused));
    // A caret move shows the caret at once and restarts the blink.
    control.caretPositionProperty().addListener(obs -> {
      // Only a running blink is restarted, so moving the caret of an unfocused control does not
      // start it.
      if (caretTimeline.getStatus() == javafx.animation.Animation.Status.RUNNING) {
        caretTimeline.playFromStart();
      }
    });

    // setAll replaces any existing classes, leaving each handle with exactly the one class that
    // CSS targets.
    caretHandle.getStyleClass().setAll("caret-handle");
    selectionHandle1.getStyleClass().setAll("selection-handle");
    selectionHandle2.getStyleClass().setAll("selection-handle");
    caretHandle.setManaged(false);
    selectionHandle1.setManaged(false);
    selectionHandle2.setManaged(false);
    caretHandle.setVisible(false);
    selectionHandle1.setVisible(false);
    selectionHandle2.setVisible(false);
  }

  /** Starts or stops the caret blink; a stopped caret stays in its visible phase. */
  protected void setCaretAnimating(boolean value) {
    if (value) {
      caretTimeline.playFromStart();
    } else {
      caretTimeline.stop();
      // The stop may fall in the hidden phase; resetting blinkOn keeps a caret that is otherwise
      // visible from staying at opacity 0.
      blinkOn.set(true);
    }
  }

  protected boolean isRTL() {
    // Uses the effective orientation, so an orientation inherited from a parent counts too.
    return getSkinnable().getEffectiveNodeOrientation() == NodeOrientation.RIGHT_TO_LEFT;
  }

  /** Whether the caret sits on the leading edge of the character after it. */
  protected final BooleanProperty forwardBiasProperty() {
    return forwardBias;
  }

  protected final boolean isForwardBias() {
    return forwardBias.get();
  }

  protected final void setForwardBias(boolean value) {
    forwardBias.set(value);
  }

  // ------------------------------------------------------------ geometry answered by subclasses

  public abstract void moveCaret(TextUnit unit, Direction dir, boolean select);

  protected abstract PathElement[] getUnderlineShape(int start, int end);

  protected abstract PathElement[] getRangeShape(int start, int end);

  protected abstract void addHighlight(List<? extends Node> nodes, int start);

  protected abstract void removeHighlight(List<? extends Node> nodes);

  protected abstract int getInsertionPoint(double x, double y);

  protected abstract void scrollCharacterToVisible(int index);

  /**
   * Package-private, so only skins in this package can supply the behavior.
   */
  abstract InputBehavior getBehavior();

  /** Bounds of a character relative to the visible area, or null when unknown. */
  public Rectangle2D getCharacterBounds(int index) {
    // The base always answers null; a subclass has to override this to report real bounds.
    return null;
  }

  /** Where a context menu opens for keyboard requests: below the caret. */
  public Point2D getMenuPosition() {
    Bounds bounds = caretPath.getBoundsInParent();
    // A caret path with no shape has empty bounds, and null then tells the caller there is no
    // position.
    if (bounds.isEmpty()) {
      return null;
    }
    // The bottom-left corner of the caret, the same corner InputBehavior uses for the input-method
    // location.
    return new Point2D(bounds.getMinX(), bounds.getMaxY());
  }

  /** Cached sizes are dropped; the base keeps none. */
  protected void invalidateMetrics() {
  }

  /** Applies a new highlight fill to the selection shapes. */
  protected void updateHighlightFill() {
  }

  @Override
  public void dispose() {
    // Without this the looping blink timeline would keep setting blinkOn on a skin that is no
    // longer in use.
    caretTimeline.stop();
    super.dispose();
  }

  // ------------------------------------------------------------ styleable properties

  private final ObjectProperty<Paint> textFill = new StyleableObjectProperty<>(Color.BLACK) {
    @Override
    public Object getBean() {
      // The bean is the skin, not the control, because the property is held here.
      return CodeInputControlSkin.this;
    }

    @Override
    public String getName() {
      return "textFill";
    }

    @Override
    public CssMetaData<CodeInputControl, Paint> getCssMetaData() {
      // Shared metadata that finds this property through whatever skin the control currently has.
      return StyleableProperties.TEXT_FILL;
    }
  };

  /**
   * Only exposed through promptTextFillProperty; the base itself paints nothing with it.
   */
  private final ObjectProperty<Paint> promptTextFill = new StyleableObjectProperty<>(Color.GRAY) {
    @Override
    public Object getBean() {
      return CodeInputControlSkin.this;
    }

    @Override
    public String getName() {
      return "promptTextFill";
    }

    @Override
    public CssMetaData<CodeInputControl, Paint> getCssMetaData() {
      return StyleableProperties.PROMPT_TEXT_FILL;
    }
  };

  private final ObjectProperty<Paint> highlightFill =
      new StyleableObjectProperty<>(Color.DODGERBLUE) {
        @Override
        protected void invalidated() {
          // Every change, from CSS or from code, is pushed through updateHighlightFill, which does
          // nothing in the base.
          updateHighlightFill();
        }

        @Override
        public Object getBean() {
          return CodeInputControlSkin.this;
        }

        @Override
        public String getName() {
          return "highlightFill";
        }

        @Override
        public CssMetaData<CodeInputControl, Paint> getCssMetaData() {
          return StyleableProperties.HIGHLIGHT_FILL;
        }
      };

  private final ObjectProperty<Paint> highlightTextFill =
      new StyleableObjectProperty<>(Color.WHITE) {
        @Override
        public Object getBean() {
          return CodeInputControlSkin.this;
        }

        @Override
        public String getName() {
          return "highlightTextFill";
        }

        @Override
        public CssMetaData<CodeInputControl, Paint> getCssMetaData() {
          return StyleableProperties.HIGHLIGHT_TEXT_FILL;
        }
      };

  /**
   * Feeds caretVisible; a -fx-display-caret value of false hides the caret even on a focused,
   * editable control.
   */
  private final BooleanProperty displayCaret = new StyleableBooleanProperty(true) {
    @Override
    public Object getBean() {
      return CodeInputControlSkin.this;
    }

    @Override
    public String getName() {
      return "displayCaret";
    }

    @Override
    public CssMetaData<CodeInputControl, Boolean> getCssMetaData() {
      return StyleableProperties.DISPLAY_CARET;
    }
  };

  protected final ObjectProperty<Paint> textFillProperty() {
    return textFill;
  }

  protected final ObjectProperty<Paint> promptTextFillProperty() {
    return promptTextFill;
  }

  protected final ObjectProperty<Paint> highlightFillProperty() {
    return highlightFill;
  }

  protected final ObjectProperty<Paint> highlightTextFillProperty() {
    return highlightTextFill;
  }

  private static CodeInputControlSkin<?> skinOf(CodeInputControl control) {
    // Null when the control has no skin or a skin of another type; the metadata below relies on
    // this.
    return control.getSkin() instanceof CodeInputControlSkin<?> skin ? skin : null;
  }

  private static final class StyleableProperties {

    /**
     * Builds CSS metadata for one Paint property held on the skin; the function picks that
     * property from the skin it finds.
     */
    private static CssMetaData<CodeInputControl, Paint> paint(String name,
        java.util.function.Function<CodeInputControlSkin<?>, ObjectProperty<Paint>> property,
        Paint initial) {
      return new CssMetaData<>(name, PaintConverter.getInstance(), initial) {
        @Override
        public boolean isSettable(CodeInputControl control) {
          CodeInputControlSkin<?> skin = skinOf(control);
          // Not settable without a skin of this type or while the property is bound, so CSS never
          // writes over a binding.
          return skin != null && !property.apply(skin).isBound();
        }

        @Override
        @SuppressWarnings("unchecked")
        public StyleableProperty<Paint> getStyleableProperty(CodeInputControl control) {
          // Relies on a skin of this type being present, as isSettable requires.
          return (StyleableProperty<Paint>) property.apply(skinOf(control));
        }
      };
    }

    /**
     * Each initial value matches its property's default, so resetting a style restores the same
     * paint.
     */
    static final CssMetaData<CodeInputControl, Paint> TEXT_FILL =
        paint("-fx-text-fill", s -> s.textFill, Color.BLACK);
    static final CssMetaData<CodeInputControl, Paint> PROMPT_TEXT_FILL =
        paint("-fx-prompt-text-fill", s -> s.promptTextFill, Color.GRAY);
    static final CssMetaData<CodeInputControl, Paint> HIGHLIGHT_FILL =
        paint("-fx-highlight-fill", s -> s.highlightFill, Color.DODGERBLUE);
    static final CssMetaData<CodeInputControl, Paint> HIGHLIGHT_TEXT_FILL =
        paint("-fx-highlight-text-fill", s -> s.highlightTextFill, Color.WHITE);
    static final CssMetaData<CodeInputControl, Boolean> DISPLAY_CARET =
        new CssMetaData<>("-fx-display-caret", BooleanConverter.getInstance(), Boolean.TRUE) {
          @Override
          public boolean isSettable(CodeInputControl control) {
            CodeInputControlSkin<?> skin = skinOf(control);
            return skin != null && !skin.displayCaret.isBound();
          }

          @Override
          @SuppressWarnings("unchecked")
          public StyleableProperty<Boolean> getStyleableProperty(CodeInputControl control) {
            return (StyleableProperty<Boolean>) skinOf(control).displayCaret;
          }
        };

    static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;

    static {
      // SkinBase's metadata comes first, then the five entries added here; the list is wrapped
      // read-only because every skin shares it.
      List<CssMetaData<? extends Styleable, ?>> styleables =
          new ArrayList<>(SkinBase.getClassCssMetaData());
      styleables.add(TEXT_FILL);
      styleables.add(PROMPT_TEXT_FILL);
      styleables.add(HIGHLIGHT_FILL);
      styleables.add(HIGHLIGHT_TEXT_FILL);
      styleables.add(DISPLAY_CARET);
      STYLEABLES = Collections.unmodifiableList(styleables);
    }
  }

  public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
    return StyleableProperties.STYLEABLES;
  }

  @Override
  public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
    // Every instance reports the same class-wide list.
    return getClassCssMetaData();
  }
}
