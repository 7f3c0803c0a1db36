/*
 * Declares a get/set contract for a State value, plus plain Serializable holders for the settings
 * of each kind of tab. Every tab holder extends TabState, which carries a title, a type name and a
 * selection flag, while DBState and AppState each hold an ordered list of TabState, so one object
 * graph can nest a whole tree of tabs. Lombok generates the accessors and, per class, equality and
 * sometimes the string form; most subclasses write their own short toString instead.
 */
package com.evdero.sqlife.base;

import com.evdero.ai.api.Message;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.ai.SessionDAG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Implementers hand out a State from getState and take one back in setState; the interface itself
 * does not say whether the returned object is a copy or a live reference.
 */
public interface Recoverable {
    State getState();

    void setState(State object);

    /**
     * Marker type that adds no methods, only Serializable, so any holder can go through Java
     * object serialization as long as every non-transient field value it reaches is serializable
     * too.
     */
    interface State extends Serializable {
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    abstract class TabState implements State {
        /**
         * Each class pins its own serialVersionUID to 1; Java serialization compares it on read,
         * so saved streams stay readable only while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;
        private String title;
        private String typeName;
        private boolean selected;
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class BenchState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String benchType;
        private String tempFilePath;// temp
        private String filePath;// real
        private int caretPos;
        private double scrollTop;
        private double scrollLeft;
        private long lastModified;// last modify time
        private boolean saved;
        private String schema;

        @Override
        public String toString() {
            return "BenchState{tempFilePath='" + getTitle() + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class ExplorerState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String filter;

        @Override
        public String toString() {
            return "ExplorerState{filter='" + filter + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    class DBState extends TabState implements State {
        private static final long serialVersionUID = 1L;

        private DbCfg dbCfg; // base info.
        /**
         * Starts empty for a new object, but Java deserialization sets fields from the stream
         * without running this initializer, so a list saved as null comes back null, and setStates
         * can also store null.
         */
        private List<TabState> states = new ArrayList<>(); // sub tab's state, follow by order
        /**
         * The default of -1 matches no index of states; a value past the end of the list is not
         * checked here.
         */
        private int selectedEditorTabIndex = -1;// which tab is the active editor.
        private boolean closable;
        private String schemaName; // user selected schema
        /**
         * Redeclares the name of a private field in TabState; the isSelected and setSelected
         * generated here override the inherited ones, so calls through either type read and write
         * this field, and the TabState field keeps its default.
         */
        private boolean selected; // is this tab selected
        private String filter; // db tree filter value
        private double[] dividerPositions;
        /**
         * When non-null, these two and dbCfg are written by Java serialization, so their runtime
         * classes must implement Serializable or writing throws NotSerializableException.
         */
        private List<Message> conversation;
        private SessionDAG session;

        @Override
        public String toString() {
            return "DBState{title='" + getTitle() + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    class AppState implements State {
        private static final long serialVersionUID = 1L;
        private List<TabState> states = new ArrayList<>();
        private boolean clean;

        @Override
        public String toString() {
            // Prints each entry through that entry's own toString, so the list text shows short
            // summaries rather than every field.
            return "AppState{dbStates=" + states + "}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class ObjectBrowserState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String preSelectedSchema;

        @Override
        public String toString() {
            return "ObjectBrowserState{preSelectedSchema='" + preSelectedSchema + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class SqlExecutorState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String filePath;// real file path
        private String selectedSchema;
        private boolean remember;
        private boolean ignoreError;
        private boolean supportLob;
        private boolean unescapeLineBreak;
        private boolean disableForeignKey;

        @Override
        public String toString() {
            return "SqlExecutorState{filePath='" + filePath + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class DataImporterState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String filePath;// real file
        private String selectedSchema;
        private String selectedTable;
        private String selectedSheet;
        private String mappingName;

        private boolean ignoreError;
        private boolean supportLob;
        private boolean unescapeLineBreak;
        private boolean header;
        private boolean truncate;
        private boolean multiThreads;
        /**
         * No range is enforced on threads, commitBatchSize or headerLine; zero or negative numbers
         * are stored as given.
         */
        private int threads;

        private boolean commitBatch;
        private int commitBatchSize;

        private boolean delimiter;
        private String delimiterValue;
        private boolean quoteBy;
        private String quoteByValue;

        private int headerLine;

        @Override
        public String toString() {
            return "DataImporterState{filePath='" + filePath + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class DataExporterState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String selectedSchema;
        private String filePath;// real file
        private String format;// record the format select by user
        /**
         * The Lombok setter assigns the reference it receives without copying, so a list passed in
         * stays shared with the caller.
         */
        private List<String> selectedTables = new ArrayList<>(); // tables

        private boolean singleFile;
        private boolean zipFile;

        private boolean escapeLineBreaker;
        private boolean quoteBy;
        private String quoteByValue;
        private boolean delimiter;
        private String delimiterValue;


        private boolean ignoreBinaryColumn;
        private boolean base64;
        private boolean ignoreLongTextColumn;


        private boolean constraints;
        private boolean ignoreSchema;
        private boolean truncateTable;
        private boolean usePkAsId;

        private boolean commitEvery;
        private int commitEveryValue;

        @Override
        public String toString() {
            return "DataExporterState{filePath='" + filePath + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class SchemaComparisonState extends TabState implements State {
        private static final long serialVersionUID = 1L;

        // Source database configuration
        private DbCfg sourceDbCfg;
        private String sourceSchemaName;

        // Target database configuration
        private DbCfg targetDbCfg;
        private String targetSchemaName;

        // Comparison options
        private boolean ignoreViews;
        private boolean ignoreIndexes;
        private boolean ignoreConstraints;
        private boolean ignoreTriggers;
        private boolean ignoreLengthScale;
        private boolean normalizeIdentifierCase;
        private String identifierCaseNormalization;

        @Override
        public String toString() {
            return "SchemaComparisonState{sourceSchemaName='" + sourceSchemaName + "', targetSchemaName='"
                    + targetSchemaName + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class DocViewerState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String selectedSchema;

        @Override
        public String toString() {
            return "DocViewerState{selectedSchema='" + selectedSchema + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class CollectionViewState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String databaseName;
        private String collectionName;
        private String script;

        @Override
        public String toString() {
            return "CollectionViewState{databaseName='" + databaseName + "', collectionName='" + collectionName + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class ObjectExporterState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String selectedSchema;
        private String filePath;// real file
        private List<String> selectedObjects = new ArrayList<>(); // tables

        private boolean withIndex;
        private boolean withTrigger;
        private boolean restrictIndexSchema;
        private boolean withCheck;
        private boolean withComment;
        private boolean ignorePartition;
        private boolean withFk;
        private boolean withSchema;
        private boolean withStorage;
        private boolean withEngine;
        private boolean withCharset;

        /**
         * Each rename flag sits next to the pattern string after it, and the pair is kept
         * independently, as in the importer options.
         */
        private boolean renamePk;
        private String pkNamePattern;
        private boolean renameIndex;
        private String indexNamePattern;
        private boolean renameConstraint;
        private String constraintNamePattern;

        @Override
        public String toString() {
            return "ObjectExporterState{filePath='" + filePath + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class TablePropertyState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String schemaName;
        private String tableName;

        @Override
        public String toString() {
            return "TablePropertyState{schemaName='" + schemaName + "', tableName='" + tableName + "'}";
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    class OraSchedulerState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private String sessionSchemaName;

        @Override
        public String toString() {
            return "OraSchedulerState{sessionSchemaName='" + sessionSchemaName + "'}";
        }
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    class LocksState extends TabState implements State {
        private static final long serialVersionUID = 1L;
        private List<String> selectedSchemas = new ArrayList<>();
    }
}
