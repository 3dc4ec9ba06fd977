/*
 * Static helpers over Android SharedPreferences, each call opening the named private preference
 * file again. Writes use commit, so they finish synchronously before the method returns. Lists are
 * stored as a count under the key plus one string per element under the key followed by its index,
 * a layout that writeSPList and readSPList share and that must be read and written through them
 * together.
 */
package com.pelvomex.yidengtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvomex.yidengtv.base.G;

import java.util.ArrayList;
import java.util.List;

//控制数据
public class DataHelper {

    /**
     * Stores the string exactly like SetData, without its logging check.
     */
    public static void writeStrToSharedPreferences(Context context,String SharedName,String Key, String value) {
        SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_shortcut = sp_shortcut.edit();
        editor_shortcut.putString(Key, value);
        editor_shortcut.commit();
    }

    //设置一般数据
    public static void SetData(Context context, String SharedName,String Key, String value){
        // When the token key is being set to a null or empty value, as judged by
        // StringManage.isNotNullAndEmty, the caller's context class name is logged before the
        // write.
        if(Key.equals(G.KeyToken)&&!StringManage.isNotNullAndEmty(value)) Log.d(G.TAG,"这里设置："+  context.getClass().getName());
        SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_shortcut = sp_shortcut.edit();
        editor_shortcut.putString(Key, value);
        editor_shortcut.commit();
    }

    /**
     * Style only appears in that log line; storage is identical to the four-argument overload.
     */
    public static void SetData(Context context, String SharedName,String Key, String value,String Style){
        if(Key.equals(G.KeyToken)&&!StringManage.isNotNullAndEmty(value)) Log.d(G.TAG,"这里设置："+  context.getClass().getName()+","+Style);
        SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_shortcut = sp_shortcut.edit();
        editor_shortcut.putString(Key, value);
        editor_shortcut.commit();
    }

    //获取一般数据
    public static String GetData(Context context,String SharedName,String Key){
        String Result = "";

        try{
            SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                    Context.MODE_PRIVATE);
            Result = sp_shortcut.getString(Key, "");

        }catch (Exception ex){
            return null;
        }

        return Result;
    }

    /**
     * Behaves identically to GetData: "" for an absent key, null on an exception.
     */
    public static String GetStringWithKey(Context context,String SharedName,String Key){
        String Result = "";

        try{
            SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                    Context.MODE_PRIVATE);
            Result = sp_shortcut.getString(Key, "");

        }catch (Exception ex){
            return null;
        }

        return Result;
    }
    public static void writeSPList(Context context,String SharedName,String key,List<String> list){

        // A null list leaves stored data untouched, while an empty list stores a count of 0.
        if(list==null) return;
        int size=list.size();
        SharedPreferences sp_shortcut = context.getSharedPreferences(SharedName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_shortcut.edit();

        // Example: key "hist" with ["a","b"] writes hist=2, hist0="a", hist1="b"; a later shorter
        // list leaves higher-index entries behind, but readSPList stops at the stored count.
        editor.putInt(key,size);
        for (int i=0;i<size;i++)
        {
            editor.putString(key+i,list.get(i));

        }
        editor.commit();

    }
    public static List<String> readSPList(Context context,String SharedName,String key){

        SharedPreferences sp_shortcut =context.getSharedPreferences(SharedName,
                Context.MODE_PRIVATE);
        List<String> mlist=new ArrayList<>();
        // An absent count reads as 0 and gives an empty list; a missing element within the count
        // reads as "".
        int size= sp_shortcut.getInt(key,0);
        if(size<=0) return mlist;
        for (int i=0;i<size;i++)
        {
            String str=sp_shortcut.getString(key+i,"");
            mlist.add(str);

        }
        return mlist;


    }
}
