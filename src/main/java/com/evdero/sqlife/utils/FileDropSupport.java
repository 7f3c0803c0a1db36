package com.evdero.sqlife.utils;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs JavaFX drag-and-drop support for local files on a node.
 */
@Slf4j
public final class FileDropSupport {

    /** Style class applied while supported data is hovering over the target. */
    public static final String DRAG_OVER_STYLE_CLASS = "file-drag-over";

    private static final String FILE_SCHEME = "file:";

    private FileDropSupport() {
    }

    /**
     * Installs an in-place drop target.
     *
     * @param node          target node receiving the drag listeners and the hover style class.
     * @param fileConsumer  receiver for existing local files.
     */
    public static void install(Node node, Consumer<List<File>> fileConsumer) {
        install(node, node, fileConsumer);
    }

    /**
     * Installs drag-and-drop listeners on one node while styling another.
     *
     * @param node          node receiving JavaFX drag events.
     * @param styleTarget   node receiving the hover style class.
     * @param fileConsumer  receiver for existing local files.
     */
    public static void install(Node node, Node styleTarget, Consumer<List<File>> fileConsumer) {
        node.addEventHandler(DragEvent.DRAG_OVER, event -> {
            if (accepts(event.getDragboard())) {
                // Only COPY is offered, so the source never treats the drop as a move.
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        node.addEventHandler(DragEvent.DRAG_ENTERED, event -> {
            // The check avoids adding the style class twice on a repeated enter.
            if (accepts(event.getDragboard()) && !styleTarget.getStyleClass().contains(DRAG_OVER_STYLE_CLASS)) {
                styleTarget.getStyleClass().add(DRAG_OVER_STYLE_CLASS);
            }

            event.consume();
        });

        node.addEventHandler(DragEvent.DRAG_EXITED, event -> {
            styleTarget.getStyleClass().remove(DRAG_OVER_STYLE_CLASS);
            event.consume();
        });

        node.addEventHandler(DragEvent.DRAG_DROPPED, event -> {
            // Removed on drop too, because the exit event may arrive only after the drop.
            styleTarget.getStyleClass().remove(DRAG_OVER_STYLE_CLASS);

            List<File> files = droppedFiles(event.getDragboard());

            if (!files.isEmpty()) {
                fileConsumer.accept(files);
            }

            // Reports failure when no dragged item was an existing regular file.
            event.setDropCompleted(!files.isEmpty());
            event.consume();
        });
    }

    static boolean accepts(Dragboard dragboard) {
        return dragboard.hasFiles() || isFileUrl(dragboard.getUrl());
    }

    static List<File> droppedFiles(Dragboard dragboard) {
        if (dragboard.hasFiles()) {
            return existingFiles(dragboard.getFiles());
        }

        File file = fileFromUrl(dragboard.getUrl());

        return file == null ? List.of() : List.of(file);
    }

    static List<File> existingFiles(List<File> files) {
        if (files == null || files.isEmpty()) {
            return List.of();
        }

        // Directories and missing paths are dropped; only regular files pass.
        return files.stream()
                .filter(File::isFile)
                .toList();
    }

    static boolean isFileUrl(String url) {
        // The scheme check ignores case, so "FILE:" is accepted.
        return url != null && url.regionMatches(true, 0, FILE_SCHEME, 0, FILE_SCHEME.length());
    }

    static File fileFromUrl(String url) {
        if (!isFileUrl(url)) {
            return null;
        }

        try {
            // URI.create rejects malformed text and Path.of rejects URIs with no usable path; both
            // are logged and ignored.
            File file = Path.of(URI.create(url)).toFile();

            return file.isFile() ? file : null;
        }
        catch (IllegalArgumentException | FileSystemNotFoundException exception) {
            log.debug("Ignoring unusable drop URL: {} ({})", url, exception.getMessage());

            return null;
        }
    }
}
