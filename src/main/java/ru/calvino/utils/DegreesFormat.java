/*
 * Formats doubles as degree readings by handing them to an inner DecimalFormat whose decimal
 * separator is the degree sign: with pattern "###.00", 45.5 becomes "45°50" and 0.5 becomes "°50".
 */
package ru.calvino.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;

public class DegreesFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    private final DecimalFormat decimalFormat;

    public DegreesFormat() {
        super();
        final DecimalFormatSymbols  formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('\u00B0');
        decimalFormat = new DecimalFormat("###.00", formatSymbols);
    }

    @Override
    public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
        // Only this double overload is redirected; the other overloads keep the superclass's
        // default pattern.
        return decimalFormat.format(number, result, fieldPosition);
    }
}
