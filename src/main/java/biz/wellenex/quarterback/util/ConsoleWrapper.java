/*
 * Implements ProgressIndicator on the text console: messages and menus go to standard output, and
 * input is read line by line from standard input. Progress is shown as a row of dots. row counts
 * them, so any other output first ends the dot line through reInit, and a line of more than 80
 * dots is broken the same way. Write errors are ignored.
 */
package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

public class ConsoleWrapper implements ProgressIndicator {

    BufferedReader conin = null;
    BufferedWriter conout = null;
    int row;

    public ConsoleWrapper() throws IOException {
        super();
        conin = new BufferedReader(new InputStreamReader(System.in));
        conout = new BufferedWriter(new OutputStreamWriter(System.out));
        row = 0;
    }

    public void print(Object o) {
        reInit();
        try {
            conout.write(o.toString());
            conout.flush();
        }
        catch (IOException e) {
            ;
        }
    }

    public void println(Object o) {
        reInit();
        try {
            conout.write(o.toString());
            conout.newLine();
            conout.flush();
        }
        catch (IOException e) {
            ;
        }
    }

    public void println() {
        reInit();
        try {
            conout.newLine();
            conout.flush();
        }
        catch (IOException e) {
            ;
        }
    }

    /**
     * Emits a newline only when dots are pending, so ordinary output starts at the beginning of a
     * line.
     */
    void reInit() {
        if (row > 0) {
            try {
                conout.newLine();
                conout.flush();
                row = 0;
            }
            catch (IOException e) {
                ;
            }
        }
    }


    /**
     * Shows the items numbered from 1 and repeats the prompt until a number in range is entered;
     * it returns the zero-based position for a plain entry, or getNr of a NumberedString, so
     * entering 2 when the second item is a NumberedString with nr 7 returns 7.
     */
    public int selectMenu(String title, List v) {
        println("\n" + title + "\n");
        for (int i = 0; i < v.size(); i++) {
            print((i + 1) + " - ");
            Object o = v.get(i);
            if (o instanceof String) {
                println(o.toString());
            }
            else {
                if (o instanceof NumberedString) {
                    println(((NumberedString)o).getName());
                }
            }
        }
        println();
        while (true) {
            try {
                String entered = readInput("> ");
                // End of input can never produce an answer, so this throws instead of prompting
                // forever.
                if (entered == null) throw new IllegalStateException("end of input");
                int retval = Integer.parseInt(entered);
                if (retval > 0 && retval <= v.size()) {
                    retval--;
                    Object o = v.get(retval);
                    if (o instanceof NumberedString) {
                        retval = ((NumberedString)o).getNr();
                    }
                    return retval;
                }
            }
            catch (NumberFormatException e) {
                // Non-numeric input just repeats the prompt.
                ;
            }
            catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
        }
    }

    public String readInput(String prompt)
    throws IOException {
        print(prompt);
        return conin.readLine();
    }

    public String setValue(String prompt, String defaultvalue)
    throws IOException {
        // A null default is shown as empty brackets and returned as an empty string when nothing
        // is typed.
        if (defaultvalue == null) {
            defaultvalue = "";
        }
        String retval = readInput(prompt + " [" + defaultvalue + "]: ");
        return ((retval == null || retval.length() == 0) ? defaultvalue : retval);
    }


    public void showProgressStep()  {
        try {
            conout.write(".");
            conout.flush();
            row++;
        }
        catch (IOException e) {
            ;
        }
        // The 81st dot ends the line.
        if (row > 80) {
            reInit();
        }
    }

    public void showMessage(Object o) {
        reInit();
        println(o.toString());
    }

    public void showErrorMessage(Object o) {
        showMessage(o);
    }
}
