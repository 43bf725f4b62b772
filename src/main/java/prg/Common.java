package prg;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Contain global variables and different utility and support methods.
 */
public class Common 
{
    /**
     * Column in results table holding error count
     */
    public static final int RESULT_COL = 8;
    /**
     * Reaction class - the maximum number of used reactions.
     */
    private static final int N = 10;

    /**
     * Map of all possible keys that can be assigned to any of available reactions
     * Key is key name, value is number assigned to the key. The numbers represent
     * keyboard keys as defined in {@link java.awt.event.KeyEvent}.
     */
    public static Map<String, Integer> map;
    
    /**
     * Array of size {@link #N} (number of available reactions) containing keyboard
     * codes of used keys. Index of the array is reaction index and the value is
     * keyboard code representing the reaction.
     */
    public static int[] keys = new int[N];   

    /**
     * ID of the display that will be used for stimulus presentation. Every display
     * in system has its index.
     */
    public static int displayID = 0;

    /**
     * Display mode of the selected {@link #displayID display} or <tt>null</tt> if
     * the default refresh rate should be used.
     */
    public static DisplayMode resolution = null;
    
    /**
     * Color used for labeling succesful results in the test results table
     * (dark green).
     */
    public static final Color CLR_OK = new Color(0, 128, 0);

    /**
     * Color used for labeling unsucesful results in the test results table
     * (red).
     */
    public static final Color CLR_ER = new Color(255, 0, 0);

    /**
     * Map holding results from completed tests. 
     * Key is the ID of the test, value is an array containing results of the 
     * test. The test array consists of rows, each representing one testing step 
     * -- presentation of one stimulus. Each row has the form of: &emsp;
     *<b>Number of presentation</b> -- <i>ascending number of presentation</i>
     *<blockquote>&emsp;
     *   <b>Measured reaction time</b> -- <i>reaction time measured in corresponding run</i>
     *<br>&emsp;
     *   <b>ID of assigned stimulus</b> -- <i>codes {@code 0..}({@link #getItemCount()} -1) </i>
     *<br>&emsp;
     *   <b>Flag of failure</b> -- <i>0=successful reaction, 1=eroneous reaction</i>
     *<br>&emsp;
     *   <b>Reaction index</b> -- <i>reaction class index, codes {@code 1..10}</i>
     *<br>&emsp;
     *   <b>Category index</b> -- <i>0=correct reaction, 1=output category 1, ..., 
     *        in total {@link Byte#MAX_VALUE}-1 categories</i>
     *<br>&emsp;
     *   <b>Nonvalid flag</b> -- <i>non-zero vlue represents the error, see Stimuli.Response</i>
     *</blockquote>
     */
    public static HashMap<Integer, Object> details = new HashMap<>();

    /**
     * Map.
     * <br>
     * Key is the ID of the test, value is an array of size {@link #EXT_LEN}. 
     * The array consists of:
     *<blockquote><b>date</b>  -- <i>end of the test</i>
     *<br><b>time</b>  -- <i>end of the test</i>
     *<br><b>iLag</b>  -- <i>Imperative lag</i>
     *<br><b>subDD</b> -- <i>Use of factor of display delay</i></blockquote>
     */
    public static HashMap<Integer, Object> extra = new HashMap<>();      

    /**
     * Length of array of extra information.
     */
    public static final int EXT_LEN = 4;

    /**
     * Cumulative results.
     */
    public static ArrayList<ArrayList<Object>> cumulativeData = new ArrayList<>(0);

    /**
     * Holds the calib array only, without its name
     */
    public static int[] calib = null;
    
    /**
     * Imperative lag
     */
    public static long iLag = -1;

    /**
     * Holds tree nodes representing valid stimuli for all reactions. Valid
     * nodes are those which contain at least one valid file for stimulus 
     * presentation, i.e. one readable picture or sound file.
     * <b>Level 1 of array</b> represents reaction.
     * <br>
     * <b>Level 2 of array</b> represents particular valid stimulus node.
     */
    public static ArrayList<ArrayList<DefaultMutableTreeNode>> validNodes = null;
    
    /**
     * List of individual stimulus nodes, not categories, that will be played in
     * current experiment.
     */
    public static ArrayList<DefaultMutableTreeNode> stimList;

    /**
     * Initialize Map holding key codes and their names. Fill the map by all
     * public static final int {@code VK_} constants of
     * {@link java.awt.event.KeyEvent}. The keys of the map are the key names
     * (without the {@code VK_} prefix), values are the key codes.
     */
    public static void initMap()
    {
        Field[] fields;
        int modifiers;
        
        map = new HashMap<>(0);

        try
        {
            // getDeclaredFields also lists non-public and non-constant members, so the modifier,
            // type and prefix checks below keep only the public static final int VK_ constants.
            fields = KeyEvent.class.getDeclaredFields();
            for(Field field : fields)
            {
                modifiers = field.getModifiers();
                String name = field.getName();
                if (Modifier.isPublic(modifiers) && 
                    Modifier.isStatic(modifiers) && 
                    Modifier.isFinal(modifiers) && 
                    (field.getType() == int.class) && 
                    name.startsWith("VK_") ) 
                {
                    // The "VK_" prefix is cut off and the name upper-cased, so for example
                    // VK_ENTER is stored under the key "ENTER". The field is static, so the object
                    // passed to getInt is ignored.
                    map.put(name.substring(3).toUpperCase(), field.getInt(field));
                }
            }
            
            //Set default reaction key codes from the defined Map
            for(int i=0; i<N; i++)
            {
                // A selected name that the map does not know leaves the earlier code in keys at
                // that index unchanged.
                if( Common.map.get( Options.selKeys[i] ) != null )
                    keys[i] = Common.map.get( Options.selKeys[i] );
            }
        }
        catch(IllegalAccessException ex)
        {  }
    }
    
    /**
     * Get selected reaction key names from {@code Options.selKeys}.
     * @return Selected reacton key names
     */
    public static Object[][] getSelected()
    {
        Object[][] result = new Object[1][N];
        for(int j=0; j<N; j++)
            result[0][j] = Options.selKeys[j];
        return result;
    }
    
    /**
     * Set selected reaction key names passed as parameter to the
     * {@code Options.selKeys} and their codes to {@link Common#keys}. Note: only
     * keys which are 'known' to {@link java.awt.event.KeyEvent} are assigned.
     * @param data Selected reacton key names
     * @see Common#map
     */
    public static void setSelected(Object[][] data)
    {
        // Both arrays are replaced rather than edited, so an earlier code can never remain in keys
        // after this call.
        Options.selKeys = new Object[N];
        Common.keys = new int[N];
        for(int i=0; i<N; i++)
        {
            Options.selKeys[i] = data[0][i];
            if( map.get(Options.selKeys[i]) != null )
            {
                // Each code is stored at its reaction's index; an unknown name leaves 0 there.
                Common.keys[i] = Common.map.get(Options.selKeys[i]);
            }
        }
    }
    
    /**
     * Set valid stimuli passed as array of stimulus nodes. Valid nodes are those 
     * which contain at least one valid file for stimulus presentation, i.e. one 
     * readable picture or sound file.
     * @param tree tree containing stimuli data
     * @return noNodes Number of valid nodes, i.e. nodes which have at least one
     * file to be presented in the test.
     */
    public static int setValidNodes(JTree tree)
    {
        int result = 0;
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        
        // Each child of the root is one reaction, so validNodes gets one inner list per reaction.
        // A reaction without valid stimuli still gets an empty list, which keeps the outer index
        // equal to the reaction index.
        final int LEN = root.getChildCount();
        validNodes = new ArrayList<>(LEN);
        for(int i = 0; i < LEN; i++) 
        {
            ArrayList<DefaultMutableTreeNode> stims = new ArrayList<>(0);
            validNodes.add(stims);
            TreeNode reaction = root.getChildAt(i);
            final int stim_cnt =  reaction.getChildCount();
            for(int j = 0; j < stim_cnt; j++)
            {
                DefaultMutableTreeNode stimulus = (DefaultMutableTreeNode) reaction.getChildAt(j);
                final int file_cnt =  stimulus.getChildCount();
                boolean is_valid = false;
                for(int k = 0; k < file_cnt; k++)
                {
                    DefaultMutableTreeNode file = (DefaultMutableTreeNode) stimulus.getChildAt(k);
                    FileData nodeData = (FileData) file.getUserObject();
                    // A file counts only if it is a real file, the path is readable, and it has
                    // a picture or sound extension. One such file is enough to make its stimulus
                    // valid.
                    if( nodeData != null && nodeData.isFile && Files.isReadable(Paths.get(nodeData.getPath())) && isStimulus(nodeData.getPath()) )
                    {
                        is_valid = true;
                    }
                }
                if( is_valid == true ) 
                {
                    stims.add(stimulus);
                    result++;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Go through all {@link Common#validNodes reactions} and fill the result
     * list {@link Common#stimList} with each valid stimulus, repeated as many
     * times as its repeat count specifies. The reaction index is stored into
     * each stimulus.
     * <br>
     * If {@code Options.order} is 2, stimuli are shuffled inside each reaction;
     * if it is 1, the whole list is shuffled.
     */
    public static void setStimList()
    {
        stimList = new ArrayList<>(0);

        for(int i = 0; i < validNodes.size(); i++) 
        {
            if( validNodes.get(i).isEmpty() )
                continue;

            ArrayList<DefaultMutableTreeNode> tmp = new ArrayList<>(0);
            for(int j = 0; j < validNodes.get(i).size(); j++)
            { 
                DefaultMutableTreeNode stim = validNodes.get(i).get(j);
                FileData nodeData = (FileData) stim.getUserObject();
                // The reaction index saved here is the position in validNodes. getUsedKeys later
                // uses it directly as an index into keys.
                nodeData.setReaction(i);
                // A repeat count of zero or less adds no copies, so the stimulus then never
                // appears in stimList.
                int repeat = nodeData.getRepeat();

                for(int k = 1; k <= repeat; k++) 
                {
                    tmp.add(stim);
                }
            }

            // shuffle inside the reaction
            if( Options.order == 2 )
                Collections.shuffle(tmp);

            for(DefaultMutableTreeNode node : tmp)
                stimList.add(node);
        }

        // shuffle all stimuli
        if( Options.order == 1 )
        {
            Collections.shuffle(stimList);
        }
    }
    
    /**
     * Get length of the list of stimulus nodes.
     * @return number of items
     */
    public static int getItemCount() 
    {
        return ( stimList == null ) ? 0 : stimList.size();
    }

    /**
     * Save one set of results together with set-specific data. 
     * Result is the current set of results collected in the last test. It
     * consists of rows, each representing one testing step -- presentation of one 
     * stimulus. Each row has the form of: 
     *<blockquote>&emsp;
     *<b>Number of presentation</b> -- <i>ascending number of presentation</i>
     *<br>&emsp;
     *<b>Measured reaction time</b> -- <i>reaction time measured in corresponding run</i>
     *<br>&emsp;
     *<b>ID of assigned stimulus</b> -- <i>code {@code 0..}({@link #getItemCount() }-1) </i>
     *<br>&emsp;
     *<b>Nonvalid flag</b> -- <i>0=no non-validity found,<br>other values see {@link Stimuli.Response} </i>
     *<br>&emsp;
     *<b>Reaction index</b> -- <i> reaction class index, codes {@code 0..9}</i>
     *<br>&emsp;
     *<b>Category index</b> -- <i> 0=correct reaction, 1=output category 1, ..., 
     *        in total {@link Byte#MAX_VALUE}-1 categories</i>
     *<br>&emsp;
     *<b>Number of error typed</b> -- <i>Count of introduced erroneous responses in the set</i>
     */
    public static int setResults(long res[][]) 
    {        
        // The new ID is one more than the current count of saved sets. IDs start at 1 and are only
        // unique while no entry is ever removed from details.
        int id = details.size() + 1;
        int totalErrors = 0;
        // Each output row has one more column than its input row, because a serial number is put
        // in column 0 and every input column moves one place to the right.
        Object[][] result = new Object[res.length][res[0].length+1];
        
        int size = res.length;
        for(int row=0; row<size; row++)
        {
        	result[row][0] = row+1;	//Number of presentations - serial starting at 1
            
            // Clamp to int range
            if( res[row][0] > Integer.MAX_VALUE )
                res[row][0] = Integer.MAX_VALUE;

        	// toIntExact throws for values below Integer.MIN_VALUE, since only the upper bound is
        	// clamped above.
        	int time = Math.toIntExact(res[row][0]);
        	result[row][1] = time;  //Reaction time
        	result[row][2] = (int)res[row][1];	//Index of the stimulus in the array of all stimuli
        	result[row][3] = (int)res[row][2];
        	
        	// The stored reaction index is 1-based. The per-reaction filters in
        	// setCumulativeResults depend on this when they loop i from 1 to N.
        	result[row][4] = (int)(res[row][3]+1);	//Reaction index, starting at 1
        	result[row][5] = (int)res[row][4];
        	result[row][6] = (int)res[row][5];
            
            if( res[row][6] > Integer.MAX_VALUE )
                res[row][6] = Integer.MAX_VALUE;

        	result[row][7] = (int)res[row][6];
            // Column 7 holds the error count; RESULT_COL points at the column after that.
            // totalErrors is the sum of column 7 over all rows.
            totalErrors += (int)res[row][6];
        	
        	// The same array is stored again on every pass, so the final entry is the same and
        	// contains every row.
        	details.put(id, result);
        }
        // The extra entry must be written before setCumulativeResults runs, because that method
        // reads its date, time, lag and display delay.
        setExtra(id, null);
        setCumulativeResults(id, totalErrors);
        Stimuli.resSaved = false;
        return id;
    }

    /**
     * Set result related information; called during saving of test result. If
     * <tt>plus</tt> is <tt>null</tt>, generates current date, time and imperative
     * lag into the result detail, otherwise loads these values from plus (meant
     * for imported data).
     *
     * @param id ID of the set of results that it describes; ID was already
     * created and assigned by the overall number method calling this procedure.
     * @param plus additional data to be saved; if null, the data is of 'current'
     * date, time and lag, otherwise are imported
     */
    public static void setExtra(int id, Object[] plus)
    {
        Object[] data = new Object[EXT_LEN];
        if( plus == null )
        {
            data[0] = formatDate(LocalDate.now()); // date
            data[1] = formatTime(LocalDateTime.now()); // time
            data[2] = iLag;
            if( Options.subDD == 1 )
                data[3] = getDisplayDelay();
            else
                data[3] = 0;
        }
        else
        {
            // Imported data must hold at least EXT_LEN elements, or this loop throws.
            for(int j=0; j<EXT_LEN; j++)
                data[j] = plus[j];
        }
        extra.put(id, data);
    }

    /**
     * Set one line of the cumulative results.<br>
     * Line format:<br>
     *   ID of the set<br>
     *   date of run<br>
     *   time of run<br>
     *   mean, SD and N of correct RT, overall and for each reaction<br>
     *   mean, SD and N of stimulus IDs, overall and for each reaction<br>
     *   Imperative Lag<br>
     *   Display Delay<br>
     *   cumulative erroneous responses<br>
     *   Options.string1, Options.string2, Options.int1, Options.int2
     */
    public static void setCumulativeResults(int id, int errors)
    {
        ArrayList<Object> data = new ArrayList<>();
        
        // This assumes setExtra has already been called for this id; if it has not, plus is null
        // and the next line throws.
        Object[] plus = (Object[]) extra.get(id);
        data.add(id);
        data.add(plus[0]);
        data.add(plus[1]);

        int[] rt;
        
        // correct responses
        rt = getFilterData(id, true, -1, -1, false, false);
        // Every call to MSDN adds exactly three columns, even when there is no data. This keeps
        // the row width fixed at 3 × (1 + N) per block.
        data.addAll( MSDN(rt) ); 
        for(int i=1; i<=N; i++)
        {
            rt = getFilterData(id, true, i, -1, true, false);
            data.addAll( MSDN(rt) );
        }
        
        int[] points;
                
        // stimulus IDs
        points = getFilterData(id, false, -1, -1, false, false);
        data.addAll( MSDN(points) ); 
        for(int i=1; i<=N; i++)
        { 
            points = getFilterData(id, false, i, -1, true, false);
            data.addAll( MSDN(points) ); 
        }
        
        data.add(plus[2]);
        data.add(plus[3]);

        data.add(errors);

        // Commas are first turned into a backslash followed by a comma. The CSV loop below then
        // removes the backslash and changes every comma to a semicolon.
        data.add(Options.string1.replaceAll(",", "\\,"));
        data.add(Options.string2.replaceAll(",", "\\,"));
        data.add(Options.int1);
        data.add(Options.int2);

        // Escape characters for CSV
        for (int i = 0; i < data.size(); i++)
        {
            if(Objects.isNull(data.get(i)))
                continue;
            String elem = data.get(i).toString();
            // Every backslash in every value is removed, not only the ones added above, and every
            // comma becomes a semicolon so values cannot split CSV fields.
            elem = elem.replace("\\", "").replaceAll(",", ";");
            data.set(i, elem);
        }
        
        cumulativeData.add(data);
    }

    /**
     * Get currently used Display Delay, i.e. one frame. The Display Delay is not 
     * exact but only estimated/approximated.
     * @return Display Delay, length of one frame in ms
     */
    public static int getDisplayDelay()
    {
        double rr; // Refresh rate
        if( resolution == null )
            rr = Utils.getDefaultRefreshRate();
        else
            rr = resolution.getRefreshRate();
        
        // For example, a 60 Hz refresh rate gives 1000 / 60 = 16.67 ms, which is rounded to 17. An
        // unknown rate (0) gives no delay to estimate.
        if( rr <= 0 )
            return 0;
        double dd = 1000 / rr;  // Display Delay
    
        return (int)Math.round(dd);
    }

    public static String formatDate(LocalDate date)
    {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    public static String formatTime(LocalDateTime date)
    {
        return date.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * Return mean, standard deviation and count of values in an array in this
     * order
     * @param arr input array with values
     * @return ArrayList with mean, standard deviation and count of values
     */
    private static ArrayList<Object> MSDN(int[] arr)
    {
        final int DEC=3;
        ArrayList<Object> result = new ArrayList<>();
        // A null array still yields three values (null, null, 0), so callers always get a fixed
        // number of columns.
        if( arr == null )
        {
            result.add(null);
            result.add(null);
            result.add(0);
            return result;
        }
        double mean = Stat.m(arr);
        // Mean and SD are rounded half-up to 3 decimals. For example, a mean of 2.0005 becomes
        // 2.001.
        BigDecimal bd = BigDecimal.valueOf(mean).setScale(DEC, RoundingMode.HALF_UP);
        result.add(bd);
        // The SD is left null for a single value, since it cannot be computed from one sample.
        if( arr.length>1 ) 
        {
            double standDev = Stat.sd(arr, mean);
            bd = BigDecimal.valueOf(standDev).setScale(DEC, RoundingMode.HALF_UP);
            result.add(bd);
        }
        else
        {
            result.add(null);
        }
        result.add(arr.length);
        
        return result;
    }

    /**
     * Get reaction times with valid responses. Filter {@link #details} to 
     * obtain only reaction times of correct responses.
     * Resulting reaction times are copied to a new array, which is passed outside
     * to be analyzed.
     * 
     * @param id ID of set of results that has to occur in earlier stored data.
     * @return Array of reaction times of valid responses or <code>null</code> 
     * if the set with the specified ID cannot be found, if the set is empty or
     * if none of the valid responses were included in the analyzed reaction times.
     */
    public static int[] getValidRT(int id)
    {
        Object[][] result = (Object[][]) Common.details.get(id);
        ArrayList<Integer> valid_rt;
        
        if( result == null || result.length == 0 || result[0].length == 0 ) 
        { return null; }
        
        valid_rt = new ArrayList<>();
        
        int len = result.length;
        for(int i=0; i<len; i++) 
        {
            // Column 3 holds the non-valid flag, so only rows with flag 0 count as valid.
            if( (int)result[i][3] == 0 ) { valid_rt.add((int)result[i][1]); }
        }
        len = valid_rt.size();
        if(len<=0) { return null; }
        
        int[] rt = new int[len];
        for(int i=0; i<len; i++) { rt[i] = valid_rt.get(i); }
        
        return rt;
    }
    
    /**
     * Get filter data from selected test results.<br>
     * Filter {@link #details} by reaction and category.
     * Filter data is either reaction time of correct responses or stimulus ID.
     *
     * @param id          ID of set of results that has to occur in earlier stored data.
     * @param isRT        <tt>true</tt>: filter reaction time, <tt>false</tt>: filter stimulus ID.
     * @param reaction    reaction number in the results array if filtered; 1-{@link #N}.
     * @param category      category of reaction number in the results array if filtered.
     * @param filterReaction  if <tt>true</tt> filter by reaction, if <tt>false</tt> ignore filtering.
     * @param filterCategory  if <tt>true</tt> filter by category, if <tt>false</tt> ignore filtering.
     * @return Filtered data, or <code>null</code> if nothing matches.
     */
    public static int[] getFilterData(int id, boolean isRT, int reaction, int category, boolean filterReaction, boolean filterCategory)
    {
        Object[][] result = (Object[][]) Common.details.get(id);
        ArrayList<Integer> al = new ArrayList<>();
        
        // This assumes the id exists in details; an unknown id makes result null and this line
        // throws.
        int len = result.length;
        for(int i=0; i<len; i++)
        {
            // When isRT is true, only rows with non-valid flag 0 are kept; stimulus-ID queries
            // keep every row.
            boolean condReaction = (isRT) ? (int)result[i][3] == 0 : true;
            // The stored Integers are compared by value.
            boolean condFilter = (!filterReaction) || (Integer.valueOf(reaction).equals(result[i][4]) );
            boolean condCategory = (!filterCategory) || (Integer.valueOf(category).equals(result[i][5]) );

            if( condReaction && condFilter && condCategory ) 
            {
                if( isRT ) { al.add((int)result[i][1]); }
                else       { al.add((int)result[i][2]); }
            }
        }
        len = al.size();
        
        if(len==0) { return null; }
        
        int[] res = new int[len];
        for(int i=0; i<len; i++) { res[i] = al.get(i); }
        return res;
    }
    
    public static ArrayList<Integer> getUsedReactions(int id)
    {
        Object[][] result = (Object[][]) Common.details.get(id);
        HashMap<Integer, Integer> reaction = new HashMap<>();
        
        //Populate map
        int len = result.length;
        for(int i = 0; i < len; i++) 
        {
            // Only the distinct keys are used; the stored value len plays no role.
            Integer key = (Integer)result[i][4];
            if( reaction.containsKey(key) == false )
                reaction.put( key , len );
        }
        if( reaction.isEmpty() ) { return null; }

        ArrayList<Integer> res = new ArrayList<>();

        for(Map.Entry<Integer, Integer> entry : reaction.entrySet())
        {
            res.add(entry.getKey());
        }
        Collections.sort(res);
        return res;
    }

    public static ArrayList<Integer> getUsedCategories(int id)
    {
        Object[][] result = (Object[][]) Common.details.get(id);
        HashMap<Integer, Integer> categ = new HashMap<>();
        
        //Populate map
        int len = result.length;
        for(int i = 0; i < len; i++) 
        {
            Integer key = (Integer)result[i][5];
            if( categ.containsKey(key) == false )
                categ.put( key , len );
        }
        if( categ.isEmpty() ) { return null; }

        ArrayList<Integer> res = new ArrayList<>();

        for(Map.Entry<Integer, Integer> entry : categ.entrySet())
        {
            res.add(entry.getKey());
        }
        Collections.sort(res);
        return res;
    }
    
    /**
     * Only the extension is checked, case-insensitively, and the path must point to an existing
     * regular file. The file content is not examined.
     */
    public static boolean isStimulus(String path)
    {
        File f = new File(path);
        
        return  f.isFile() &&
                (
                path.toLowerCase().endsWith(".png")  ||
                path.toLowerCase().endsWith(".jpg")  ||
                path.toLowerCase().endsWith(".jpeg") ||
                path.toLowerCase().endsWith(".gif")  ||
                path.toLowerCase().endsWith(".bmp")  ||
                path.toLowerCase().endsWith(".wbmp") ||
                path.toLowerCase().endsWith(".wav")  ||
                path.toLowerCase().endsWith(".wave")
                );
    }
    
    public static boolean isAudio(String path)
    {
        File f = new File(path);
        
        return  f.isFile() &&
                (
                path.toLowerCase().endsWith(".wav")  ||
                path.toLowerCase().endsWith(".wave")  
                );
    }

    public static void setOneTrigger(DefaultMutableTreeNode fileNode)
    {
        FileData data = (FileData)fileNode.getUserObject();
        // Only file nodes can be a trigger. Calling this for any other node leaves its siblings
        // unchanged.
        if( data.isFile == false ) return;
        
        DefaultMutableTreeNode stimulus = (DefaultMutableTreeNode)fileNode.getParent();
        int childCount = stimulus.getChildCount();
        
        for(int i=0; i<childCount; i++)
        {
            DefaultMutableTreeNode file = (DefaultMutableTreeNode)stimulus.getChildAt(i);
            // Nodes are compared by identity. The given node's own trigger flag is left as it is;
            // only its siblings are cleared.
            if( file != fileNode )
            {
                data = (FileData)file.getUserObject();
                data.setTrigger(false);
            }
        }
    }

    public static int getTriggerIndex(DefaultMutableTreeNode stimulus)
    {
        int res, childCount = stimulus.getChildCount();
        // When no child is a valid trigger, the last child is used. A stimulus with no children
        // gives -1.
        res = childCount-1;
        
        for(int i=0; i<childCount; i++)
        {
            DefaultMutableTreeNode file = (DefaultMutableTreeNode)stimulus.getChildAt(i);
            FileData fileData = (FileData) file.getUserObject();
            
            // only file types 1 and 2 can be triggers
            if((fileData.getTrigger() == true) && ((fileData.getType()==1) || (fileData.getType()==2)) )
            {
                // If several children qualify, the last one wins, because later matches overwrite
                // res.
                res = i;
            }
        }
        
        return res;
    }

    public static double audioLength(File file) 
    { 
        AudioInputStream audioInputStream = null;
        double durationInSeconds = 0.0D;

        try 
        {
            audioInputStream = AudioSystem.getAudioInputStream(file);
            AudioFormat format = audioInputStream.getFormat();
            long frames = audioInputStream.getFrameLength();

            // The frame count may be unknown, reported as -1 by AudioSystem, which gives a
            // negative duration here. Read or format errors leave the result at 0.
            durationInSeconds = ( frames + 0.0D ) / format.getFrameRate();
        }
        catch (UnsupportedAudioFileException | IOException e) 
        {}
        finally
        {
            try 
            {
                if( audioInputStream != null )
                    audioInputStream.close();
            }
            catch (IOException e) {}
        }

        return durationInSeconds*1000.0D; //in ms
    }

    /**
     * Return the list of used keyboard codes. <p>Go through the 
     * {@link Common#stimList}, collect all reaction types chosen for the 
     * stimuli and remove repetitions, i.e. finally get each used reaction key 
     * exactly once.   Then return the result list.</p>
     * <p><b>Note</b> that if not used, it is not included in the output.</p>
     * <p>There can be different number of used keys in different 'batches',
     * depending on which stimuli was selected for testing.</p>
     * @return List of keyboard codes of keys used in the current {@code stimList}
     * variable. If {@link Common#stimList} is null or empty, return null.
     */
    public static ArrayList<Integer> getUsedKeys()
    {
        HashMap<Integer, Integer> tmp; // reaction number/index, key number associated with the reaction
        FileData stimulusData;
        DefaultMutableTreeNode stimulus;
        ArrayList<Integer> result;
        int correct;
        int LEN; // stimulus count
        
        if( Common.stimList == null || Common.stimList.isEmpty() )
            return null;
        
        tmp = new HashMap<>();
        LEN = Common.stimList.size();

        // Go through presented stimuli, get the key associated with stimulus reaction, save it to a map so we get each reaction exactly once
        for(int i=0; i<LEN; i++) 
        {
            stimulus = Common.stimList.get(i);
            stimulusData = (FileData) stimulus.getUserObject();
            int reaction = stimulusData.getReaction();
            // This uses the 0-based reaction index from setStimList directly on keys, which
            // setSelected fills by reaction index.
            correct = Common.keys[reaction];
            tmp.put(reaction, correct);  //Put will update, not to have it more than 1x
        }

        // Get keyboard codes into the list
        if(tmp.isEmpty())
            return null;
        else
        {
            // The values come back in HashMap order, not in reaction order.
            result = new ArrayList<>(tmp.values());
            return result;
        }
    }

}
