/*
 * Fills a table with random rows whose cells can switch between single and doubled values. Each
 * row is a HashMap keyed by the tableheader names and built by chaining changeEntry over all six
 * columns. The rows live in a MapListTableModel shown by a JTable, which gets a NAME sorter, a
 * header configurator, one multi-line renderer for both motto columns and a TableCellSizeAdjustor.
 * Per-column buttons rewrite that column in one random row, or flip its doubled state and rewrite
 * it in every row. Add, remove and reinit buttons change the row count, and showing the frame
 * loads ten rows.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.MapListTableCellManager;
import biz.wellenex.quarterback.swing.MapListTableModel;
import biz.wellenex.quarterback.swing.MapListTableSorter;
import biz.wellenex.quarterback.swing.MultiLineTableRenderer;
import biz.wellenex.quarterback.swing.TableCellSizeAdjustor;
import biz.wellenex.quarterback.swing.TableHeaderConfigurationModel;
import biz.wellenex.quarterback.swing.TableHeaderConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Simple demo for TableCellSizeAdjustor. */
public class TableCellSizeAdjustorDemo extends JFrame 
{
    // -------------------- local --------------------
    private static final String[] properties = {
        "tasty", "fine", "fresh", "nice", "cool", "hot", "great", "spicy", "sweet", 
        "salty", "peppered", "boring", "boiled", "cooked", "frozen", "milky", "shiny", 
        "small", "huge", "fluffy", "cute"
    };

    private static final String[] meals = {
        "fish", "veggies", "pork", "beaf", "ham", "chicken", "penguin",  "ants",
        "salad", "gnu", "mushrooms", "onions", "hotdogs", "steaks", "soups", "turkeys",
        "sausages",
    };

    private static final String[] prenames = {
        "Anne", "Berta", "Carolin", "Daisy", "Emily", "Fracine", "Georgia", "Holly",
        "Iris", "Jane", "Karin", "Lilo", "Martha", "Nora", "Olga", "Pauline",
        "Ramona", "Sandra", "Theodora", "Victoria", "Wanda"
    };

    private static final String[] surnames = {
	"Brown", "Richards", "Miller", "Smith", "Clark", "Armstrong", "Davidson",
	"Walthers", "Cook", "Davis", "Herman", "Bishop"
    };

    private static final String[] m1 = {
        "The best", "The worst", "The most average", "The darkest", "The brightenest",
        "The sweetest", "The nicest", "The most beautiful", "The greatest",
        "The most enourmous", "The cheapest", "The most expensive",
        "The most annoying"
    };

    private static final String[] m2 = {
        "people I have ever been with", "people I ever saw", "fruits I have ever eaten",
        "animals I have visited", "journeys I have ever taken",
        "computers I have worked with", "countries I have visited"
    };

    private static final String[] m3 = {
        "are the ones", "were the ones", "might have been the ones", 
        "are surely not the ones", "will never be the ones", 
        "could have been the ones", "are most certainly the ones",
    };

    private static final String[] m4 = {
        "I've read about in newspapers", "my parents warned me against",
        "my granny told me about when I was younger",
        "I dream of so often", "I might have missed so far",
        "I will never forget any more", "I'm not so sure about right now", 
        "I've not yet seen in reality", "I've seen on TV",
    };

    private static final String pickRandom(String[] x) {
        // Math.random lies in [0, 1), so the floored index runs from 0 to length-1; e.g. 0.99 with
        // 12 surnames gives 11. An empty array would throw ArrayIndexOutOfBoundsException.
        return x[(int) Math.floor(Math.random() * x.length)];
    }

    /**
     * These names serve as column titles, map keys and the action commands of the per-column
     * buttons. Their order matches doublify and the fixed indices used in createMap.
     */
    private static final String[] tableheader = { "PRENAME", "NAME", "FAVOURITE", "DISLIKES", "MOTTO", "MOTTO2" };


    // -------------------- private --------------------
    private MapListTableModel mltm;
    private JTable jt;

    private JButton addone, dropone;
    private JButton allnew;
    private JButton[] chngone;
    private JButton[] chngall;
    /**
     * One flag per column, saying whether new values are doubled (two picks joined). All start
     * false, so the first rows hold single values.
     */
    private boolean[] doublify;

    public TableCellSizeAdjustorDemo() {
	setTitle("TableCellSizeAdjustor Demo");

	// Closing the frame exits the JVM, so main needs no window listener.
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	mltm = new MapListTableModel(tableheader);
	jt = new JTable(mltm);
	// One listener is shared by all six "change one" buttons; the action command tells which
	// column was pressed.
	ActionListener chngoneal = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    changeOne(e.getActionCommand());
                }
            };
	ActionListener chngallal = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    changeAll(e.getActionCommand());
                }
            };

	chngone = new JButton[tableheader.length];
	chngall = new JButton[tableheader.length];
        doublify = new boolean[tableheader.length];

	// Each column gets a "change one" and a "change all" button, both labeled and commanded with
	// its header name.
	for (int i= 0; i < tableheader.length; i++) {
	    chngone[i] = new JButton(tableheader[i]);
            chngone[i].setActionCommand(tableheader[i]);
	    chngone[i].addActionListener(chngoneal);
	    chngall[i] = new JButton(tableheader[i]);
            chngall[i].setActionCommand(tableheader[i]);
	    chngall[i].addActionListener(chngallal);
	}

	JPanel bp1 = new JPanel(GBC.gbl);
        bp1.add(new JLabel("Change one"), GBC.elemC);
	for (int i = 0; i < chngone.length; i++) {
	    bp1.add(chngone[i], i < chngone.length -1 ? GBC.elemC : GBC.relemC);
	}
        bp1.add(new JLabel("Change all"), GBC.elemC);
	for (int i = 0; i < chngall.length; i++) {
	    bp1.add(chngall[i], i < chngall.length -1 ? GBC.elemC : GBC.relemC);
	}

	JPanel bp2 = new JPanel(GBC.gbl);
	bp2.add(addone = new JButton("Add one"), GBC.elemC);
	bp2.add(dropone = new JButton("Remove selected"), GBC.elemC);
	bp2.add(allnew = new JButton("Reinit with 10 entries"), GBC.relemC);
	
	JPanel jp = (JPanel) getContentPane();
	jp.setLayout(GBC.gbl);
	jp.add(new JScrollPane(jt), GBC.expandingtableC);
	jp.add(bp1, GBC.relemcenteredC);
	jp.add(bp2, GBC.relemcenteredC);

        MapListTableSorter.addTo(jt, "NAME");
        TableHeaderConfigurator.addTo(jt, new TableHeaderConfigurationModel(tableheader));
        MapListTableCellManager mltcm = new MapListTableCellManager();
        { TableCellRenderer tcr = new MultiLineTableRenderer();
        // One renderer instance serves both motto columns, whose doubled values contain a line
        // break.
        mltcm.addRenderer("MOTTO", tcr);
        mltcm.addRenderer("MOTTO2", tcr);
        }
        mltcm.addTo(jt);
        TableCellSizeAdjustor.adjustorForTable(jt);

        addone.addActionListener
            (new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        addOne();
                    }
                });

        dropone.addActionListener
            (new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        removeSelected();
                    }
                });

        allnew.addActionListener
            (new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reinit();
                    }
                });

        // Each time the frame becomes visible, the table is cleared and refilled with ten fresh
        // rows. The constructor itself leaves the model empty.
        addComponentListener
            (new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent e) {
                        reinit();
                    }
                });
    }

    public void reinit() {
        mltm.clear();
        for (int i = 0; i < 10; i++) {
            mltm.add(createMap());
        }
    }

    public void addOne() {
        mltm.add(createMap());
    }

    public void removeSelected() {
        int[] selidx = jt.getSelectedRows();
        // An empty selection returns without touching the model.
        if (selidx == null || selidx.length <= 0) {
            return;
        }

        // has to delete from back to front (higher to lower rows) not to confuse mltm
        // clients should do the same
        for (int i = selidx.length -1; i >= 0; i--) {
            // getSelectedRows gives ascending indices, so this loop removes the highest row first.
            // For example, with rows 2 and 5 selected, removing row 2 first would shift the old
            // row 5 to index 4, and the wrong row would be deleted.
            mltm.remove(selidx[i]);
        }
    }

    private String makeString(String[] resource, boolean doublify, String separator) {
        String r1, r2;
        r1 = pickRandom(resource);
        // A doubled value joins two different picks, e.g. "Anne-Berta". The retry loop needs the
        // array to hold at least two distinct entries, or it never ends.
        if (doublify) {
            do {
                r2 = pickRandom(resource);
            } while (r1.equals(r2));
            return new StringBuilder(r1).append(separator).append(r2).toString();
        } else {
            return r1;
        }
    }

    /**
     * Mutates and returns the same map, which lets createMap nest the calls.
     */
    private Map changeEntry(Map m, String key, boolean doublify) {
        String oldval = (String) m.get(key);
        String newval;
        // Repeats until the new text differs from the stored one, so every change is visible. On a
        // fresh map the old value is null, so the first pick is accepted.
        do {
            if ("MOTTO".equals(key) || "MOTTO2".equals(key)) {
                // A motto is one sentence made from one pick each of m1 to m4, ending in a period.
                newval = new StringBuilder(pickRandom(m1)).append(" ").append(pickRandom(m2))
                    .append(" ").append(pickRandom(m3)).append(" ").append(pickRandom(m4)).append(".").toString();
                // A doubled motto joins two different sentences with a newline, so that cell holds
                // two lines.
                if (doublify) {
                    String newval2;
                    do {
                        newval2 = new StringBuilder(pickRandom(m1)).append(" ").append(pickRandom(m2))
                            .append(" ").append(pickRandom(m3)).append(" ").append(pickRandom(m4)).append(".").toString();
                    } while (newval2.equals(newval));
                    newval = new StringBuilder(newval).append("\n").append(newval2).toString();
                }
            } else {
                if ("PRENAME".equals(key)) {
                    newval = makeString(prenames, doublify, "-");
                } else if ("NAME".equals(key)) {
                    newval = makeString(surnames, doublify, "-");
                } else {
                    // FAVOURITE, DISLIKES and any other key take one or two properties plus a
                    // meal, e.g. "fresh ham" or "fresh cute ham".
                    newval = new StringBuilder(makeString(properties, doublify, " ")).append(" ")
                        .append(pickRandom(meals)).toString();
                }
            }
        } while (newval.equals(oldval));
        m.put(key, newval);
        return m;
    }

    /** Create a new row with all columns filled according to their doublify state.
     */
    private Map createMap() {
        // The innermost call runs first, so the columns fill in tableheader order from PRENAME to
        // MOTTO2, using doublify indices 0 to 5.
        return changeEntry(changeEntry(changeEntry(changeEntry(changeEntry(changeEntry(new HashMap(),
            "PRENAME", doublify[0]), "NAME", doublify[1]), "FAVOURITE", doublify[2]), "DISLIKES", doublify[3]),
            "MOTTO", doublify[4]), "MOTTO2", doublify[5]);
    }

    /** Toggle doublify for a column and create new values in all rows */
    private void changeAll(String key) {
        // The action command is always a header name, so idx is found. The flag is flipped before
        // rewriting, so every row takes the new form.
        int idx = Arrays.asList(tableheader).indexOf(key);
        doublify[idx] = ! doublify[idx];

        for (int i = 0; i < mltm.getRowCount(); i++) {
            // Each row's map is changed in place and then passed back to the model with set for
            // that row.
            mltm.set(i, changeEntry((Map) mltm.getData().get(i), key, doublify[idx]));
        }
    }

    /** Create new value - change a random entry */
    private void changeOne(String key) {
        // An empty model has no row to pick.
        if (mltm.getRowCount() < 1) {
            return;
        }
        int idx = Arrays.asList(tableheader).indexOf(key);
        // Picks a random row from 0 to size-1, the same way as pickRandom.
        int row = (int) Math.floor(Math.random() * mltm.getData().size());
        mltm.set(row, changeEntry((Map) mltm.getData().get(row), key, doublify[idx]));
    }

    // -------------------- stand-alone --------------------
    public static void main(String[] args) {
	TableCellSizeAdjustorDemo td = new TableCellSizeAdjustorDemo();
	td.pack();
	// setSize after pack replaces the packed size with 600 by 600 pixels.
	td.setSize(600, 600);
	td.show();
    }
}
