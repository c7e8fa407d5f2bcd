package com.dorvobex.html;

import com.dorvobex.utils.NetworkUtils;

import java.io.IOException;

/**
 * Reads pages of the manga site for the filters to parse.
 */
public class BaseFilter {

    /**
     * A failed request or an error status throws IOException.
     */
    protected String getHTML(String url) throws IOException {
        return NetworkUtils.request(url, null);
    }
}
