/*
 * Supplies the upgrade page URLs to WebActivity, picking the Russian pages when the locale
 * language is "ru". The English online and bundled pages carry no language suffix, unlike the help
 * and terms pages.
 */
package com.torrovel.sharefav;

import android.os.Bundle;

public class UpgradeActivity extends WebActivity {

    @Override
    public String getUrl() {
        if ("ru".equalsIgnoreCase(getLanguage().toLowerCase())) {
            return "https://app-pages.example/upgrade_ru.html";
        } else {
            return "https://app-pages.example/upgrade.html";
        }
    }

    @Override
    public String getFallbackUrl() {
        if ("ru".equalsIgnoreCase(getLanguage().toLowerCase())) {
            return "file:///android_asset/html/upgrade_ru.html";
        } else {
            return "file:///android_asset/html/upgrade.html";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
