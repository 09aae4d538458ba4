/*
 * Lazily created singleton over the CSU_SP SharedPreferences that stores the logged-in user id.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpUtils {




    private  final String SP_NAME   =   "CSU_SP";
    private static SharedPreferences sp;
    private static SpUtils spUtils;

    private  final String SP_KEY_USERID = "userId";

    private SpUtils(Context context){
        if(context!=null){
            sp   =   context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE) ;
        }
    }
    /**
     * Only the first call's context is used; if it is null, sp stays unset and every later getter
     * or setter throws.
     */
    public static SpUtils getInstance(Context context){
        if(spUtils==null){
          spUtils=  new SpUtils(context);
        }
        return  spUtils;
    }


    public void setUserId(String userId){
        // apply saves in the background.
        sp.edit().putString(SP_KEY_USERID,userId).apply();
    }


    public String getUserId(){
       return  sp.getString(SP_KEY_USERID,"");
    }

    public boolean isLogin(){
       // Logged in means a non-empty stored user id; the default is empty.
       return !TextUtils.isEmpty(getUserId());
    }


}
