package biz.wellenex.quarterback.swing;

import java.util.EventObject;

/**
 * An <code>EventObject</code> representing a change of
 * the height of a row.
 * The event provides the type of the change, the column and row
 * affected, the value before and the value after the change.
 **/
public class TableRowHeightEvent extends EventObject {
    public static final int PREFERRED_ROW_HEIGHT = 1;
    public static final int ROW_HEIGHT = 2;
    public static final int DROP_CACHE = 3;

    private int type;
    private int columnIndex;
    private int rowIndex;
    private int oldValue;
    private int newValue;

    /**
     *
     * @param columnindexx the source column
     * @param oldvaluex the height before
     *                 changing.
     * @param newvaluex the height after the change.
     */
    public TableRowHeightEvent(Object source,
            int typex,
            int columnindexx,
            int rowindexx,
            int oldvaluex,
            int newvaluex) {

        super(source);
        type = typex;
        columnIndex = columnindexx;
        rowIndex = rowindexx;
        oldValue = oldvaluex;
        newValue = newvaluex;
    }

    public int getType() {
        return type;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getOldValue() {
        return oldValue;
    }

    public int getNewValue() {
        return newValue;
    }

    public String toString() {
        return "[TableRowHeightEvent: "
                + "t:" + type
                + "/c:" + columnIndex + "/r:" + rowIndex + "/o:" + oldValue
                + "->n:" + newValue
                + "]";
    }
}
