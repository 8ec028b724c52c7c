/*
 * Prints the name of every print service the Java print API reports to standard output, one name
 * per line.
 */
package com.belnonex.print.service.external;

import java.io.UnsupportedEncodingException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class Main {
    public static void main(String[] args) throws UnsupportedEncodingException {
        // Null flavor and attributes apply no filter, so all services are returned; if there are
        // none, only an empty line is printed.
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);
        StringBuffer result = new StringBuffer();
        for (PrintService printer : printers) {
            String printerName = printer.getName();
            result.append(printerName).append("\n");
        }

        String output = result.toString();

        System.out.println(output);
    }
}
