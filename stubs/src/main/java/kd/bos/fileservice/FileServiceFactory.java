package kd.bos.fileservice;

/** Host stand-in (Kingdee Cosmic platform): gives the file services (local files). */
public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
