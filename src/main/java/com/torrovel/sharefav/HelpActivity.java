/*
 * Supplies the help page URLs to WebActivity. When the locale language is "ru" it gives the
 * Russian online page, otherwise the English one, with a matching bundled asset page as the
 * fallback.
 */
package com.torrovel.sharefav;

import android.os.Bundle;

public class HelpActivity extends WebActivity {

    @Override
    public String getUrl() {
        if ("ru".equalsIgnoreCase(getLanguage().toLowerCase())) {
            return "https://app-pages.example/help_ru.html";
        } else {
            return "https://app-pages.example/help_en.html";
        }
    }

    @Override
    public String getFallbackUrl() {
        if ("ru".equalsIgnoreCase(getLanguage().toLowerCase())) {
            return "file:///android_asset/html/help_ru.html";
        } else {
            return "file:///android_asset/html/help_en.html";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
