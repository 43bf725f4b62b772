package prg;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Klasa Utils zawiera metody statyczne, ktore wykorzystuje wiele komponentów
 * aplikacji.
 */
public class Utils {

    /**
     * Metoda ustawia dla sformatowanego pola edycyjnego format liczb
     * całkowitych (bez grupowania cyfr, maksymalnie 5 cyfr) oraz minimalną i
     * maksymalną wartość, która może być wprowadzona do pola tekstowego.
     *
     * @param component okno edycyjne komponentu sformatowanego
     * @param minValue minimalna wartość, która może być wprowadzona
     * @param maxValue maksymalna wartość, która może być wprowadzona
     * @param initValue wartość wyświetlana na początku (w chwili otwierania
     * okna)
     */
    public static void setIntegerFormat(JFormattedTextField component, int minValue, int maxValue, int initValue) {
        NumberFormat integerFieldFormatter = NumberFormat.getNumberInstance();
        integerFieldFormatter.setGroupingUsed(false); // do not use ","
        integerFieldFormatter.setParseIntegerOnly(true);
        // Input is limited to at most five integer digits, so values above 99999 cannot be shown
        // even if maxValue is higher.
        integerFieldFormatter.setMaximumIntegerDigits(5); // maks 99999
        NumberFormatter numberFormatter = new NumberFormatter(integerFieldFormatter);
        integerFieldFormatter.setParseIntegerOnly(true);
        numberFormatter.setMinimum(minValue);
        numberFormatter.setMaximum(maxValue);
        // Text outside the range may be typed while editing. The min and max limits apply when the
        // value is committed, and invalid text is then reverted.
        numberFormatter.setAllowsInvalid(true);
        numberFormatter.setOverwriteMode(false); // "false" so that it does not delete what follows the cursor while editing
        DefaultFormatterFactory factory = new DefaultFormatterFactory(numberFormatter);
        component.setFormatterFactory(factory);
        // The initial value should lie between minValue and maxValue.
        component.setValue(initValue);
    }

    /**
     * Metoda przekształca kod koloru zapisany jako String (często w formacie
     * heksadecymalnym, zaczynający się od znaku '#' np. "#FFFFFF" ale
     * zaakceptuje także zapis samej liczby lub nazwę stałej z klasy Color
     * np. white), na obiekt koloru, który zwraca.
     *
     * @param color kolor jako String
     * @return kolor jako obiekt
     */
    public static Color stringToColor(String color) {
        // A null input yields black rather than an exception.
        if (color == null) {
            return Color.black;
        }
        try {
            // Color.decode accepts "#RRGGBB", "0x" prefixes, decimal numbers and octal with a
            // leading 0. Any other text falls through to a lookup by field name.
            return Color.decode(color);
        } catch (NumberFormatException nfe) {
            try {
                // próba odczytania stałej o podanej nazwie z klasy Color
                Field field = Color.class.getField(color);
                return (Color) field.get(null);
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ce) {
                // nieznana nazwa koloru - zwracamy czarny jako domyślny kolor
                return Color.black;
            } catch (Exception e) {
                return Color.black;
            }
        }
    }

    /**
     * Metoda przetwarza RGB koloru na zapis heksadecymalny, tj. dwucyfrowe
     * szesnastkowo wartości dla każdego koloru, z prefiksem "#")
     *
     * @param c kolor do przetworzenia
     * @return kolor w formacie heksadecymanym
     */
    public static String colorToString(Color c) {
        // Masking with 0x00ffffff drops alpha, and OR-ing 0x01000000 forces exactly seven hex
        // digits so that substring(1) always leaves six with leading zeros kept. For example, pure
        // blue gives 0x0000ff, which becomes "10000ff", then "0000ff", and the result is
        // "#0000ff". Transparency is lost in the conversion.
        return "#" + Integer.toHexString(c.getRGB() & 0x00ffffff | 0x01000000).substring(1);
    }

    /**
     * Metoda zwraca domyśla czestotliwosc odswiezania ekranu [Hz].
     * @return Domyśla czestotliwosc odswiezania ekranu [Hz]
     */
    public static int getDefaultRefreshRate() {
        // This reads the current display mode of the default screen device. It requires a graphics
        // environment that is not headless.
        int refreshRate = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDisplayMode().getRefreshRate();
        return refreshRate;
    }

    /**
     * Metoda dopasowuje czas bodźca do wielokrotności czasu trwania jednej
     * ramki ekranu.
     * @param time właściwy czas bodźca wyrażony w milisekundach
     * @return skorygowany czas wyrażony w mlilisekundach
     */
    public static int getACTime(int time) {
        double rr;
        // If no resolution has been chosen, the refresh rate of the default screen is read
        // instead.
        if (Common.resolution == null) {
            rr = getDefaultRefreshRate();
        } else {
            rr = Common.resolution.getRefreshRate();
        }

        // An unknown refresh rate (0) gives no frame to fit the time to.
        if (rr <= 0) {
            return time;
        }
        // One frame lasts 1000/rr ms. At 60 Hz that is about 16.667 ms, and at 100 Hz it is 10 ms.
        double frameTime = 1000d / rr; // czas trwania jednej ramki w ms
        // Any time up to one frame, including zero or negative values, is raised to one whole
        // frame rounded up. At 60 Hz a request of 10 ms returns 17.
        if (time <= frameTime) {       // bodziec trwa co najmniej 1 ramkę
            return (int) Math.ceil(frameTime);
        }
        else {
            // These are the frame counts just below and just above the requested time. At 60 Hz
            // and 40 ms, low = 2 and high = 3, giving 33 and 50 ms. Since |40-33| = 7 is no more
            // than |50-40| = 10, the result is 33. When the time is an exact multiple of a frame,
            // low equals high and both candidates are the same.
            int low = (int) Math.floor(time / frameTime);
            int high = (int) Math.ceil(time / frameTime);
            int timeLow = (int) Math.round(low * frameTime);
            int timeHigh = (int) Math.round(high * frameTime);

            // wybieramy czas najbliższy zadanemu (przy remisie - krótszy)
            if (Math.abs(time - timeLow) <= Math.abs(timeHigh - time)) {
                return timeLow;
            } else {
                return timeHigh;
            }
        }
    }

    /**
     * Metoda ustawia bodźcom w drzewie sekwencji wartości domyślne.
     */
    public static void emptyStimuliSetDefaults() {
        JTree tree = StimTree.tree;
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        // The tree is assumed to be root, then reactions, then stimuli. Deeper levels are not
        // visited.
        int LEN = root.getChildCount();
        for (int i = 0; i < LEN; i++) {
            TreeNode reaction = root.getChildAt(i);
            int stimCnt = reaction.getChildCount();
            for (int j = 0; j < stimCnt; j++) {
                DefaultMutableTreeNode stimulus = (DefaultMutableTreeNode) reaction.getChildAt(j);
                // Only leaf nodes count as stimuli. Reaction nodes two levels below the root that
                // have children are skipped. Leaves must carry a FileData user object, otherwise
                // the cast fails.
                if(stimulus.getChildCount() == 0) {
                    FileData stimData = (FileData) stimulus.getUserObject();
                    stimData.setCategory(Options.category);
                    stimData.setDelay(Options.delay);
                    stimData.setRepeat(Options.repeat);
                }
            }
        }
    }

    /**
     * Metoda konstruuje pełny raport z korekty błędu wejścia.
     * @return Pełny raport z korekty błędu wejścia
     */
    public static String getCalibrationReport() {
        String d = System.lineSeparator();
        DecimalFormat dfSharp = new DecimalFormat("#.###");

        // Common.calib must be set before this is called. An empty array gives zero totals for
        // every candidate.
        String msg = "Sample size = " + Common.calib.length;
        msg += d + "Calculated values: Arithmetic mean, Median, Mode, First Quartile (Q1), Third quartile (Q3), Minimum, Maximum";

        Double mean = Stat.m(Common.calib);
        Double median = Stat.median(Common.calib);
        ArrayList<Integer> tmp = Stat.mode(Common.calib);
        Double mode;
        if (tmp.isEmpty()) { // brak dominanty
            // With MAX_VALUE as the mode, every deviation from it is huge. Summed over several
            // samples it becomes Infinity, so "Mode" cannot win.
            mode = Double.MAX_VALUE; // taka wartość nigdy nie zostanie wybrana jako najlepsze dopasowanie
        }
        else {
            // Only the first mode returned is used when several values are equally frequent.
            mode = (double) tmp.get(0);
        }
        double q1 = Stat.percentile(Common.calib, 25d);
        double q3 = Stat.percentile(Common.calib, 75d);
        int min = Stat.min(Common.calib);
        int max = Stat.max(Common.calib);
        int LEN = Common.calib.length;
        // wybieramy wielkość o najmniejszej sumie odchyleń bezwzględnych od pomiarów
        double result = Double.MAX_VALUE;
        // Smallest total deviation so far; result holds the value that gave it.
        double best = Double.MAX_VALUE;
        // This text remains only if no comparison below succeeds.
        String match = "Internal error. You should never see this message.";

        double total = 0d;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - mean);
        }
        // The test is strictly less-than, so on a tie the candidate tested earlier is kept. The
        // order is mean, median, mode, Q1, Q3, minimum, maximum.
        if (total < best) {
            best = total;
            result = mean;
            match = "Arithmetic mean";
        }
        total = 0;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - median);
        }
        if (total < best) {
            best = total;
            result = median;
            match = "Median";
        }
        total = 0;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - mode);
        }
        if (total < best) {
            best = total;
            result = mode;
            match = "Mode";
        }
        total = 0d;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - q1);
        }
        if (total < best) {
            best = total;
            result = q1;
            match = "Q1";
        }
        total = 0d;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - q3);
        }
        if (total < best) {
            best = total;
            result = q3;
            match = "Q3";
        }
        total = 0;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - min);
        }
        if (total < best) {
            best = total;
            result = min;
            match = "Minimum";
        }
        total = 0;
        for (int i = 0; i < LEN; i++) {
            total += Math.abs(Common.calib[i] - max);
        }
        if (total < best) {
            best = total;
            result = max;
            match = "Maximum";
        }

        // The chosen value is halved before rounding. For example, 33 becomes 16.5, and Math.round
        // turns that into 17 ms.
        result = 1d / 2 * result;

        // The rounded value is stored globally in Common.iLag as well as being reported in the
        // text.
        Common.iLag = Math.round(result);
        msg += d + "The smallest deviation from measured values (best match): " + match;
        msg += d + "Input Lag = " + dfSharp.format(Common.iLag) + " ms.";
        return msg;
    }

    /**
     * Metoda eksportująca zawartość tabeli wyników do pliku typy HTML.
     *
     * @param table tabela do eksportowania
     * @param path nazwa pliku włącznie ze ścieżką bezwzględną
     * @throws java.io.IOException w razie nieudanego zapisu pliku
     */
    public static void exportHTML(JTable table, String path) throws IOException {
        String error = "An error occurred while saving data to a file." + System.lineSeparator() + "Error details:" + System.lineSeparator();
        FileWriter html = null;
        try {
            html = new FileWriter(new File(path));

            html.write("<!doctype html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'><link rel='stylesheet' type='text/css' href='css/style.css'><style>table{margin:1em auto;border:thick solid #000;border-collapse:collapse}td,th{border:medium solid #000;text-align:center;padding:.5em}th{font-weight:700}</style><title>PRG Data</title></head><body><table><tr>");

            TableModel model = table.getModel();
            int colCnt = model.getColumnCount();
            for (int i = 0; i < colCnt; i++) {
                html.write("<th>" + escapeHTML(model.getColumnName(i)) + "</th>");
            }
            html.write("</tr>");
            int rowCnt = table.getRowCount();
            for (int i = 0; i < rowCnt; i++) {
                html.write("<tr>");
                for (int j = 0; j < colCnt; j++) {
                    Object value = model.getValueAt(table.convertRowIndexToModel(i), j);
                    // Double.NaN == Double.NaN is false, so isNaN is used
                    boolean nan = (value instanceof Double ? Double.isNaN((Double) value) : false);
                    if (Objects.isNull(value) || nan) {
                        // brak wartości lub NaN zapisujemy jako puste pole
                        html.write("<td>&nbsp;</td>");
                    } else {
                        // Values and column names are written as their toString text, escaped.
                        html.write("<td>" + escapeHTML(value.toString()) + "</td>");
                    }
                }
                html.write("</tr>");
            }
            html.write("</table></body></html>");
            // What is still buffered is written here, so a full disk is reported below and not
            // only by close().
            html.flush();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, error + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
        } finally {
            // close() runs even after a failure. An IOException thrown while closing goes to the
            // caller.
            if (html != null) {
                html.close();
            }
        }
    }

    /** The text with the characters that HTML reads as markup written as entities. */
    private static String escapeHTML(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Metoda eksportująca zawartość tabeli wyników do pliku typy XML.
     *
     * @param table tabela do eksportowania
     * @param path nazwa pliku włącznie ze ścieżką bezwzględną
     */
    public static void exportXML(JTable table, String path) {
        String error = "An error occurred while saving data to a file." + System.lineSeparator() + "Error details:" + System.lineSeparator();
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            // main root element
            Element root = document.createElement("data");
            document.appendChild(root);

            // The model must be a DefaultTableModel, otherwise the cast throws ClassCastException.
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            // get each row from table
            int rowCnt = table.getRowCount();
            for (int i = 0; i < rowCnt; i++) {
                // create data element and add it to the root
                Element data = document.createElement("record");
                root.appendChild(data);
                for (int j = 0; j < model.getColumnCount(); j++) {
                    Object value = model.getValueAt(table.convertRowIndexToModel(i), j);
                    // create an element named after the column and add it to the record
                    Element cell = document.createElement(model.getColumnName(j));
                    // Concatenating with "" turns a null cell into the text "null".
                    cell.appendChild(document.createTextNode("" + value));
                    data.appendChild(cell);
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // "document" is the DOM Document
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(new File(path));
            // The transformer writes the document to the file without indenting.
            transformer.transform(domSource, streamResult);
        } catch (ParserConfigurationException | TransformerException e) {
            JOptionPane.showMessageDialog(null, error + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Metoda eksportująca zawartość tabeli wyników do pliku CSV.
     *
     * @param table tabela do eksportowania
     * @param path nazwa pliku włącznie ze ścieżką bezwzględną
     * @throws java.io.IOException w razie nieudanego zapisu pliku
     */
    public static void exportCSV(JTable table, String path, String decSep, String delimiter) throws IOException {
        String error = "An error occurred while saving data to a file." + System.lineSeparator() + "Error details:" + System.lineSeparator();
        FileWriter csv = null;
        // Columns with these names, compared case-insensitively, keep their dots. This protects
        // date and time text from having its dots turned into decimal separators.
        String[] escape = {"Date", "Time", "string1", "string2"};
        int myLength = escape.length;
        try {
            csv = new FileWriter(new File(path));

            // nagłówek pliku CSV
            TableModel model = table.getModel();
            String[] colName = getColumnNames(model);
            for (int i = 0; i < colName.length; i++) {
                // The delimiter is removed instead of quoting the field, so a header never splits
                // into extra columns.
                String value = colName[i].replace(delimiter, ""); // usuwamy separator z nazwy kolumny
                // Every field, including the last in a line, is followed by the delimiter. A line
                // with n columns therefore ends with a trailing delimiter.
                csv.write(value + delimiter);
            }
            csv.write(System.lineSeparator());
            int rowCnt = table.getRowCount();
            int colCnt = model.getColumnCount();
            for (int i = 0; i < rowCnt; i++) {
                for (int j = 0; j < colCnt; j++) {
                    Object value = model.getValueAt(table.convertRowIndexToModel(i), j);
                    boolean nan = (value instanceof Double ? Double.isNaN((Double) value) : false);
                    if (Objects.isNull(value) || nan) {
                        // null and NaN we write as empty cell
                        csv.write("" + delimiter);
                    } else {
                        String s = value.toString();
                        boolean isEscaped = false;
                        for (int k = 0; k < myLength; k++) {
                            if (colName[j].toLowerCase().equals(escape[k].toLowerCase())) {
                                // case-insensitive comparison of column names
                                isEscaped = true;
                                break;
                            }
                        }
                        if (!isEscaped) {
                            // not escaped means replacing the dot with the chosen decimal separator
                            s = s.replace(".", decSep);
                        }
                        // This is done after the decimal replacement, so decSep must differ
                        // from the delimiter (CSVSettings refuses that pair).
                        s = s.replace(delimiter, ""); // usuwamy separator z wartości
                        csv.write(s + delimiter);
                    }
                }
                csv.write(System.lineSeparator());
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, error + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
        } finally {
            if (csv != null) {
                csv.close();
            }
        }
    }

    /**
     * Metoda zwraca nazwy kolumn z obiektu TableModel.
     *
     * @param tableModel tworzony z tabeli, z której potrzebnujemy nagłówki kolumn
     * @return tablica Stringów z nagłówkami tabeli
     */
    public static String[] getColumnNames(TableModel tableModel) {
        int size = tableModel.getColumnCount();
        // A model with no columns returns an empty array.
        String[] columnNames = new String[size];
        for (int i = 0; i < size; i++) {
            columnNames[i] = tableModel.getColumnName(i);
        }
        return columnNames;
    }
    
    /**
     * Metoda zwraca rozmiar napisu powiększony o 2px w każdym wymiarze.
     * @param component komponent, dla którego ma dopasowywać rozmiar próbki
     * @param text próbka, która zostałaby zaprezentowana na exampleLabel
     * @return Wymiar w pixelach
     */
    public static Dimension getTextDim(JComponent component, String text) {
        Font font = component.getFont();
        FontMetrics metrics = component.getFontMetrics(font);
        int hgt = metrics.getHeight();
        int adv = metrics.stringWidth(text);
        // Two pixels are added in each direction. For text 50 px wide with a line height of 15,
        // the result is 52 x 17.
        Dimension size = new Dimension(adv + 2, hgt + 2);
        return size;
    }
    
    /**
     * Metoda wyświetla plik pomocy w domyślnej przeglądarce.
     * @param fileName nazwa pliku do Help, który ma być wyświetlony
     */
    public static void showHelp(String fileName) {
        String txt = "The Help folder must be located within the directory (location) where the PRG application is located." + System.lineSeparator();
        txt += "You may not change the location or contents of the HELP directory (folder)." + System.lineSeparator();
        txt += "You may not change the names (or content) of any files located inside the help directory." + System.lineSeparator();
        txt += "Check if this file exists in this path:" + System.lineSeparator();
        // Help files are looked up under the working directory of the process, not the location of
        // the jar.
        String appPath = System.getProperty("user.dir");
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        // Browsing needs both Desktop support and the BROWSE action. Otherwise the second dialog
        // is shown.
        boolean ok = desktop != null && desktop.isSupported(Desktop.Action.BROWSE);
        if (ok) {
            // The path is joined with the platform's separator.
            String filePath = new File(new File(appPath, "help"), fileName).getPath();
            try {
                // File.toURI gives an absolute file: URI, which is what the default browser opens.
                URI uri = new File(filePath).toURI();
                desktop.browse(uri);
            } catch (IOException | NullPointerException | UnsupportedOperationException | SecurityException e) {
                JOptionPane.showMessageDialog(null, txt + filePath, "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            JOptionPane.showMessageDialog(null, "Desktop instance class is not supported on the current platform (OS)."
                    + System.lineSeparator() + "You cannot view Help files within this application."
                    + System.lineSeparator() + "Check the OS Desktop settings.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
