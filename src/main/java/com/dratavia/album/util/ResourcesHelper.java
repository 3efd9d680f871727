/*
 * Reads a text file bundled in the app's assets into one String, and fetches a drawable resource
 * cast to BitmapDrawable; both go through the application from GlobalApplication.getInstance().
 */
package com.dratavia.album.util;

import android.graphics.drawable.BitmapDrawable;

import com.dratavia.album.application.GlobalApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourcesHelper {

     public static String getAssetTextFile(String fileName){
          String res = null;
          //得到assets中的数据流, 读完或出错时关闭
          try (InputStream in =GlobalApplication.getInstance().getResources().getAssets().open(fileName)) {
               // No charset is given, so the bytes are decoded with the platform default.
               InputStreamReader inputReader = new InputStreamReader(in);

               //通过数据流获的BufferedReader
               BufferedReader bufReader = new BufferedReader(inputReader);

               //定义一个StringBuilder对象进行读操作
               StringBuilder sb = new StringBuilder();
               String line = "";

               //循环取出读取的数据
               while ((line = bufReader.readLine()) !=null)
               {
                    //将读取的数据把加到缓冲区中
                    sb.append(line);
               }

               //最后将整个读取的结果赋值给result
               res = sb.toString();
          } catch (IOException e) {
               e.printStackTrace();
          }
          // readLine strips line breaks and nothing adds them back, so a file with lines a and b
          // yields "ab"; on IOException, such as a missing asset, null is returned.
          return res;
     }

     public static BitmapDrawable getBitmapDrawable(int resId){

          // The cast throws ClassCastException when resId names a drawable that is not a bitmap.
          return (BitmapDrawable)GlobalApplication.getInstance().getResources().getDrawable(resId);

     }
}
