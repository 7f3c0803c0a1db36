package com.evdero.control.skin;

import javafx.scene.Scene;

/**
 * Post-layout pulse listener of {@link CodeAreaSkin#queueVerticalSync()}: removes itself from the
 * scene and runs the sync once.
 */
final class VerticalSyncPulseListener implements Runnable {

  private final CodeAreaSkin skin;
  private final Scene scene;
  private final Runnable sync;

  VerticalSyncPulseListener(CodeAreaSkin skin, Scene scene, Runnable sync) {
    this.skin = skin;
    this.scene = scene;
    this.sync = sync;
  }

  @Override
  public void run() {
    scene.removePostLayoutPulseListener(this);
    if (skin.getSkinnable() != null) {
      sync.run();
    }
  }
}
