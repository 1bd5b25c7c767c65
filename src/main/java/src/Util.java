/*
 * Static helpers used across the program: ordering names that contain numbers, running external
 * commands and collecting their output, listing and copying files with rotating backups, waiting
 * based on a timestamp file, reading Windows registry values through the reg command, key-value
 * config files, and SHA-1 hex digests. File listing depends on the ordering: searchFiles sorts
 * with compareNumberedStrings, so searchLastFileByExt returns the highest-numbered name. Command
 * execution backs the registry queries and the check for the file tool, which copyFile and
 * isExecutable use to set the executable bit. writeConfig rewrites a config in the format
 * readConfig parses, going through a side file and copyFile.
 */
package src;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class Util
{
    /**
     * Three-valued flag; Undefined marks a cached answer that is not computed yet, as in
     * FileTypeExists.
     */
    public enum MyBool
    {
        True,
        False,
        Undefined
    };

    /**
     * Compares to string fields, numbers are compared as integers
     */
    static public int compareNumberedStrings(final String o1, final String o2)
    {
        // Nulls compare as empty strings, so null equals "" and sorts before any non-empty string.
        String s1 = o1, s2 = o2;
        if (o1 == null)
        {
            s1 = "";
        }
        if (o2 == null)
        {
            s2 = "";
        }

        int i1 = 0, i2 = 0;
        // Equal strings return at once, and when either string is empty the plain ordinal result
        // of this compareTo is returned.
        int result = s1.compareTo(s2);
        if (result == 0)
        {
            return 0;
        }
        if (s1.length() * s2.length() == 0)
        {
            return result;
        }
        // Walks both strings in parallel. A digit run present in both at the same point is
        // compared as one number, and other characters are compared one by one by char code.
        // Example: "file10" vs "file9" matches up to index 4, then compares 10 with 9 and returns
        // a positive value, while plain compareTo would order "file10" first.
        while (i1 < s1.length() && i2 < s2.length())
        {
            if ("0123456789".indexOf(s1.charAt(i1)) != -1 && "0123456789".indexOf(s2.charAt(i2)) != -1)
            {
                // Compare numbers
                final String temp1 = s1.substring(i1).split("[^0-9]+")[0];
                // Each split keeps the maximal digit run at the current index; the first element
                // is never empty because the current char is a digit.
                final String temp2 = s2.substring(i2).split("[^0-9]+")[0];
                result = compareNumbers(temp1, temp2);
                if (result == 0)
                {
                    // Equal values may differ in length, as "007" and "7", so each index advances
                    // by its own run length.
                    i1 += temp1.length();
                    i2 += temp2.length();
                } else
                {
                    return result;
                }
            } else
            {
                // The result is a raw char difference, not just -1, 0 or 1; only its sign is
                // meaningful.
                result = s1.charAt(i1) - s2.charAt(i2);
                if (result != 0)
                {
                    return result;
                }
                i1++;
                i2++;
            }
        }
        // All compared parts were equal, so the string with more characters left sorts later, e.g.
        // "a1" before "a1b".
        return s1.length() - i1 - (s2.length() - i2);
    }

    /**
     * Compares two number fields of strings
     */
    static public int compareNumbers(final String o1, final String o2)
    {
        // Scans digits from least to most significant and pads the shorter number with zeros. Each
        // nonzero digit difference overwrites result, so the value kept comes from the most
        // significant differing place. Example: "12" vs "9": units give '2'-'9' = -7, tens give
        // '1'-'0' = 1, result 1, so 12 > 9. Leading zeros have no effect.
        int result = 0, temp;
        final int l1 = o1.length(), l2 = o2.length();
        for (int j = 0; j < Math.max(l1, l2); j++)
        {
            if (j < l1)
            {
                if (j < l2)
                {
                    // Both have that digit
                    temp = o1.charAt(l1 - j - 1) - o2.charAt(l2 - j - 1);
                } else
                {
                    // Only o1 have that digit, assume o2 had that digit but
                    // equals to 0
                    temp = o1.charAt(l1 - j - 1) - '0';
                }
            } else
            {
                // Only o2 have that digit, assume o1 had that digit but equals
                // to 0
                temp = '0' - o2.charAt(l2 - j - 1);
            }
            if (temp != 0)
            {
                result = temp;
            }
        }

        return result;
    }

    public static enum ExecMode {
        Log,
        Detach,
        Silent
    }

    // Thread for collect output to a list until EOF
    public static class StreamToList extends Thread
    {
        // collect input from pin to outList
        // and if (log) then write every line to stdout
        InputStream pin;
        boolean log;
        /**
         * In executeCommand two readers add to the same list, so it must be a synchronized list.
         */
        List<String> outList;

        StreamToList(final InputStream _pin, final List<String> _outList, final boolean _log)
        {
            pin = _pin;
            log = _log;
            outList = _outList;
        }

        @Override
        public void run()
        {
            try
            {
                // Decodes with the platform default charset and reads until the process closes the
                // stream; a read error ends collection silently and keeps the lines already added.
                final BufferedReader in = new BufferedReader(new InputStreamReader(pin));
                String buf;
                while ((buf = in.readLine()) != null)
                {
                    outList.add(buf);
                    // Blank lines are still collected but are not echoed.
                    if (log && !buf.trim().equals(""))
                    {
                        System.out.printf("Log: %s\n", buf);
                    }
                }
                in.close();
            } catch (final Exception e)
            {
            }
        }

        public List<String> getOutput()
        {
            return outList;
        }
    }

    /**
     * Tests by opening the file for reading, so a directory or an unreadable file reports false; a
     * failure on close alone still reports true.
     */
    public static boolean fileExists(String FileName)
    {
        try
        {
            final FileInputStream fis = new FileInputStream(FileName);
            fis.close();
        } catch (final FileNotFoundException e)
        {
            return false;
        } catch (final IOException e)
        {
        }

        return true;
    }

    /**
     * Executes an external program and gathers all its output to an ArrayList
     *
     * @param cmd  space separated command string: data between quotes are collected as a single parameter
     * @param mode  Log: also write the collected output to stdout, Silent: only collect it, Detach: do not wait and collect nothing
     * @return collected output (stdout + stderr combined until EOF)
     */
    static public ArrayList<String> executeCommand(final String cmd, ExecMode mode)
    {
        // Make args to array
        final List<String> list = new ArrayList<>();
        // Each token is either a run that starts with a non-quote character and ends at
        // whitespace, or a quoted run that ends at the next quote; quotes are then stripped.
        // Example: reg query "A B" /v X yields reg, query, A B, /v, X.
        final Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(cmd);
        while (m.find())
        {
            list.add(m.group(1).replace("\"", ""));
        }
        return executeCommand(list.toArray(new String[0]), mode);
    }

    static public ArrayList<String> executeCommand(final String[] cmd, ExecMode mode)
    {
        // Lines from stdout and stderr interleave in the order the two reader threads add them.
        final List<String> processOutList = Collections.synchronizedList(new ArrayList<String>());

        try
        {
            System.out.printf("Executing:");
            for (final String str : cmd)
            {
                System.out.printf(" \"%s\"", str);
            }
            System.out.printf("\n");

            final Process p = Runtime.getRuntime().exec(cmd);

            // Closing stdin gives the child end-of-input at once, so a child that reads input does
            // not block waiting for it.
            p.getOutputStream().close();

            if(mode == ExecMode.Log || mode == ExecMode.Silent) {
                // Each stream is drained on its own thread during the wait, so a child writing a
                // lot to either pipe cannot stall on a full buffer.
                final Thread t1 = new StreamToList(p.getInputStream(), processOutList, mode==ExecMode.Log);
                final Thread t2 = new StreamToList(p.getErrorStream(), processOutList, mode==ExecMode.Log);

                t1.start();
                t2.start();

                p.waitFor();

                // Joining after waitFor makes sure both readers reached EOF before the list is
                // copied.
                t1.join();
                t2.join();

            } else {
                // Detach: the streams are closed and the method returns without waiting, so the
                // returned list is empty.
                p.getInputStream().close();
                p.getErrorStream().close();
            }

        } catch (final Exception e)
        {
            // Start and wait failures are only printed; the caller gets whatever lines were
            // collected, possibly none.
            System.out.printf("Warning: %s\n", e.toString());
        }
        // Returns a copy rather than the list the reader threads fill.
        return new ArrayList<String>(processOutList);
    }

    /**
     * Searches the last file by extension (REGEXP)
     */
    public static File searchLastFileByExt(String Dir, String Ext)
    {
        // Returns the last file in numbered-name order, so for log1.txt, log2.txt and log10.txt it
        // returns log10.txt; returns null when the directory is missing or nothing matches.
        final ArrayList<File> list = searchFilesByExt(Dir, Ext);
        if (list.size() == 0)
        {
            return null;
        }
        return list.get(list.size() - 1);
    }

    public static ArrayList<File> searchFilesByExt(String Dirname, String Ext)
    {
        // Ext is regex text placed after a literal dot and must match to the end of the name, e.g.
        // "bak" gives .*\.bak.
        return searchFiles(Dirname, ".*\\." + Ext);
    }
    
    public static ArrayList<File> searchFiles(String Dirname, String Regexp)
    {
    	ArrayList<File> result = new ArrayList<File>();
    	File[] filelist = new File(Dirname).listFiles();
    	// listFiles returns null when the path is not a readable directory, which gives an empty
    	// result.
    	if(filelist == null) return result;

    	// Sorting happens before filtering, so the result keeps the case-insensitive numbered
    	// order.
    	Arrays.sort(filelist, new Comparator<File>() {
    		public int compare(File o1, File o2){
    			return compareNumberedStrings(o1.getName().toLowerCase(), o2.getName().toLowerCase());
    		}
    	});

    	// Both the pattern and the names are lowercased, which makes the match case-insensitive;
    	// matches() requires the whole name to match.
    	Pattern p = Pattern.compile(Regexp.toLowerCase());

    	for(File file: filelist){
    		// Subdirectories are skipped even when their names match.
    		if( (!file.isDirectory())&&(p.matcher(file.getName().toLowerCase()).matches()) ) {
    			result.add(file);
    		}
    	}
    	return result;
    }


    public static enum FileMode
    {
        Rewrite, Append
    }

    ;

    public static enum FileType
    {
        Text, Binary
    }

    ;

    public static boolean copyFile(File Source, File Destination, FileType type, FileMode mode)
    {
        return copyFile(Source, Destination, type, mode, 0);
    }

    public static boolean copyFile(File Source, File Destination, FileType type, FileMode mode, int BackupCnt)
    {
        boolean result = true;
        final boolean DestExists = Destination.exists();
        if (DestExists)
        {
            // Rotating backups: before anything else, the existing destination is copied to
            // <dest>.<n>.bak by a recursive call with n+1, and that call backs up its own existing
            // target the same way. Example for a.txt: a.txt.3.bak goes to a.txt.4.bak, and so on
            // down to a.txt.0.bak going to a.txt.1.bak, then a.txt goes to a.txt.0.bak. At depth 5
            // the old a.txt.4.bak is deleted and then overwritten.
            if (BackupCnt < 5)
            {
                String TrueDest = Destination.getAbsolutePath();
                if (BackupCnt > 0)
                {
                    // For a backup target, the base path is recovered by cutting the ".<n-1>.bak"
                    // suffix, so names stay a.txt.N.bak and do not grow.
                    TrueDest = TrueDest.substring(0, TrueDest.lastIndexOf("." + (BackupCnt - 1) + ".bak"));
                }
                // Make backup of existing
                copyFile(Destination, new File(TrueDest + "." + BackupCnt + ".bak"), type, FileMode.Rewrite, BackupCnt + 1);
            } else
            {
                Destination.delete();
            }
        }

        if (mode == FileMode.Append)
        {
            System.out.print("Modify ");
        } else
        {
            if (DestExists)
            {
                System.out.print("Replace ");
            } else
            {
                System.out.print("Create ");
            }
        }
        if (type == FileType.Text)
        {
            System.out.print("text ");
        } else
        {
            System.out.print("binary ");
        }
        System.out.printf("\"" + Destination.getAbsolutePath() + "\" with \"" + Source.getAbsolutePath() + "\"\n");
        try
        {
            // When the destination is already executable or the file tool exists, the executable
            // bit follows isExecutable(source); otherwise it is set only if the destination does
            // not exist at this point.
            final boolean canExecute = (Destination.canExecute() || (getFileTypeExists() == MyBool.True))?
            		isExecutable(Source):!Destination.exists();
            if (mode == FileMode.Rewrite)
            {
                Destination.delete();
            }

            if (mode == FileMode.Append)
            {
                // Append: the destination is first replaced by a copy of itself made through a
                // temporary file in the same directory, and the source is then appended to it.
                final File temp = File.createTempFile("TEMP", "", Destination.getParentFile());
                copyFile(Destination, temp, type, FileMode.Rewrite);
                Destination.delete();
                temp.renameTo(Destination);
            }

            // Text mode rewrites line endings: each line is written with a single \n, so CRLF
            // becomes LF and a final newline is always present. In append mode one extra \n is
            // written first.
            if (type == FileType.Text)
            {
                final BufferedReader in = new BufferedReader(new FileReader(Source));
                final BufferedWriter out = new BufferedWriter(new FileWriter(Destination, mode == FileMode.Append));
                if (mode == FileMode.Append)
                {
                    out.write("\n");
                }
                String buf;
                while ((buf = in.readLine()) != null)
                {
                    out.write(buf + "\n");
                }
                in.close();
                out.close();
            } else
            {
                // Binary mode copies raw bytes in chunks of up to 1024.
                final byte[] buf = new byte[1024];
                final BufferedInputStream in = new BufferedInputStream(new FileInputStream(Source));
                final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(Destination, mode == FileMode.Append));
                int i;
                while ((i = in.read(buf)) != -1)
                {
                    out.write(buf, 0, i);
                }
                in.close();
                out.close();
            }
            Destination.setExecutable(canExecute);
        } catch (final Exception e)
        {
            // Any failure, including a missing source, is printed and makes the method return
            // false.
            System.out.printf("Warning: %s\n", e.toString());
            result = false;
        }
        return result;
    }
    
    /**
     * Cache for getFileTypeExists; it stays Undefined until a call decides it.
     */
    private static MyBool FileTypeExists = MyBool.Undefined;
    
    public static MyBool getFileTypeExists()
    {
    	if(FileTypeExists == MyBool.Undefined) {
        	// On Windows the file tool is taken as absent; elsewhere it counts as present when
        	// "which file" prints any line.
        	if(System.getProperty("os.name").toLowerCase().indexOf("windows")==-1) {
        		if(executeCommand("which file", ExecMode.Silent).size() != 0) {
        			FileTypeExists = MyBool.True;
        		} else {
        			FileTypeExists = MyBool.False;
        		}
        	} else {
        		FileTypeExists = MyBool.False;
        	}
    	}
    	return  FileTypeExists;
    }

    
    public static boolean isExecutable(File source)
    {
    	// Only the first output line of the file tool is checked for "ELF". Empty output, or no
    	// file tool at all, gives true.
    	if(getFileTypeExists() == MyBool.True) {
    		// use file external program
        	for(String line: executeCommand(new String[] {"file", source.getAbsolutePath()}, ExecMode.Silent)) {
        		if(line.contains("ELF")) {
        			return true;
        		}
        		return false;
        	}
    	}
    	// when in doubt
        return true;
    }

    // delete source directory with files and subdirectories
    public static boolean deleteRecursive(File del)
    {
        System.out.printf("Deleting: \"%s\"\n", del.getAbsolutePath());
        boolean res = true;
        // Children are deleted depth-first so a directory is empty when its own delete runs.
        // Because && short-circuits, once one deletion fails, no later entry and not the directory
        // itself is attempted, and false is returned.
        if (del.isDirectory())
        {
            for (final File file : del.listFiles())
            {
                res = res && deleteRecursive(file);
            }
        }
        try
        {
            res = res && del.delete();
        } catch (final Exception e)
        {
            res = false;
        }
        return res;
    }

    public static void registerNewUpdate(String FileName)
    {
        // Appends the current time in milliseconds as one line; waitAllUpdates reads the last such
        // line to wait until WaitAfterLast ms after the newest registration.
        final long FireTime = System.currentTimeMillis();
        final File file = new File(FileName);
        try
        {
            if (!file.exists())
            {
                file.createNewFile();
            }
            final BufferedWriter tmp = new BufferedWriter(new FileWriter(file, true));
            tmp.write(FireTime + "\n");
            tmp.close();
        } catch (final Exception e)
        {
            System.out.printf("Warning: %s\n", e.toString());
            System.out.printf("Warning: %s could not be written.\n", file.getAbsolutePath());
        }
    }

    public static void waitAllUpdates(String FileName, int WaitAfterLast)
    {
        final File file = new File(FileName);
        String buf = null;

        System.out.printf("Waiting started\n");
        // The file is reread each round, so a registration made during a sleep extends the wait.
        // Example: last stamp 1000, WaitAfterLast 500, now 1200: it sleeps 300 ms and reads again,
        // and the loop ends once no time is left after the newest stamp.
        while (true)
        {
            try
            {
                final BufferedReader reader = new BufferedReader(new FileReader(file));
                // Only the last line read is kept in buf.
                while (reader.ready())
                {
                    buf = reader.readLine();
                }
                reader.close();
            } catch (final Exception e)
            {
                System.out.printf("Warning: %s\n", e.toString());
            }
            // An empty or unreadable file on the first round means no registration, so the full
            // WaitAfterLast is waited once.
            if (buf == null)
            {
                sleep(WaitAfterLast);
                break;
            }
            // Each line must be a plain number; anything else throws NumberFormatException out of
            // this method.
            final long FireTime = Long.parseLong(buf.trim());
            final long sleeptime = FireTime + WaitAfterLast - System.currentTimeMillis();
            if (sleeptime < 0)
            {
                break;
            }
            System.out.printf("Will sleep for %d millisec.\n", sleeptime);
            sleep(sleeptime);
        }
        try
        {
            // The file is removed afterwards, so the next registration starts a new series.
            file.delete();
        } catch (final Exception e)
        {
            System.out.printf("Warning: %s\n", e.toString());
        }
    }

    public static String queryRegistry(String key, String value, String type)
    {
        String result = null;
        // The key and value names are joined into one command string that is split on whitespace,
        // so names containing spaces must arrive already quoted.
        final ArrayList<String> list = executeCommand("reg query " + key + " /v " + value, ExecMode.Silent);

        for (final String line : list)
        {
            // reg query prints a value line as name, type and data. The text after the type name
            // is taken as the data, e.g. "Authentication REG_SZ abc" gives "abc". type acts as a
            // regex in split. If several lines match, the last wins; if none match, the result is
            // null.
            if (line.contains(value) && line.contains(type))
            {
                result = line.split(type)[1].trim();
            }
        }

        return result;
    }

    public static void deleteRegistry(String key, String value)
    {
        // Neither the output nor success is checked.
        executeCommand("reg delete " + key + " /v " + value, ExecMode.Silent);
    }

    public static String queryDefRegistryKey(String key, String type)
    {
        String result = null;

        // /ve selects the key's default, unnamed value; any output line containing type supplies
        // the data, the last match winning.
        final ArrayList<String> list = executeCommand("reg query " + key + " /ve ", ExecMode.Silent);

        for (final String line : list)
        {
            if (line.contains(type))
            {
                result = line.split(type)[1].trim();
            }
        }

        return result;
    }

    public static void sleep(long Sleep)
    {
        final long Start;
        long Now;
        Now = System.currentTimeMillis();
        Start = Now;
        // Sleeps until Sleep ms of wall-clock time have passed, resuming after interrupts, which
        // are swallowed; zero or a negative value returns at once.
        while (Now < Start + Sleep)
        {
            try
            {
                Thread.sleep(Start + Sleep - Now);
            } catch (final InterruptedException e)
            {
            }
            Now = System.currentTimeMillis();
        }
    }

    // *****************************************************************************************************

    public static HashMap<String, String> readConfig(final File file, final String Separator, final String Comment)
    {
        final HashMap<String, String> result = new HashMap<>();

        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(file));

            String line;
            while ((line = in.readLine()) != null)
            {
                // Everything from the first Comment match on is dropped, so a value cannot contain
                // the comment marker.
                line = line.split(Comment)[0].trim();
                if (line.isEmpty())
                {
                    continue;
                }

                // The key is the text before the first separator and the value is everything after
                // that separator's first occurrence, so a value may itself contain the separator,
                // e.g. "url=a=b" gives key url and value a=b.
                final String Key = line.split(Separator)[0].trim();
                if (Key.isEmpty())
                {
                    continue;
                }
                // the first occurrence of a key wins
                if (!result.containsKey(Key))
                {
                    final String Value = line.substring(line.indexOf(Separator) + Separator.length()).trim();
                    result.put(Key, Value);
                }
            }
        } catch (final FileNotFoundException e)
        {
            // A missing or unreadable file yields an empty or partial map and never an exception.
            System.out.printf("readConfig: Missing config file: %s\n", file.getAbsolutePath());
        } catch (final IOException e)
        {
            System.out.printf("readConfig: error while reading: %s\n", e.toString());
        }
        try
        {
            if (in != null)
            {
                in.close();
            }
        } catch (final IOException e)
        {
        }

        return result;
    }

    // Param: KeyMap contains key=value pars with Keys NOT begins with "#"
    public static void writeConfig(final File file, final String Separator, final String CommentChar, HashMap<String, String> KeyMap)
    {

        BufferedReader in = null;
        PrintStream out = null;

        final ArrayList<String> KeyList = new ArrayList<>();

        // prepare new config file
        final File newfile = new File(file.getAbsolutePath() + ".new");

        // Get counter
        String Line;
        // ModCnt counts earlier "<CommentChar>Mod ID:" header lines, so each rewrite gets the next
        // number; a missing file gives 0.
        int ModCnt = 0;
        try
        {
            in = new BufferedReader(new FileReader(file));
            while ((Line = in.readLine()) != null)
            {
                if (Line.startsWith(CommentChar + "Mod ID:"))
                {
                    ModCnt++;
                }
            }
        } catch (final IOException e)
        {
        }
        try
        {
            if (in != null)
            {
                in.close();
            }
        } catch (final IOException e)
        {
        }
        // The ID marker always starts with '#', whatever CommentChar is.
        final String ModID = String.format("#%d", ModCnt);

        try
        {
            try
            {
                in = new BufferedReader(new FileReader(file));
            } catch (final IOException e)
            {
                in = null;
            }

            out = new PrintStream(new FileOutputStream(newfile, false));
            // A header line marks this modification; it is written only when the original file
            // could be opened.
            if (in != null)
            {
                // Write separator
                out.printf("%sMod ID: %d -- Time: %d\n", CommentChar, ModCnt, System.currentTimeMillis());

                while ((Line = in.readLine()) != null)
                {
                    String Comment = "";
                    int tmp;

                    // Save comment if present
                    if (-1 != (tmp = Line.indexOf(CommentChar)))
                    {
                        // The comment part starts at the first CommentChar and is kept verbatim.
                        Comment = Line.substring(tmp);
                        Line = Line.substring(0, tmp);
                    }
                    // Save key-value pair
                    if (-1 == (tmp = Line.indexOf(Separator)))
                    {
                        // Lines without a separator, including comment-only lines and earlier
                        // header lines, are copied unchanged.
                        out.println(Line + Comment);
                        continue;
                    }
                    final String Key = Line.substring(0, tmp).trim();
                    final String Value = Line.substring(tmp + Separator.length()).trim();

                    // On a key's first occurrence, the line is kept if KeyMap has the same value,
                    // rewritten with the new value and the old one as a trailing comment if the
                    // value differs, or commented out as Deleted if KeyMap lacks the key. Deleted
                    // keys are not added to KeyList, so their repeats also show as Deleted, while
                    // repeats of kept keys show as Duplicated.
                    if (-1 == KeyList.indexOf(Key))
                    {
                        if (KeyMap.containsKey(Key))
                        {
                            if (KeyMap.get(Key).equals(Value))
                            {
                                out.println(Line + Comment);
                            } else
                            {
                                // Example with "=" and "#", ModCnt 0: "port=80" with KeyMap
                                // port=81 becomes "port=81 ##080 ".
                                out.printf("%s %s %s\n", Key + Separator + KeyMap.get(Key), CommentChar + ModID + Value, Comment);
                            }
                            KeyList.add(Key);
                        } else
                        {
                            out.printf("%s -- %sDeleted. %s\n", CommentChar + Key + Separator + Value, ModID, Comment);
                        }
                    } else
                    {
                        out.printf("%s -- %sDuplicated. %s\n", CommentChar + Key + Separator + Value, ModID, Comment);
                    }
                }
            }
            // Copy the new keys
            for (final String NewKey : KeyMap.keySet())
            {
                // Keys from KeyMap that were not found in the file are appended in HashMap
                // iteration order and marked Added.
                if (-1 == KeyList.indexOf(NewKey))
                {
                    out.printf("%s %s-- %sAdded.\n", NewKey + Separator + KeyMap.get(NewKey), CommentChar, ModID);
                }
            }
            if (in != null)
            {
                in.close();
            }
            out.close();

            // Ok, now place new config file in place of original
            file.delete();
            // The original was deleted just before, so copyFile finds no destination and makes no
            // .bak backups.
            copyFile(newfile, file, FileType.Binary, FileMode.Rewrite);
            newfile.delete();
        } catch (final IOException e1)
        {
            System.out.printf("Error during writeConfig, %s", e1.toString());
        }
        try
        {
            if (in != null)
            {
                in.close();
            }
        } catch (final IOException e)
        {
        }
        if (out != null)
        {
            out.close();
        }
    }

    public static boolean queryBool(final HashMap<String, String> config, String key)
    {
        String Value = config.get(key);
        if (Value == null)
        {
            return false;
        }
        Value = Value.trim().toLowerCase();

        // Only true, on and 1 count as true, in any case and ignoring surrounding spaces; a
        // missing key or any other text gives false.
        if (Value.equals("true") || Value.equals("on") || Value.equals("1"))
        {
            return true;
        }
        return false;
    }

    public static String SHA1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();

        // ISO-8859-1 maps each char to one byte, and chars above U+00FF become '?' before hashing.
        md.update(text.getBytes("iso-8859-1"));
        // Returns the 40-character lowercase hex form of the 20-byte digest.
        final String result = new String(Hex.encodeHex(md.digest()));

        return result;
    }

    static public String SHA1(final byte[] text) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();

        // Same digest and hex form, taken over the raw bytes with no charset step.
        md.update(text);

        final String result = new String(Hex.encodeHex(md.digest()));

        return result;
    }
}
