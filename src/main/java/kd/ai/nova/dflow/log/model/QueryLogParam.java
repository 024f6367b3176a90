/*
 * Query for the workflow run logs; the relational storage uses the page size as its row limit.
 */
package kd.ai.nova.dflow.log.model;

public class QueryLogParam {

    private int pageSize;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
