/*
 * Unpacks a zip archive under a target folder and deletes a named file or folder in a directory;
 * CompareScriptService uses both around each downloaded data-model package.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/** zip 解压与临时文件清理 */
public class ZipUtils {
    public static void decompress(File zip, String destDir) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName()).getCanonicalFile();
                // Each entry path is resolved canonically and must stay inside the destination
                // folder, else unpacking stops with an IOException; entries written before it
                // remain.
                if (!out.toPath().startsWith(dest.toPath())) {
                    throw new IOException("bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(out);
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, out);
                    }
                }
            }
        }
    }

    public static void delDir(String dir, String name) {
        // Only the last segment of name is used, so deletion stays directly inside dir;
        // deleteQuietly removes a file or a whole folder and does nothing when it is missing.
        FileUtils.deleteQuietly(new File(dir, FilenameUtils.getName(name)));
    }
}
