/*
 * Extracts a zip archive, read from a file path, into a target directory and creates directories
 * as needed. Each entry's destination is resolved against the target and skipped unless its
 * canonical path stays inside it. Existing files or directories are replaced only when cover is
 * true. Returns true only when every entry has been processed. Any exception ends extraction and
 * returns false, and files already written stay in place.
 */
package com.qihoo.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * 解压缩
     *
     * @param context 上下文对象
     * @param assetPath 压缩文件路径
     * @param dirPath 解压目标目录
     * @param cover 是否覆盖已存在的文件
     */
    public static boolean unzip(Context context, String assetPath, String dirPath, boolean cover) {
        boolean result = false;

        try {
            // One 1 MiB buffer is reused for every entry.
            int BUFFER = 1024 * 1024;

            File parentSD = new File(dirPath);
            parentSD.getParent();

            //如果存放解压缩文件的顶层目录不存在，则进行创建
            if (!parentSD.exists()) {
                parentSD.mkdirs();
            }

            String filename;
            // assetPath is opened as an ordinary file path, not through the context's assets.
            FileInputStream inputStream = new FileInputStream(assetPath);
            ZipInputStream zipIS = new ZipInputStream(inputStream);
            //从zip压缩包中读取出压缩文件的入口，如果不为null，循环读取所有压缩文件
            ZipEntry zipEntry = zipIS.getNextEntry();

            FileOutputStream out;
            byte fileData[] = new byte[BUFFER];
            int readSize;
            while (zipEntry != null) {
                //如果当前文件是目录
                if (zipEntry.isDirectory()) {
                    filename = zipEntry.getName();
                    File desDir = new File(dirPath + File.separator + filename);
                    // Entry names that resolve outside the target, for example through .., are
                    // skipped and do not fail the whole extraction.
                    if (!isInsideDir(parentSD, desDir)) {
                        zipEntry = zipIS.getNextEntry();
                        continue;
                    }
                    if (cover || !desDir.exists()) {
                        desDir.mkdirs();
                    }
                } else {
                    //如果是文件
                    filename = zipEntry.getName();
                    File desFile = new File(dirPath + File.separator + filename);
                    if (!isInsideDir(parentSD, desFile)) {
                        zipEntry = zipIS.getNextEntry();
                        continue;
                    }
                    // When cover is false, an existing file is left untouched and its entry data
                    // is never read, because getNextEntry skips past it.
                    if (cover || !desFile.exists()) {
                        desFile.getParentFile().mkdirs();
                        desFile.createNewFile();
                        out = new FileOutputStream(desFile);
                        //每次最多读取1M
                        while ((readSize = zipIS.read(fileData)) > 0) {
                            //写入到文件
                            out.write(fileData, 0, readSize);
                        }
                        //关闭输出流
                        out.close();
                    }
                }
                //读取下一个压缩文件
                zipEntry = zipIS.getNextEntry();
            }
            //关闭Zip压缩输入流
            zipIS.close();
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The trailing
     * separator stops a sibling such as /data/out2/a from matching the base /data/out, and it also
     * rejects the target directory itself.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

}
