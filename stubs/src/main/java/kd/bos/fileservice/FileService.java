package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/** Host stand-in (Kingdee Cosmic platform): the file service; a file's URL is its local path (or its upload URL). */
public class FileService {
    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(TempFileCacheDownloadable.file(url));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
