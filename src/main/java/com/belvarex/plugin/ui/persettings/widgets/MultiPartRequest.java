package com.belvarex.plugin.ui.persettings.widgets;

import java.io.File;
import java.util.Map;

/**
 * Collects string parameters and file uploads for a multipart request.
 */
public interface MultiPartRequest {
    /**
     * Adding twice under the same param is expected to replace the earlier entry, since results
     * come back as maps keyed by param.
     */
    public void addFileUpload(String param, File file);
    public void addStringUpload(String param, String contents);
    public Map<String, String> getStringUploads();
    public Map<String, File> getFileUploads();
}
