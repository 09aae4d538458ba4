/*
 * Wraps java.io file and directory calls so that callers get a boolean or null instead of an
 * exception. The read method and both write methods share one recovery path: when the first
 * attempt throws, DE.initUserDir() is called and the same operation is tried exactly once more.
 * Only a second failure reaches the caller, as null or false.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

public class StorageEngine {
    /**
     * mkdir creates only the last path segment, so it returns false when the directory already
     * exists or its parent is missing.
     */
    public static boolean createPath(String path) {
        File f = new File(path);
        return f.mkdir();
    }

    public static String readFile(String path) {
        try (Scanner scan = new Scanner(new File(path), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty file makes next() throw, which after the retry yields
            // null.
            scan.useDelimiter("\\A");
            return scan.next();
        } catch (Exception e) {
            DE.initUserDir();
            try (Scanner scan = new Scanner(new File(path), "UTF-8")) {
                scan.useDelimiter("\\A");
                return scan.next();
            } catch (Exception e1) {
                return null;
            }
        }
    }

    public static boolean writeFile(String path, String content) {
        try {
            // FileOutputStream truncates an existing file, so the content replaces it rather than
            // appending; the text is encoded with the platform default charset.
            PrintStream out = new PrintStream(new FileOutputStream(path));
            out.print(content);
            out.close();
            return true;
        } catch (Exception e) {
            DE.initUserDir();
            try {
                PrintStream out = new PrintStream(new FileOutputStream(path));
                out.print(content);
                out.close();
                return true;
            } catch (Exception e1) {

            }
        }
        return false;
    }


    public static boolean writeFile(String path, byte[] data) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(data);
            return true;
        } catch (Exception e) {
            DE.initUserDir();
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(data);
                return true;
            }catch (Exception e1){

            }
        }
        return false;
    }


    public static boolean removeFile(String path){
        File file=new File(path);
        // Returns false when nothing was deleted, such as for a missing path or a directory that
        // still has entries.
        return file.delete();
    }


}
