/*
 * Carries the install permission payload: a cache time, an expected MD5, and a value string that
 * is itself a JSON array of per-caller rules. restore pulls it out of a response object,
 * isValidValue checks value against md5, and getInstallPermissionItem turns value into
 * InstallPermissionItemDTO objects.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallPermissionDTO {
    @SerializedName(value = "cacheTime")
    public long cacheTime;
    @SerializedName(value = "md5")
    public String md5;
    @SerializedName(value = "value")
    public String value;

    public static InstallPermissionDTO restore(JSONObject response) {
        if (response == null) {
            return null;
        }
        // Returns null when the response or its installPermission object is absent; missing fields
        // inside it default to 0 and empty strings.
        JSONObject permissionResponse = response.optJSONObject("installPermission");
        if (permissionResponse == null) {
            return null;
        }
        InstallPermissionDTO permissionDTO = new InstallPermissionDTO();
        permissionDTO.cacheTime = permissionResponse.optLong("cacheTime");
        permissionDTO.md5 = permissionResponse.optString("md5");
        permissionDTO.value = permissionResponse.optString("value");
        return permissionDTO;
    }

    public boolean isValidValue() {
        String localMd5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the bytes of value in the platform default charset and prints the digest as a
            // positive lowercase hex number.
            digest.update(value.getBytes());
            BigInteger no = new BigInteger(1, digest.digest());
            localMd5 = no.toString(16);
        } catch (NoSuchAlgorithmException e) {
        }
        // If MD5 is unavailable, localMd5 stays null, so this is true only when md5 is null too.
        return TextUtils.equals(md5, localMd5);
    }

    public List<InstallPermissionItemDTO> getInstallPermissionItem() {
        List<InstallPermissionItemDTO> installPermissionItems = new ArrayList<>();
        try {
            // Each array element is re-serialized to text and mapped by Gson; if value is not a
            // JSON array, the exception is logged and an empty list is returned.
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                InstallPermissionItemDTO item = InstallPermissionItemDTO.restore(
                        array.optJSONObject(i).toString());
                installPermissionItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return installPermissionItems;
    }
}
