package com.evdero.sqlife.control;

import com.evdero.sqlife.control.skin.TagInputXSkin;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Input that turns typed words into removable tags (Enter or Space ends a tag, paste splits on
 * whitespace). The onChange action runs after every change of the tag list.
 */
public class TagInputX extends Control {

    private final ObservableList<String> tags = FXCollections.observableArrayList();
    /**
     * Defaults to an empty string rather than null.
     */
    private final StringProperty placeholder = new SimpleStringProperty(this, "placeholder", "");
    private final ObjectProperty<Runnable> onChange = new SimpleObjectProperty<>(this, "onChange");

    public TagInputX() {
        getStyleClass().add("tag-input-x");
        // Runs once per change batch, so setAll calls onChange one time; onChange is read at each
        // change, so replacing it takes effect at once.
        tags.addListener((ListChangeListener<String>) change -> {
            Runnable action = onChange.get();
            if (action != null) {
                action.run();
            }
        });
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TagInputXSkin(this);
    }

    /**
     * Returns the live list, not a copy; edits through it also run onChange.
     */
    public ObservableList<String> tagsProperty() {
        return tags;
    }

    public List<String> getTags() {
        // An unmodifiable snapshot; List.copyOf throws on a null tag.
        return List.copyOf(tags);
    }

    /**
     * Replaces all tags at once, so the change action runs a single time.
     */
    public void setTags(List<String> values) {
        // null clears all tags.
        tags.setAll(values == null ? List.of() : values);
    }

    public StringProperty placeholderProperty() {
        return placeholder;
    }

    public String getPlaceholder() {
        return placeholder.get();
    }

    public void setPlaceholder(String value) {
        placeholder.set(value);
    }

    public ObjectProperty<Runnable> onChangeProperty() {
        return onChange;
    }

    public Runnable getOnChange() {
        return onChange.get();
    }

    public void setOnChange(Runnable action) {
        onChange.set(action);
    }
}
