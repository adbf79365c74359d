/*
 * Gson model for the server's app-update check, with alternate JSON keys so that snake_case,
 * camelCase or shorter names all fill the same field.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model metadata kiểm tra cập nhật APK từ server.
 */
public class AppVersionInfo implements Serializable {

    /**
     * Gson accepts the primary name or any alternate listed here; fields whose keys are absent
     * keep Java defaults, null or 0.
     */
    @SerializedName(value = "version_name", alternate = {"version", "versionName"})
    public String versionName;

    @SerializedName(value = "version_code", alternate = {"versionCode"})
    public int versionCode;

    @SerializedName(value = "download_url", alternate = {"downloadUrl", "url"})
    public String downloadUrl;

    @SerializedName(value = "changelog", alternate = {"notes", "releaseNotes"})
    public String changelog;

    /**
     * An absent key leaves 0.
     */
    @SerializedName(value = "min_supported_version", alternate = {"minSupportedVersion"})
    public int minSupportedVersion;
}
