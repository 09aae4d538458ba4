/*
 * Finds the stored public accounts whose comma-separated appType list contains a given type, and
 * counts them. calculation loads every account through PublicAccountDao and keeps the matches, and
 * getAppTypeNumber turns how many there are into a string.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtil {

public static Map<String,String> appMap=new HashMap<String, String>();

    public static Map<String,List<PublicAccount>> appList=new HashMap<>();

/**
 * Tokens must equal total exactly, so "a,b" with total "b" matches but " b" would not. A
 * SQLException is printed and an empty list comes back, so the caller sees "0".
 */
public static List<PublicAccount> calculation(String total){
       List<PublicAccount> publicAccounts =new ArrayList<>();
       try {
           List<PublicAccount> list=PublicAccountDao.getAllPublicAccount();
           for(PublicAccount publicAccount :list){
               String appType =publicAccount.appType;
               if(appType!=null&&!"".equals(appType)) {
                   String[] type =appType.split(",");
                   for (String s : type) {
                       if (s.equals(total)) {
                           publicAccounts.add(publicAccount);
                           // Stop at the first match, so "b,b" still adds the account only once.
                           break;
                       }
                   }
               }
           }
       } catch (SQLException e) {
           e.printStackTrace();
       }
           return publicAccounts;
       }

    public static String getAppTypeNumber(String total){

        //从数据库中获取所有的应用数据 计算传过来的应用公号属性是否包含这些属性
        List<PublicAccount> pal=AppUtil.calculation(total);

        if(pal==null||pal.size()==0) {
            return "0";
        }else{
            return String.valueOf(pal.size());
        }
    }


}
