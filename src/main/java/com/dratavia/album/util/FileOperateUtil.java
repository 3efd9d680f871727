/*
 * Reads and writes whole files as strings, deletes a file or directory tree, copies one file
 * through channels, and keeps one timestamp file per baby id in the app's internal files
 * directory. The timestamp methods all build the same path, the prefix joined with the id, and
 * pass it to the string read and write methods. I/O failures are printed rather than thrown, so
 * callers get an empty string or false instead.
 */
package com.dratavia.album.util;

import com.dratavia.album.application.GlobalApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class FileOperateUtil {
    /**
     * Name prefix of the timestamp files, e.g. id 42 gives AlbumLastUpadteTimeStamp_42;
     * delAllAlbumLastUpadteTimeStamp removes any file whose name contains it.
     */
    private static final String AlbumLastUpadteTimeStampFileHead = "AlbumLastUpadteTimeStamp_";
 	/**
	 * 写文件文件
	 * @param file 写入的文件
	 * @param date 写入的内容
 	 */
	public static void writeStringToFile(File file, String date){
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			if(file!= null){	
				//file 不存在，则创建文件
				if(!file.exists()){
					// 创建目录
					File directory = new File(file.getParent());
					// Parent directories must exist before createNewFile can succeed; mkdirs
					// returns false when they already exist, and that result is ignored.
					directory.mkdirs();
					file.createNewFile();
				}
				// Opening without append truncates, so the file ends up holding only the new
				// string.
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(date.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// bos is closed first so its buffered bytes are flushed into fos; the second close on
			// fos then has nothing left to do.
			if(bos != null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * 读取文件内容
	 * @param file 读取的文件
	 * @return 文件内容字符串
	 */
	public static String readFileToString(File file){
		FileInputStream fin;
		// Returned as is when the file is null or missing, so those cases give an empty string,
		// and an error part way through gives whatever was read before it.
		StringBuilder strContent = new StringBuilder();
		try {
			if(file != null){
				if(file.exists()){
					fin = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
					// Reads one char at a time until read returns -1; the buffered reader keeps
					// this from touching the file once per char.
					while (true) { 
						int ch = br.read();
						if(ch == -1){
							break;
						}
						strContent.append((char)ch);
					}
					fin.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strContent.toString();
	}
	 /**
     * 删除目录或文件
     *
     * @param file 已经存在的文件或目录
     */
    public static void deleteFile(File file){
        if (file.exists()) {//判断文件是否存在
            if (file.isFile()) {//判断是否是文件
                file.delete();//删除文件
            } else if (file.isDirectory()) {//否则如果它是一个目录
                File[] files = file.listFiles();//声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) {//遍历目录下所有的文件
                	// Recursion empties each subdirectory first, because File.delete only removes
                	// a directory that is empty.
                	deleteFile(files[i]);//把每个文件用这个方法进行迭代
                }
                file.delete();//删除文件夹
            }
        }
    }
	/**
	 * 复制单个文件
	 * @param t 复制到的文件
	 * @param s 被复制的文件
	 * @return 复制完成时为 true
	 */
 	public  static boolean fileChannelCopy(File s, File t) {
		 boolean copied = false;
		 FileInputStream fi = null;
		 FileOutputStream fo = null;
		 FileChannel in = null;
		 FileChannel out = null;
		 try {
		 fi = new FileInputStream(s);
		 // The target is created or truncated. Errors are printed and the copy reports false.
		 fo = new FileOutputStream(t);
		 in = fi.getChannel();//得到对应的文件通道
		 out = fo.getChannel();//得到对应的文件通道

		 // Copies in.size() bytes starting at position 0 in one call; copied becomes true only if
		 // this returns without an exception.
		 in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
		 copied = true;
		 } catch (IOException e) {
		 e.printStackTrace();
		 } finally {
		 try {
		 if (fi != null) fi.close();
		 if (in != null) in.close();
		 if (fo != null) fo.close();
		 if (out != null) out.close();
		 } catch (IOException e) {
		 e.printStackTrace();
		 }
		 }
		 return copied;
	}
	
	/**
	 * Returns the stored timestamp text, or an empty string when no file exists for this babyId.
	 */
	public static String getAlbumLastUpadteTimeStamp(String babyId){
		// 先从文件中读取时间戳
		String strSDPath = GlobalApplication.getInstance().getFilesDir().getPath();
		File file = new File(strSDPath,AlbumLastUpadteTimeStampFileHead + babyId);
		return FileOperateUtil.readFileToString(file);
	}
	
	public static void setAlbumLastUpadteTimeStamp(String babyId,String timestamp){
		// 更新文件中的时间戳
		String strSDPath = GlobalApplication.getInstance().getFilesDir().getPath();
		File file = new File(strSDPath,AlbumLastUpadteTimeStampFileHead + babyId);
		FileOperateUtil.writeStringToFile(file, timestamp);
	}
	
	/**
	 * Removes the timestamp files of every babyId at once; other files in the directory are left
	 * alone.
	 */
	public static void delAllAlbumLastUpadteTimeStamp(){
		// 删除所有时间戳文件
		String strSDPath = GlobalApplication.getInstance().getFilesDir().getPath();
		File dir = new File(strSDPath);
		File[] files = dir.listFiles();
		for(File f : files){
			if(f.getName().contains(AlbumLastUpadteTimeStampFileHead)){
				f.delete();
			}
		}
	}
	
	/**
	 * Lets callers tell a missing timestamp from a stored empty one, which
	 * getAlbumLastUpadteTimeStamp cannot do.
	 */
	public static boolean isAlbumLastUpadteTimeStampExists(String babyId){
		// 检查时间戳文件是否存在
		String strSDPath = GlobalApplication.getInstance().getFilesDir().getPath();
		File file = new File(strSDPath,AlbumLastUpadteTimeStampFileHead + babyId);
		return file.exists();
	}
}
