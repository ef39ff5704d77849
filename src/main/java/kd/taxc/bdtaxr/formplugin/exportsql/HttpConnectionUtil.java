/*
 * Downloads one URL into a local file, with a 30-second connect and 60-second read timeout, and
 * returns that file.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/** 下载文件到本地目录 */
public class HttpConnectionUtil {
    public static File downloadFile(String url, String dir, String fileName) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        // FilenameUtils.getName keeps only the last path segment of fileName, so the file is
        // written directly in dir.
        File file = new File(dir, FilenameUtils.getName(fileName));
        try (InputStream in = conn.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, file);
        }
        return file;
    }
}
