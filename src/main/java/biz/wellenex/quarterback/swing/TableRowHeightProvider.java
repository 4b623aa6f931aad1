package biz.wellenex.quarterback.swing;

/**
 * Supports the event model of TableRowHeight Events
 * and provides a getPreferredRowHeight method.
 **/
public interface TableRowHeightProvider {
    public void addTableRowHeightListener(TableRowHeightListener l);

    public void removeTableRowHeightListener(TableRowHeightListener l);

    /**
     * Provides the preferred row height in pixel.
     *
     * @param column the column.
     * @param row the row.
     */
    public int getPreferredRowHeight(
            int column,
            int row);
}
