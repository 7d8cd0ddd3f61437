package com.galrivio.bip.components.el.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A pivot table: its column names, one page of rows and the total number of rows.
 */
public class PivotHistoryTableDTO {

    /**
     * Starts empty, so columns can be added right after construction.
     */
    private List<String> columns = new ArrayList<>();
    /**
     * Has no default and stays null until setRows is called.
     */
    private List<PivotHistoryDTO> rows;
    private Long totalRows;

    /**
     * The list itself is returned and there is no setter, so columns are added through this list.
     */
    public List<String> getColumns() {
        return columns;
    }

    public List<PivotHistoryDTO> getRows() {
        return rows;
    }

    public void setRows(List<PivotHistoryDTO> rows) {
        this.rows = rows;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Long totalRows) {
        this.totalRows = totalRows;
    }
}
