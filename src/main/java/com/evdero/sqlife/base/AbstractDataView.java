package com.evdero.sqlife.base;

import com.evdero.common.dto.SqlWrapper;
import com.evdero.sqlife.component.Database;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventTarget;

/**
 * Contract for a result view that is an event target. It can export to HTML or PNG through a
 * template, and exposes its database, session and SQL. It also has a refresh interval, busy and
 * uncommitted flags, result-set closing and stopping.
 */
public interface AbstractDataView extends EventTarget {

    void exportHtml(File file, StringBuilder template);

    void exportPng(File file, StringBuilder template);

    Database getDatabase();

    String getSessionId();

    SqlWrapper getSqlWrapper();

    void setRefreshInterval(int refreshInterval);

    boolean closeResultSet();

    BooleanProperty busyProperty();

    SimpleBooleanProperty unCommittedProperty();

    void stop();
}
