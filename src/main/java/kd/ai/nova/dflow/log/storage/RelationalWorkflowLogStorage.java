/*
 * Persists workflow run records and their node records to two relational tables through JDBC,
 * opening a fresh connection from the DataSource for each operation. Building through the Builder
 * fills in default table names and then creates both tables and their indexes, so the database
 * must be reachable at construction. saveWorkflowLog inserts a run row once; workflowRunEnd later
 * updates it after reading the run's node rows back through getNodeLogs to choose between error
 * and success. SQL text comes from the schema helper classes, and the parameter order bound here
 * and the column order read back must match their statements. Every database failure is rethrown
 * as an unchecked RuntimeException wrapping the cause.
 */
package kd.ai.nova.dflow.log.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.log.WorkflowRunStatus;
import kd.ai.nova.dflow.log.model.FlowLogPage;
import kd.ai.nova.dflow.log.model.NodeLog;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.model.WorkFlowLog;
import kd.ai.nova.dflow.log.model.WorkFlowLogVo;
import kd.ai.nova.dflow.log.schema.WorkflowLogSchema;
import kd.ai.nova.dflow.log.schema.WorkflowNodeLogSchema;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.util.ValidationUtils;

/**
 * Relational database implementation of WorkflowLogStorage
 * Uses JDBC with DataSource injection for all database operations
 */
public class RelationalWorkflowLogStorage implements WorkflowLogStorage {

    // Dependencies
    private final DataSource dataSource;

    // Configuration
    private final String workflowLogTableName;
    /**
     * Both names are fixed at construction and passed to every schema helper call, so an instance
     * reads and writes only its own pair of tables.
     */
    private final String workflowNodeLogTableName;

    // Table name constants
    private static final String DEFAULT_WORKFLOW_LOG_TABLE_NAME = "t_nova_workflow_log";
    /**
     * These defaults apply only when the builder's name is null; any non-null name, blank or not,
     * is used as given.
     */
    private static final String DEFAULT_WORKFLOW_NODE_LOG_TABLE_NAME = "t_nova_workflow_node_log";

    /**
     * Build a RelationalWorkflowLogStorage with the given builder
     */
    public RelationalWorkflowLogStorage(Builder builder) {
        this.dataSource = ValidationUtils.ensureNotNull(builder.dataSource, "dataSource");
        this.workflowLogTableName = builder.workflowLogTableName == null ? DEFAULT_WORKFLOW_LOG_TABLE_NAME : builder.workflowLogTableName;
        this.workflowNodeLogTableName = builder.workflowNodeLogTableName == null ? DEFAULT_WORKFLOW_NODE_LOG_TABLE_NAME : builder.workflowNodeLogTableName;

        // Table setup runs inside the constructor, so build() opens connections, repeats the setup
        // for every new instance, and fails with a RuntimeException if table or index creation
        // fails.
        initializeTable();
    }

    @Override
    public Map<String, Object> getRequestContext() {
        return Collections.emptyMap();
    }

    @Override
    public void workflowRunEnd(RequestContext requestContext, Long startTime, Long endTime) {
        String sql = WorkflowLogSchema.getUpdateSql(workflowLogTableName);
        try {
            // Node rows are read on their own connection before the update. Any node whose status
            // is not SUCCEEDED's value, null included, makes the run "error", otherwise it is
            // "success", also when the run has no node rows. For example, statuses [succeeded,
            // failed] give "error".
            List<NodeLog> nodeLogs = getNodeLogs(requestContext.getRequestId());
            Optional<NodeLog> optional = nodeLogs.stream()
                    .filter(nodeLog -> !WorkflowNodeExecutionStatus.SUCCEEDED.getValue().equals(nodeLog.getStatus()))
                    .findFirst();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // The bind order is status, start time, end time, then request id as the row key,
                // and it must match the update SQL's placeholders; the row is found by request id,
                // not by record id.
                stmt.setString(1, optional.isPresent()
                        ? WorkflowRunStatus.ERROR.name().toLowerCase()
                        : WorkflowRunStatus.SUCCESS.name().toLowerCase());
                stmt.setLong(2, startTime);
                stmt.setLong(3, endTime);

                stmt.setLong(4, requestContext.getRequestId());
                // If no run row carries this request id, the update changes nothing and raises no
                // error, so the run's status stays whatever was saved.
                stmt.execute();
            }
        } catch (Exception exception) {
            // Failures from getNodeLogs arrive already wrapped in a RuntimeException and are
            // wrapped once more here.
            throw new RuntimeException("Failed to workflowRunEnd in database", exception);
        }
    }

    @Override
    public void saveWorkflowLog(RequestContext requestContext, Long requestId, WorkFlowLog workFlowLog) {
        try {
            String sql = WorkflowLogSchema.getInsertSql(workflowLogTableName);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Fourteen placeholders follow the insert SQL's column order. The record id comes
                // first, and the request id is taken from the method argument rather than from the
                // record.
                stmt.setLong(1, workFlowLog.getId());
                stmt.setString(2, workFlowLog.getQuery());
                stmt.setString(3, workFlowLog.getTraceId());
                stmt.setString(4, workFlowLog.getUser());
                stmt.setString(5, workFlowLog.getStatus());
                stmt.setLong(6, requestId);
                stmt.setString(7, workFlowLog.getTenantId());
                stmt.setString(8, workFlowLog.getAppId());
                stmt.setString(9, workFlowLog.getWorkflowType());
                stmt.setString(10, workFlowLog.getWorkflowId());
                stmt.setString(11, workFlowLog.getConversationId());
                // A null start or end time is stored as 0 rather than as SQL NULL.
                stmt.setLong(12, workFlowLog.getStartTime() == null ? 0 : workFlowLog.getStartTime());
                stmt.setLong(13, workFlowLog.getEndTime() == null ? 0 : workFlowLog.getEndTime());
                stmt.setString(14, workFlowLog.getExtend());
                // No lookup comes before the insert, so a repeated call for the same request id
                // adds another row unless the table's own constraints reject it.
                stmt.executeUpdate();
            }
        } catch (Exception exception) {
            throw new RuntimeException("Failed to saveWorkflowLog in database", exception);
        }

    }

    @Override
    public FlowLogPage getWorkflowLog(QueryLogParam workflowLogParam) {
        FlowLogPage flowLogPage = new FlowLogPage();
        List<WorkFlowLogVo> workFlowLogs = new ArrayList<>();
        try {
            String sql = WorkflowLogSchema.getQuerySql(workflowLogTableName);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // The page size is the only bound parameter; other fields of the query parameter
                // are not applied here, and only the list is filled on the returned page.
                stmt.setInt(1, workflowLogParam.getPageSize());
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // Rows are mapped by the private ResultSet overload, which reads columns by
                    // position.
                    workFlowLogs.add(getWorkflowLog(rs));
                }
                flowLogPage.setFlowLogList(workFlowLogs);
            }
        } catch (Exception exception) {
            throw new RuntimeException("Failed to getWorkflowLog in database", exception);
        }
        return flowLogPage;
    }

    @Override
    public void saveNodeLog(RequestContext requestContext, Long requestId, NodeLog nodeLog) {
        try {
            String sql = WorkflowNodeLogSchema.getInsertSql(workflowNodeLogTableName);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Set parameters
                stmt.setLong(1, nodeLog.getId());
                stmt.setLong(2, nodeLog.getRequestId());
                stmt.setString(3, nodeLog.getTenantId());
                stmt.setString(4, nodeLog.getAppId());
                stmt.setString(5, nodeLog.getWorkflowType());
                stmt.setString(6, nodeLog.getWorkflowId());
                stmt.setString(7, nodeLog.getProviderId());
                stmt.setString(8, nodeLog.getConversationId());
                stmt.setString(9, nodeLog.getWorkflowRunId());
                // The index, iteration index and retry index are nullable and are written as SQL
                // NULL when absent, because setInt takes only a primitive int.
                if (nodeLog.getIndex() != null) {
                    stmt.setInt(10, nodeLog.getIndex());
                } else {
                    stmt.setNull(10, Types.INTEGER);
                }
                stmt.setString(11, nodeLog.getNodeInstanceId());
                stmt.setString(12, nodeLog.getNodeId());
                stmt.setString(13, nodeLog.getNodeType());
                stmt.setString(14, nodeLog.getTitle());
                stmt.setString(15, nodeLog.getInputs());
                stmt.setString(16, nodeLog.getProcessData());
                stmt.setString(17, nodeLog.getOutputs());
                stmt.setString(18, nodeLog.getStatus());
                stmt.setString(19, nodeLog.getError());
                stmt.setLong(20, nodeLog.getElapsedTime());
                stmt.setLong(21, nodeLog.getStartTime());
                stmt.setLong(22, nodeLog.getEndTime());
                stmt.setString(23, nodeLog.getPreviousNodeInstanceId());
                stmt.setString(24, nodeLog.getPreviousNodeDefineId());
                stmt.setString(25, nodeLog.getParentFlowInstanceId());
                stmt.setString(26, nodeLog.getParentNodeInstanceId());
                stmt.setString(27, nodeLog.getParentNodeDefineId());
                stmt.setString(28, nodeLog.getIterationRunId());
                if (nodeLog.getIterationIndex() != null) {
                    stmt.setInt(29, nodeLog.getIterationIndex());
                } else {
                    stmt.setNull(29, Types.INTEGER);
                }
                if (nodeLog.getRetryIndex() != null) {
                    stmt.setInt(30, nodeLog.getRetryIndex());
                } else {
                    stmt.setNull(30, Types.INTEGER);
                }
                stmt.setString(31, nodeLog.getExecutionMatedata());
                stmt.executeUpdate();
            }
        } catch (Exception exception) {
            throw new RuntimeException("Failed to saveNodeLog in database", exception);
        }
    }

    @Override
    public List<NodeLog> getNodeLogs(Long requestId) {
        try {
            String sql = WorkflowNodeLogSchema.getQuerySql(workflowNodeLogTableName);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // The request id is the only placeholder; rows come back in whatever order the
                // query SQL gives, with no sorting in Java.
                stmt.setLong(1, requestId);
                // Execute query
                ResultSet rs = stmt.executeQuery();
                // The fetch size is only a capacity hint: a driver reporting 0 or less gets 16,
                // while a reported 100 gives a capacity of 100.
                List<NodeLog> nodeLogs = new ArrayList<>(rs.getFetchSize() > 0 ? rs.getFetchSize() : 16);
                while (rs.next()) {
                    nodeLogs.add(getNodeLog(rs));
                }
                // An empty list comes back when no node rows match.
                return nodeLogs;
            }
        } catch (Exception exception) {
            throw new RuntimeException("Failed to getNodeLogs in database", exception);
        }
    }

    /**
     * Reads columns 1 to 14 by position, in the same order as the insert's parameters, so the
     * query SQL must select them in that order. The request id is read back as a string, and a SQL
     * NULL start or end time reads as 0, which is what JDBC getLong returns for NULL.
     */
    private WorkFlowLogVo getWorkflowLog(ResultSet rs) throws SQLException {
        WorkFlowLogVo workFlowLog = new WorkFlowLogVo();
        workFlowLog.setId(rs.getLong(1));
        workFlowLog.setQuery(rs.getString(2));
        workFlowLog.setTraceId(rs.getString(3));
        workFlowLog.setUser(rs.getString(4));
        workFlowLog.setStatus(rs.getString(5));
        workFlowLog.setRequestId(rs.getString(6));
        workFlowLog.setTenantId(rs.getString(7));
        workFlowLog.setAppId(rs.getString(8));
        workFlowLog.setWorkflowType(rs.getString(9));
        workFlowLog.setWorkflowId(rs.getString(10));
        workFlowLog.setConversationId(rs.getString(11));
        workFlowLog.setStartTime(rs.getLong(12));
        workFlowLog.setEndTime(rs.getLong(13));
        workFlowLog.setExtend(rs.getString(14));
        return workFlowLog;
    }

    /**
     * Maps 31 columns by position, mirroring saveNodeLog's bind order, so both must change
     * together with the node schema's insert and query SQL.
     */
    private NodeLog getNodeLog(ResultSet rs) throws SQLException {
        NodeLog nodeLog = new NodeLog();
        nodeLog.setId(rs.getLong(1));
        nodeLog.setRequestId(rs.getLong(2));
        nodeLog.setTenantId(rs.getString(3));
        nodeLog.setAppId(rs.getString(4));
        nodeLog.setWorkflowType(rs.getString(5));
        nodeLog.setWorkflowId(rs.getString(6));
        nodeLog.setProviderId(rs.getString(7));
        nodeLog.setConversationId(rs.getString(8));
        nodeLog.setWorkflowRunId(rs.getString(9));
        // getInt returns 0 for SQL NULL, so wasNull has to be checked right after each getInt,
        // before the next column is read, to restore null: a NULL index gives null, while a stored
        // 0 stays 0.
        Integer indexVal = rs.getInt(10);
        nodeLog.setIndex(rs.wasNull() ? null : indexVal);
        nodeLog.setNodeInstanceId(rs.getString(11));
        nodeLog.setNodeId(rs.getString(12));
        nodeLog.setNodeType(rs.getString(13));
        nodeLog.setTitle(rs.getString(14));
        nodeLog.setInputs(rs.getString(15));
        nodeLog.setProcessData(rs.getString(16));
        nodeLog.setOutputs(rs.getString(17));
        nodeLog.setStatus(rs.getString(18));
        nodeLog.setError(rs.getString(19));
        nodeLog.setElapsedTime(rs.getLong(20));
        nodeLog.setStartTime(rs.getLong(21));
        nodeLog.setEndTime(rs.getLong(22));
        nodeLog.setPreviousNodeInstanceId(rs.getString(23));
        nodeLog.setPreviousNodeDefineId(rs.getString(24));
        nodeLog.setParentFlowInstanceId(rs.getString(25));
        nodeLog.setParentNodeInstanceId(rs.getString(26));
        nodeLog.setParentNodeDefineId(rs.getString(27));
        nodeLog.setIterationRunId(rs.getString(28));
        Integer iterationIndexVal = rs.getInt(29);
        nodeLog.setIterationIndex(rs.wasNull() ? null : iterationIndexVal);
        Integer retryIndexVal = rs.getInt(30);
        nodeLog.setRetryIndex(rs.wasNull() ? null : retryIndexVal);
        nodeLog.setExecutionMatedata(rs.getString(31));
        return nodeLog;
    }

    /**
     * Initialize database table
     */
    private void initializeTable() {
        // The create statement runs on every construction, so it must succeed when the table
        // already exists.
        String sql = WorkflowLogSchema.getCreateTableSql(workflowLogTableName);
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // Create table
            stmt.executeUpdate(sql);
            // Get database metadata to check if indexes exist
            DatabaseMetaData metaData = conn.getMetaData();
            // The database product name is passed to getCheckIndexSql together with the table and
            // index names.
            String dbProductName = metaData.getDatabaseProductName();
            // Create indexes if they don't exist
            createIndexIfNotExists(conn, workflowLogTableName,
                    WorkflowLogSchema.getCheckIndexSql(workflowLogTableName, WorkflowLogSchema.INDEX_COLUMN_ID, dbProductName),
                    WorkflowLogSchema.getCreateIndexSql(workflowLogTableName, WorkflowLogSchema.INDEX_COLUMN_ID, WorkflowLogSchema.COLUMN_ID));
        } catch (SQLException sqlException) {
            // A failure here stops construction before the node table is touched.
            throw new RuntimeException("Failed to initialize table", sqlException);
        }

        // 流转日志表
        sql = WorkflowNodeLogSchema.getCreateTableSql(workflowNodeLogTableName);
        // The node table is set up on its own connection and gets two separate index checks, each
        // under its own index name.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // Create table
            stmt.executeUpdate(sql);
            // Get database metadata to check if indexes exist
            DatabaseMetaData metaData = conn.getMetaData();
            String dbProductName = metaData.getDatabaseProductName();
            // Create indexes if they don't exist
            createIndexIfNotExists(conn, workflowNodeLogTableName,
                    WorkflowNodeLogSchema.getCheckIndexSql(workflowNodeLogTableName, WorkflowNodeLogSchema.INDEX_COLUMN_ID, dbProductName),
                    WorkflowNodeLogSchema.getCreateIndexSql(workflowNodeLogTableName, WorkflowNodeLogSchema.INDEX_COLUMN_ID, WorkflowNodeLogSchema.COLUMN_ID));
            // 支持根据日志ID查询日志流转详情需要有日志ID索引
            createIndexIfNotExists(conn, workflowNodeLogTableName,
                    WorkflowNodeLogSchema.getCheckIndexSql(workflowNodeLogTableName, WorkflowNodeLogSchema.INDEX_COLUMN_REQUEST_ID, dbProductName),
                    WorkflowNodeLogSchema.getCreateRequestIdIndexSql(workflowNodeLogTableName, WorkflowNodeLogSchema.INDEX_COLUMN_REQUEST_ID, WorkflowNodeLogSchema.COLUMN_REQUEST_ID));
        } catch (SQLException sqlException) {
            throw new RuntimeException("Failed to initialize table", sqlException);
        }
    }

    /**
     * Create index if not exists
     */
    private void createIndexIfNotExists(Connection conn, String tableName,
                                        String checkSql, String createIndexSql) throws SQLException {
        // The check query must return a row whose column labelled count, or else its first column,
        // holds the number of matching indexes.
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql);
             ResultSet rs = checkStmt.executeQuery()) {
            int indexCount = 0;
            // An empty result also leaves indexCount at 0, which leads to creating the index.
            if (rs.next()) {
                // Try column label first, fall back to position 1
                try {
                    indexCount = rs.getInt("count");
                } catch (SQLException e) {
                    // Fallback: try to get by position (some JDBC drivers don't preserve column labels)
                    try {
                        indexCount = rs.getInt(1);
                    } catch (SQLException ignored) {
                        // If both fail, assume index count is 0 (index doesn't exist)
                    }
                }
            }
            // If no index found, create it
            if (indexCount == 0) {
                try (Statement createIndexStmt = conn.createStatement()) {
                    createIndexStmt.executeUpdate(createIndexSql);
                }
                // The outcome is printed to standard output, once per index checked on every
                // construction.
                System.out.println("Created index: " + createIndexSql + " on table: " + tableName);
            } else {
                System.out.println("Index already exists: " + createIndexSql + " on table: " + tableName);
            }
        }
    }

    /**
     * Create builder for RelationalWorkflowLogStorage
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for RelationalWorkflowLogStorage
     */
    public static class Builder {
        /**
         * Fields left null here make the constructor fall back to the default table names;
         * dataSource goes through the constructor's ensureNotNull check.
         */
        private DataSource dataSource;
        private String workflowLogTableName;
        private String workflowNodeLogTableName;

        /**
         * Set the database data source
         */
        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Set the workflow log table name
         */
        public Builder workflowLogTableName(String tableName) {
            this.workflowLogTableName = tableName;
            return this;
        }

        /**
         * Set the workflow node log table name
         */
        public Builder workflowNodeLogTableName(String tableName) {
            this.workflowNodeLogTableName = tableName;
            return this;
        }

        /**
         * Build the RelationalWorkflowLogStorage instance
         */
        public RelationalWorkflowLogStorage build() {
            // Each build() call makes a new storage and reruns table and index initialization
            // against the data source.
            return new RelationalWorkflowLogStorage(this);
        }
    }

}
