/*
 * Builds the SQL text for the workflow run log table, whose fourteen column names are kept here as
 * constants. The create, select and insert statements list the columns in one fixed order. The
 * insert and update statements use positional placeholders, so callers must bind values in that
 * order. The index helpers produce the create statement for the single fid index and a
 * per-database query that counts whether an index already exists. The caller always supplies the
 * table name, and it is spliced into the text.
 */
package kd.ai.nova.dflow.log.schema;

public class WorkflowLogSchema {
    /**
     * Only a few column names are public; the rest appear only inside the generated statements.
     */
    public static final String COLUMN_ID = "fid";
    private static final String COLUMN_QUERY = "fquery";
    private static final String COLUMN_TRACE_ID = "ftraceid";
    private static final String COLUMN_USER = "fuser";
    public static final String COLUMN_STATUS = "fstatus";
    public static final String COLUMN_REQUEST_ID = "frequestid";
    private static final String COLUMN_TENANT_ID = "ftenantid";
    private static final String COLUMN_APP_ID = "fappid";
    private static final String COLUMN_WORKFLOW_TYPE = "fworkflowtype";
    private static final String COLUMN_WORKFLOW_ID = "fworkflowid";
    private static final String COLUMN_CONVERSATION_ID = "fconversationid";
    public static final String COLUMN_START_TIME = "fstarttime";
    public static final String COLUMN_END_TIME = "fendtime";
    private static final String COLUMN_EXTEND = "fextend";
    /**
     * The only index name getCreateIndexSql accepts.
     */
    public static final String INDEX_COLUMN_ID = "idx_nova_workflow_log_id";

    /**
     * The first %s is the table name, followed by fourteen column slots whose types are fixed by
     * position: fid BIGINT, fquery TEXT, ftraceid VARCHAR(500) and so on through fextend TEXT.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS %s (" +
            "%s BIGINT, %s TEXT, %s VARCHAR(500), %s VARCHAR(200), %s VARCHAR(50), " +
            "%s BIGINT, %s VARCHAR(200), %s VARCHAR(200), %s VARCHAR(100), %s VARCHAR(500), %s VARCHAR(500), " +
            "%s BIGINT, %s BIGINT, %s TEXT )";

    /**
     * The arguments must stay in this order, because CREATE_TABLE_SQL fixes the types by position;
     * reordering them would pair column names with the wrong types.
     */
    public static String getCreateTableSql(String tableName) {
        return String.format(CREATE_TABLE_SQL,
                tableName,
                COLUMN_ID, COLUMN_QUERY, COLUMN_TRACE_ID, COLUMN_USER, COLUMN_STATUS, COLUMN_REQUEST_ID,
                COLUMN_TENANT_ID, COLUMN_APP_ID, COLUMN_WORKFLOW_TYPE, COLUMN_WORKFLOW_ID, COLUMN_CONVERSATION_ID,
                COLUMN_START_TIME, COLUMN_END_TIME, COLUMN_EXTEND
        );
    }

    /**
     * Returns all fourteen columns with the newest start time first; the single placeholder is the
     * row limit, so binding 20 yields the 20 most recent runs.
     */
    public static String getQuerySql(String tableName) {
        return "SELECT " + COLUMN_ID + " , " + COLUMN_QUERY + " , " + COLUMN_TRACE_ID + " , " + COLUMN_USER + " , " + COLUMN_STATUS + " , "
                + COLUMN_REQUEST_ID + " , " + COLUMN_TENANT_ID + " , " + COLUMN_APP_ID + " , " + COLUMN_WORKFLOW_TYPE + " , "
                + COLUMN_WORKFLOW_ID + " , " + COLUMN_CONVERSATION_ID + " , " + COLUMN_START_TIME + " , " + COLUMN_END_TIME + " , "
                + COLUMN_EXTEND + "  FROM " + tableName + " order by " + COLUMN_START_TIME + " desc LIMIT ?";
    }

    /**
     * Fourteen placeholders in the same column order as the create statement, starting with fid
     * and ending with fextend.
     */
    public static String getInsertSql(String tableName) {
        return "INSERT INTO " + tableName + " (" + COLUMN_ID + ", " + COLUMN_QUERY + ", " + COLUMN_TRACE_ID + ", " + COLUMN_USER + ", " + COLUMN_STATUS + ", " + COLUMN_REQUEST_ID + ", " + COLUMN_TENANT_ID + ", " + COLUMN_APP_ID + ", " + COLUMN_WORKFLOW_TYPE + ", " + COLUMN_WORKFLOW_ID + ", " + COLUMN_CONVERSATION_ID + ", " + COLUMN_START_TIME + ", " + COLUMN_END_TIME + ", " + COLUMN_EXTEND + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    public static String getDeleteSql(String tableName) {
        // Binds id, tenant id and app id in that order; a row is removed only when all three
        // match.
        return String.format("DELETE FROM %s WHERE %s = ? and %s = ? and %s = ?", tableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_APP_ID);
    }

    public static String getUpdateSql(String tableName) {
        // The placeholders bind status, start time and end time, then the request id that selects
        // the rows; every row sharing that request id is updated.
        return String.format("UPDATE %s SET %s = ?,  %s = ?, %s = ? where %s = ?", tableName, COLUMN_STATUS, COLUMN_START_TIME, COLUMN_END_TIME, COLUMN_REQUEST_ID);

    }

    public static String getDeleteSqlByConversationId(String tableName) {
        // Removes every run of one conversation within one tenant and app; it binds conversation
        // id, tenant id and app id, in that order.
        return String.format("DELETE FROM %s WHERE %s = ? and %s = ? and %s = ?", tableName, COLUMN_CONVERSATION_ID, COLUMN_TENANT_ID, COLUMN_APP_ID);
    }


    private static String getStatusSql(String tableName) {
        return String.format("SELECT %s FROM %s WHERE %s = ? and %s = ? and %s = ?",
                COLUMN_STATUS, tableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_APP_ID);
    }

    public static String getCreateIndexSql(String tableName, String indexName, String columnName) {
        // Both arguments must name the fid column and its fixed index name, otherwise
        // IllegalArgumentException is thrown; for example, (t, INDEX_COLUMN_ID, COLUMN_ID) gives
        // "CREATE INDEX idx_nova_workflow_log_id ON t (fid)".
        if (!COLUMN_ID.equals(columnName)) {
            throw new IllegalArgumentException("columnName must be COLUMN_ID ");
        }

        if (!(WorkflowLogSchema.INDEX_COLUMN_ID.equals(indexName))) {
            throw new IllegalArgumentException("indexName must be INDEX_COLUMN_ID");
        }

        return String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, columnName);
    }

    public static String getCheckIndexSql(String tableName, String indexName, String databaseProductName) {
        // Matching is by lowercase substring in the order below, so the first fragment found picks
        // the catalog; a null product name throws NullPointerException here.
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
            // Both names are uppercased because Oracle stores unquoted identifiers in upper case
            // in user_indexes.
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
            // Any unrecognised product falls back to INFORMATION_SCHEMA.STATISTICS. Every branch
            // returns a single count column, where a value above zero means the index exists.
            return String.format(
                    "SELECT COUNT(*) as count FROM INFORMATION_SCHEMA.STATISTICS " +
                            "WHERE TABLE_NAME = '%s' AND INDEX_NAME = '%s'",
                    tableName, indexName);
        }
    }
}
