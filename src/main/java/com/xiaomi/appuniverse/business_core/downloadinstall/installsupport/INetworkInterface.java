/*
 * Declares the two server calls the install guard uses: a per-install permission check that
 * returns a grant code, and a fetch of the install permission config; both report failure with
 * IOException.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.GrantCodeDTO;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.InstallPermissionWrapperDTO;

import java.io.IOException;

public interface INetworkInterface
{

    GrantCodeDTO checkPermission(String callerPackage, String callerSignature,
            String targetPackage, String targetSignature, String appClientId, String nonce, String ref, String appSignature) throws IOException;
    InstallPermissionWrapperDTO getPermissionConfig() throws IOException;
}
