package com.evdero.sqlife.xterm;

import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;

/** Canvas surface lifecycle helpers. */
public final class TerminalSurface {
	private TerminalSurface() {
	}

	/** Shrinks the canvas to zero size and requests a 1x1 snapshot so the change is rendered. */
	public static void retire(Canvas canvas) {
		canvas.setWidth(0);
		canvas.setHeight(0);
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setViewport(new Rectangle2D(0, 0, 1, 1));
		canvas.snapshot(result -> null, parameters, new WritableImage(1, 1));
	}
}
