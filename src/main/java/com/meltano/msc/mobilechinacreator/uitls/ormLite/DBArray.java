/*
 * Lets subclasses reach the shared DatabaseHelper through one static call.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

public class DBArray {

    public static DatabaseHelper getHelper(){
        return DatabaseHelper.getHelper();
    }

}
