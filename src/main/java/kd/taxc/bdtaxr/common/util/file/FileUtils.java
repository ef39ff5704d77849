/*
 * Closes streams, logging close failures instead of propagating them. It also reads temp-file
 * cache content from a download URL using the URL's configKey and id query parameters.
 * getFileInputStream builds on getFileContent and turns a null entry into a business exception
 * with a localized message that contains the URL.
 */
package kd.taxc.bdtaxr.common.util.file;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 临时文件读取与流关闭 */
public class FileUtils {
    private static final Log LOGGER = LogFactory.getLog(FileUtils.class);

    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // The failure is logged and swallowed, so a close in a finally block does not replace
            // the caller's exception.
            LOGGER.error("close error", e);
        }
    }

    /** 按临时文件地址（查询参数 configKey、id）取文件内容 */
    public static TempFileCacheDownloadable.Content getFileContent(String fileUrl) {
        Map<String, String> params = new HashMap<>(4);
        try {
            String query = new URL(fileUrl).getQuery();
            // A URL without a query gives no params, so both lookups below pass null.
            for (String param : query == null ? new String[0] : query.split("&")) {
                // Limit 2 keeps any later '=' inside the value, and a parameter without '=' maps
                // to an empty string. Values are not URL-decoded.
                String[] p = param.split("=", 2);
                params.put(p[0], p.length > 1 ? p[1] : "");
            }
        } catch (MalformedURLException e) {
            // A malformed URL becomes a business exception whose message carries the URL.
            throw new KDBizException(fileError(fileUrl));
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        return downLoad.get(params.get("configKey"), params.get("id"));
    }

    public static InputStream getFileInputStream(String fileUrl) {
        TempFileCacheDownloadable.Content content = getFileContent(fileUrl);
        // Null content is reported with the same message as a malformed URL.
        if (content == null) {
            throw new KDBizException(fileError(fileUrl));
        }
        return content.getInputStream();
    }

    private static String fileError(String fileUrl) {
        return String.format(ResManager.loadKDString("文件读取失败：%s", "FileUtils_0", "taxc-bdtaxr"), fileUrl);
    }
}
