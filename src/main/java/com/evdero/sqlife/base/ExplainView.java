package com.evdero.sqlife.base;

import com.evdero.common.dto.ExplainData;

import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;

/**
 * Explain çıktısını yükleyen görünüm sözleşmesi.
 */
public abstract class ExplainView extends TabPane {

    /** Ham EXPLAIN metin alanı. */
    public abstract TextArea getTaExplainText();

    /** Ayrıştırılmış planı görünüme yükler. */
    public abstract void loadExplainData(ExplainData data);
}
