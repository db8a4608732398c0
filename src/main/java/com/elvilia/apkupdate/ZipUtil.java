/*
 * Extracts zip archives, taken either from an app asset or from a file on disk, into a target
 * directory. Both methods read the entries in order with a ZipInputStream, create directories for
 * directory entries and copy each file entry in 1 KB chunks, replacing existing files. Every
 * output path goes through entryFile, which rejects an entry that resolves outside the target
 * directory by throwing an IOException and ends the extraction.
 */
package com.elvilia.apkupdate;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipUtil {
    /**
     * 解压assets的zip压缩文件到指定目录
     *
     * @param context   上下文对象
     * @param assetName 压缩文件名
     * @param outputDir 输出目录
     * @throws Exception
     */
    static void UnZipAssetsFolder(Context context, String assetName, String outputDir) throws Exception {
        //打开压缩文件
        InputStream inputStream = context.getAssets().open(assetName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            //读取一个进入点
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // One buffer is reused for every entry.
            byte[] buffer = new byte[1024];
            //解压所有进入点
            while (zipEntry != null) {
                String name = zipEntry.getName();
                //如果是一个目录
                if (zipEntry.isDirectory()) {
                    // isDirectory means the name ends in "/", so this drops that last character
                    // before the path is built.
                    name = name.substring(0, name.length() - 1);
                    File dir = entryFile(outputDir, name);
                    dir.mkdirs();
                } else {
                    LogUtil.log(outputDir + File.separator + name);
                    File outFile = entryFile(outputDir, name);
                    // Missing parent directories are made first, because createNewFile throws when
                    // the parent is absent.
                    if (!outFile.exists()) {
                        LogUtil.log("Create the file:" + outputDir + File.separator + name);
                        outFile.getParentFile().mkdirs();
                        outFile.createNewFile();
                    }
                    //定义文件的输出流
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        int len;
                        //读取一个进入点的数据
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            fos.flush();
                        }
                    } finally {
                        fos.close();
                    }
                }
                //读取下一个进入点
                zipEntry = zipInputStream.getNextEntry();
            }
        } finally {
            //关闭流
            zipInputStream.close();
        }
    }

    /**
     * 解压文件夹
     *
     * @param fileZip     压缩文件
     * @param strDirectory 解压后的存放路径
     */
    static void UnZipFolder(String fileZip, String strDirectory) throws Exception {
        File zipFile = new File(fileZip);
        // A missing zip is only logged and the method returns; no exception reaches the caller.
        if (zipFile.exists()) {
            FileInputStream inputStream = new FileInputStream(fileZip);
            // Same entry loop as UnZipAssetsFolder, reading from the file instead of an asset.
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            try {
                //读取一个进入点
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                byte[] buffer = new byte[1024];
                //解压所有进入点
                while (zipEntry != null) {
                    String name = zipEntry.getName();
                    //如果是一个目录
                    if (zipEntry.isDirectory()) {
                        name = name.substring(0, name.length() - 1);
                        File dir = entryFile(strDirectory, name);
                        dir.mkdirs();
                    } else {
                        LogUtil.log(strDirectory + File.separator + name);
                        File outFile = entryFile(strDirectory, name);
                        if (!outFile.exists()) {
                            outFile.getParentFile().mkdirs();
                            outFile.createNewFile();
                        }
                        //定义文件的输出流
                        FileOutputStream fos = new FileOutputStream(outFile);
                        try {
                            int len;
                            //读取一个进入点的数据
                            while ((len = zipInputStream.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                fos.flush();
                            }
                        } finally {
                            fos.close();
                        }
                    }
                    //读取下一个进入点
                    zipEntry = zipInputStream.getNextEntry();
                }
            } finally {
                //关闭流
                zipInputStream.close();
                inputStream.close();
            }
        } else {
            LogUtil.log("文件不存在：" + fileZip);
        }
    }

    private static File entryFile(String baseDir, String name) throws IOException {
        // The canonical form resolves ".", ".." and symbolic links in baseDir before the
        // comparison.
        String basePath = new File(baseDir + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling from passing: with base /data/g, a target
        // /data/gx/a matches a plain startsWith("/data/g") but not "/data/g/". A base that already
        // ends in a separator, such as the root, is left as it is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(baseDir + File.separator + name);
        String targetPath = target.getCanonicalPath();
        // For example, the name "a/b.txt" under /data/g gives /data/g/a/b.txt and passes, while
        // "../x" gives /data/x and throws; a target equal to the base itself is allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        // Returns the path as joined, not canonical; the canonical form is used only for the
        // check.
        return target;
    }
}
