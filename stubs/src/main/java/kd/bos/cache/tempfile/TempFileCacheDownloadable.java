package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import host.Trace;

/**
 * Host stand-in (Kingdee Cosmic platform): the temp-file cache. A saved file goes to a folder under java.io.tmpdir;
 * its URL is its path (recorded by host.Trace.file). An uploaded file's URL is urlOf(path), read back by get().
 */
public class TempFileCacheDownloadable {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "bdtaxr-files");
    private static final AtomicInteger SEQ = new AtomicInteger();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        File dir = new File(DIR, String.valueOf(SEQ.incrementAndGet()));
        File file = new File(dir, new File(name).getName());
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Trace.file(file.getPath());
        return file.getPath();
    }

    public Content get(String configKey, String id) {
        return new Content(file(id));
    }

    /** The URL under which an uploaded file (a local path) is given to the code. */
    public static String urlOf(String path) {
        String p = new File(path).getAbsolutePath();
        return "file:" + p + "?configKey=tempfile&id=" + p;
    }

    /** The local file of a URL (urlOf form, "file:" form, or a plain path). */
    public static File file(String url) {
        String s = url;
        int q = s.indexOf('?');
        if (q >= 0) {
            int i = s.indexOf("id=", q);
            s = i >= 0 && (s.charAt(i - 1) == '?' || s.charAt(i - 1) == '&') ? s.substring(i + 3) : s.substring(0, q);
            int amp = s.indexOf('&');
            s = amp >= 0 ? s.substring(0, amp) : s;
        }
        return new File(s.startsWith("file:") ? s.substring(5) : s);
    }

    /** A cached file's content. */
    public static class Content {
        private final File file;

        Content(File file) {
            this.file = file;
        }

        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }
}
