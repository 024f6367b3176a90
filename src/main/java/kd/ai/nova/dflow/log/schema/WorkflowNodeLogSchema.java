/*
 * Builds the SQL text for the per-node workflow log table, with thirty-one column constants
 * covering request, workflow, node, timing, lineage, iteration and metadata fields. The create,
 * select and insert statements share one column order, and insert parameters are positional, so
 * any code binding a node row must follow that order exactly. Rows are read back per request id,
 * and the status lookup targets one row by id, tenant and app. Two index builders each accept only
 * their own fixed column and index name pair. getCheckIndexSql produces a per-database query that
 * counts whether an index already exists.
 */
package kd.ai.nova.dflow.log.schema;

public class WorkflowNodeLogSchema {
    /**
     * Only these two column names are public, and they match the two columns the index builders
     * below can target.
     */
    public static final String COLUMN_ID = "fid";
    public static final String COLUMN_REQUEST_ID = "frequestid";
    private static final String COLUMN_TENANT_ID = "ftenantid";
    private static final String COLUMN_APP_ID = "fappid";
    private static final String COLUMN_WORKFLOW_TYPE = "fworkflowtype";
    private static final String COLUMN_WORKFLOW_ID = "fworkflowid";
    private static final String COLUMN_PROVIDER_ID = "fproviderid";
    private static final String COLUMN_CONVERSATION_ID = "fconversationid";
    private static final String COLUMN_WORKFLOW_RUN_ID = "fworkflowrunid";
    private static final String COLUMN_INDEX = "findex";
    private static final String COLUMN_NODE_INSTANCE_ID = "fnodeinstanceid";
    private static final String COLUMN_NODE_ID = "fnodeid";
    private static final String COLUMN_NODE_TYPE = "fnodetype";
    private static final String COLUMN_TITLE = "ftitle";
    private static final String COLUMN_INPUTS = "finputs";
    private static final String COLUMN_PROCESS_DATA = "fprocessdata";
    private static final String COLUMN_OUTPUTS = "foutputs";
    private static final String COLUMN_STATUS = "fstatus";
    private static final String COLUMN_ERROR = "ferror";
    private static final String COLUMN_ELAPSED_TIME = "felapsedtime";
    private static final String COLUMN_START_TIME = "fstarttime";
    private static final String COLUMN_END_TIME = "fendtime";
    private static final String COLUMN_PREVIOUS_NODE_INSTANCE_ID = "fpreviousnodeinstanceid";
    private static final String COLUMN_PREVIOUS_NODE_DEFINE_ID = "fpreviousnodedefineid";
    private static final String COLUMN_PARENT_FLOW_INSTANCE_ID = "fparentflowinstanceid";
    private static final String COLUMN_PARENT_NODE_INSTANCE_ID = "fparentnodeinstanceid";
    private static final String COLUMN_PARENT_NODE_DEFINE_ID = "fparentnodedefineid";
    private static final String COLUMN_ITERATION_RUN_ID = "fiterationrunid";
    private static final String COLUMN_ITERATION_INDEX = "fiterationindex";
    private static final String COLUMN_RETRY_INDEX = "fretryindex";
    private static final String COLUMN_EXECUTION_MATEDATA = "fexecutionmatedata";

    /**
     * Fixed index names; each builder below accepts only its own one.
     */
    public static final String INDEX_COLUMN_ID = "idx_nova_workflow_node_log_id";
    public static final String INDEX_COLUMN_REQUEST_ID = "idx_nova_workflow_node_log_requestid";


    /**
     * Thirty-one column slots follow the table name, and the argument list in getCreateTableSql
     * fills them by position. For example, slot ten (findex) is INTEGER, and slots fifteen to
     * seventeen (inputs, process data, outputs) are TEXT.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS %s (" +
            "%s BIGINT, %s BIGINT, %s VARCHAR(200), %s VARCHAR(200), %s VARCHAR(100), " +
            "%s VARCHAR(500), %s VARCHAR(200), %s VARCHAR(500), " +
            "%s VARCHAR(500), %s INTEGER, %s VARCHAR(500), " +
            "%s VARCHAR(200), %s VARCHAR(100), %s VARCHAR(500), " +
            "%s TEXT, %s TEXT, %s TEXT, %s VARCHAR(50), %s TEXT, " +
            "%s BIGINT, %s BIGINT, %s BIGINT, %s VARCHAR(500), %s VARCHAR(200), " +
            "%s VARCHAR(500), %s VARCHAR(500), %s VARCHAR(200), %s VARCHAR(500), %s INTEGER, %s INTEGER, %s TEXT " +
            ")";

    /**
     * The arguments must stay in the same order as the type slots in CREATE_TABLE_SQL; moving one
     * shifts every later column onto the wrong type.
     */
    public static String getCreateTableSql(String tableName) {
        return String.format(CREATE_TABLE_SQL,
                tableName,
                COLUMN_ID, COLUMN_REQUEST_ID, COLUMN_TENANT_ID, COLUMN_APP_ID, COLUMN_WORKFLOW_TYPE,
                COLUMN_WORKFLOW_ID, COLUMN_PROVIDER_ID, COLUMN_CONVERSATION_ID,
                COLUMN_WORKFLOW_RUN_ID, COLUMN_INDEX, COLUMN_NODE_INSTANCE_ID,
                COLUMN_NODE_ID, COLUMN_NODE_TYPE, COLUMN_TITLE,
                COLUMN_INPUTS, COLUMN_PROCESS_DATA, COLUMN_OUTPUTS, COLUMN_STATUS, COLUMN_ERROR,
                COLUMN_ELAPSED_TIME, COLUMN_START_TIME, COLUMN_END_TIME,
                COLUMN_PREVIOUS_NODE_INSTANCE_ID, COLUMN_PREVIOUS_NODE_DEFINE_ID,
                COLUMN_PARENT_FLOW_INSTANCE_ID, COLUMN_PARENT_NODE_INSTANCE_ID,
                COLUMN_PARENT_NODE_DEFINE_ID, COLUMN_ITERATION_RUN_ID,
                COLUMN_ITERATION_INDEX, COLUMN_RETRY_INDEX, COLUMN_EXECUTION_MATEDATA
        );
    }

    /**
     * Returns every node row of one request, filtered only by request id; there is no ORDER BY, so
     * the database decides the row order.
     */
    public static String getQuerySql(String tableName) {
        return "SELECT " + COLUMN_ID + " , " + COLUMN_REQUEST_ID + " , " + COLUMN_TENANT_ID + " , " + COLUMN_APP_ID + " , " + COLUMN_WORKFLOW_TYPE + " , "
                + COLUMN_WORKFLOW_ID + " , " + COLUMN_PROVIDER_ID + " , " + COLUMN_CONVERSATION_ID + " , " + COLUMN_WORKFLOW_RUN_ID + " , "
                + COLUMN_INDEX + " , " + COLUMN_NODE_INSTANCE_ID + " , " + COLUMN_NODE_ID + " , " + COLUMN_NODE_TYPE + " , "
                + COLUMN_TITLE + " , " + COLUMN_INPUTS + " , " + COLUMN_PROCESS_DATA + " , " + COLUMN_OUTPUTS + " , "
                + COLUMN_STATUS + " , " + COLUMN_ERROR + " , " + COLUMN_ELAPSED_TIME + " , " + COLUMN_START_TIME + " , "
                + COLUMN_END_TIME + " , " + COLUMN_PREVIOUS_NODE_INSTANCE_ID + " , " + COLUMN_PREVIOUS_NODE_DEFINE_ID + " , "
                + COLUMN_PARENT_FLOW_INSTANCE_ID + " , " + COLUMN_PARENT_NODE_INSTANCE_ID + " , " + COLUMN_PARENT_NODE_DEFINE_ID + " , "
                + COLUMN_ITERATION_RUN_ID + " , " + COLUMN_ITERATION_INDEX + " , " + COLUMN_RETRY_INDEX + "," + COLUMN_EXECUTION_MATEDATA + " "
                + "FROM " + tableName + " WHERE " + COLUMN_REQUEST_ID + " = ? ";
    }

    /**
     * Thirty-one placeholders in the create-table column order, from fid through
     * fexecutionmatedata; a binder that skips or swaps one shifts every later value into the wrong
     * column.
     */
    public static String getInsertSql(String tableName) {
        return "INSERT INTO " + tableName + " (" + COLUMN_ID + ", " + COLUMN_REQUEST_ID + ", " + COLUMN_TENANT_ID + ", " + COLUMN_APP_ID + ", " + COLUMN_WORKFLOW_TYPE + ", " + COLUMN_WORKFLOW_ID + ", " + COLUMN_PROVIDER_ID + ", " + COLUMN_CONVERSATION_ID + ", " + COLUMN_WORKFLOW_RUN_ID + ", " + COLUMN_INDEX + ", " + COLUMN_NODE_INSTANCE_ID + ", " + COLUMN_NODE_ID + ", " + COLUMN_NODE_TYPE + ", " + COLUMN_TITLE + ", " + COLUMN_INPUTS + ", " + COLUMN_PROCESS_DATA + ", " + COLUMN_OUTPUTS + ", " + COLUMN_STATUS + ", " + COLUMN_ERROR + ", " + COLUMN_ELAPSED_TIME + ", " + COLUMN_START_TIME + ", " + COLUMN_END_TIME + ", " + COLUMN_PREVIOUS_NODE_INSTANCE_ID + ", " + COLUMN_PREVIOUS_NODE_DEFINE_ID + ", " + COLUMN_PARENT_FLOW_INSTANCE_ID + ", " + COLUMN_PARENT_NODE_INSTANCE_ID + ", " + COLUMN_PARENT_NODE_DEFINE_ID + ", " + COLUMN_ITERATION_RUN_ID + ", " + COLUMN_ITERATION_INDEX + ", " + COLUMN_RETRY_INDEX + "," + COLUMN_EXECUTION_MATEDATA + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";
    }

    /**
     * Binds id, tenant id and app id, in that order, and returns the single status column of the
     * matching row.
     */
    public static String getStatusSql(String tableName) {
        return String.format("SELECT %s FROM %s WHERE %s = ? and %s = ? and %s = ?",
                COLUMN_STATUS, tableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_APP_ID);
    }

    public static String getCreateIndexSql(String tableName, String indexName, String columnName) {
        // Accepts only the fid column paired with INDEX_COLUMN_ID and throws
        // IllegalArgumentException otherwise, so the result is always a CREATE INDEX
        // idx_nova_workflow_node_log_id statement on fid of the given table.
        if (!COLUMN_ID.equals(columnName)) {
            throw new IllegalArgumentException("columnName must be COLUMN_ID ");
        }

        if (!(WorkflowNodeLogSchema.INDEX_COLUMN_ID.equals(indexName))) {
            throw new IllegalArgumentException("indexName must be INDEX_COLUMN_ID");
        }

        return String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, columnName);
    }

    /**
     * Same pattern as getCreateIndexSql, but for frequestid paired with INDEX_COLUMN_REQUEST_ID;
     * an index on that column serves the request id filter in getQuerySql.
     */
    public static String getCreateRequestIdIndexSql(String tableName, String indexName, String columnName) {
        if (!COLUMN_REQUEST_ID.equals(columnName)) {
            throw new IllegalArgumentException("columnName must be COLUMN_ID ");
        }

        if (!(WorkflowNodeLogSchema.INDEX_COLUMN_REQUEST_ID.equals(indexName))) {
            throw new IllegalArgumentException("indexName must be INDEX_COLUMN_ID");
        }

        // For example, (t, INDEX_COLUMN_REQUEST_ID, COLUMN_REQUEST_ID) gives "CREATE INDEX
        // idx_nova_workflow_node_log_requestid ON t (frequestid)".
        return String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, columnName);
    }

    public static String getCheckIndexSql(String tableName, String indexName, String databaseProductName) {
        // The product name is lowercased and tested by substring in a fixed order, so "MySQL"
        // picks the information_schema branch and "Microsoft SQL Server" picks the sys.indexes
        // branch; a null name throws here.
        databaseProductName = databaseProductName.toLowerCase();

        if (databaseProductName.contains("mysql")) {
            return String.format(
                    "SELECT COUNT(*) as count FROM information_schema.statistics " +
                            "WHERE table_name = '%s' AND index_name = '%s'",
                    tableName, indexName);
        } else if (databaseProductName.contains("postgresql")) {
            return String.format(
                    "SELECT COUNT(*) as count FROM pg_indexes " +
                            "WHERE tablename = '%s' AND indexname = '%s'",
                    tableName, indexName);
        } else if (databaseProductName.contains("oracle")) {
            // Oracle keeps unquoted identifiers in upper case in user_indexes, so both names are
            // uppercased before matching.
            return String.format(
                    "SELECT COUNT(*) as count FROM user_indexes " +
                            "WHERE table_name = '%s' AND index_name = '%s'",
                    tableName.toUpperCase(), indexName.toUpperCase());
        } else if (databaseProductName.contains("sql server") || databaseProductName.contains("microsoft")) {
            return String.format(
                    "SELECT COUNT(*) as count FROM sys.indexes " +
                            "WHERE object_id = OBJECT_ID('%s') AND name = '%s'",
                    tableName, indexName);
        } else if (databaseProductName.contains("h2")) {
            // H2 keeps unquoted identifiers in upper case too.
            return String.format(
                    "SELECT COUNT(*) as count FROM INFORMATION_SCHEMA.INDEXES " +
                            "WHERE TABLE_NAME = '%s' AND INDEX_NAME = '%s'",
                    tableName.toUpperCase(), indexName.toUpperCase());
        } else {
            // Unrecognised products fall back to INFORMATION_SCHEMA.STATISTICS. Each branch yields
            // one count column, and a result above zero means the index is present.
            return String.format(
                    "SELECT COUNT(*) as count FROM INFORMATION_SCHEMA.STATISTICS " +
                            "WHERE TABLE_NAME = '%s' AND INDEX_NAME = '%s'",
                    tableName, indexName);
        }
    }
}
