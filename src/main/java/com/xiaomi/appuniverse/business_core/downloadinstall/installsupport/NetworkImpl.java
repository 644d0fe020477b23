/*
 * Implements the two permission requests against the market server. Each method opens a login
 * connection to its URL and runs requestJSON. Any result other than OK becomes an IOException
 * naming the error, and a null response JSON also throws. Otherwise the DTO is rebuilt from the
 * JSON text. DatabaseCache calls getPermissionConfig to refresh its cached config.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.GrantCodeDTO;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.InstallPermissionWrapperDTO;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.util.Constants;

import java.io.IOException;

import org.json.JSONObject;

public class NetworkImpl implements INetworkInterface {

    /**
     * Both production endpoints are built on Constants.MARKET_URL_BASE.
     */
    private static final String PERMISSION_CHECK_URL = Constants.MARKET_URL_BASE + "permission/install";
    private static final String PERMISSION_MANIFEST_UTL = Constants.MARKET_URL_BASE + "config/client";

    private static final String TAG = "MarketInstallerService";

    // test
    private static final String TEST_CHECK = "http://staging.appapi.example/apm/permission/install";
    private static final String TEST_PERMISSIONS = "http://staging.appapi.example/apm/config/client";

    @Override
    public GrantCodeDTO checkPermission(String callerPackage,
                                        String callerSignature,
                                        String targetPackage,
                                        String targetSignature,
                                        String appClientId, String nonce, String ref, String appSignature)
            throws IOException
    {
        // Sends the caller and target packages and signatures, plus ref, client id, nonce and app
        // signature, as request parameters, and the answer is read as a grant code.
        Connection connection = ConnectionBuilder.newLoginConnection(PERMISSION_CHECK_URL);
        connection.getParameter()
                .add("callerPackage", callerPackage)
                .add("callerSignature", callerSignature)
                .add("targetPackage", targetPackage)
                .add("targetSignature", targetSignature)
                .add("ref", ref)
                .add("appClientId", appClientId)
                .add("nonce", nonce)
                .add("appSignature", appSignature);
        Connection.NetworkError result = connection.requestJSON();
        // Any non-OK result becomes an IOException whose message carries the error name.
        if (result != Connection.NetworkError.OK)
        {
            throw new IOException("Fail request check permission, response result: " + result.name());
        }
        else
        {
            JSONObject jsonObject = connection.getResponse();
            if (jsonObject != null)
            {
                // The response object is serialized back to a string because restore takes JSON
                // text.
                return GrantCodeDTO.restore(jsonObject.toString());
            }
            else
            {
                throw new IOException("Json is null!");
            }
        }
    }

    @Override
    public InstallPermissionWrapperDTO getPermissionConfig()
            throws IOException
    {
        Connection connection = ConnectionBuilder.newLoginConnection(PERMISSION_MANIFEST_UTL);
        // No parameters are added, so the config request is the URL alone.
        Connection.NetworkError result = connection.requestJSON();
        if (result != Connection.NetworkError.OK)
        {
            throw new IOException("Fail request permission config, response result: " + result.name());
        }
        else
        {
            JSONObject jsonObject = connection.getResponse();
            if (jsonObject != null)
            {
                return InstallPermissionWrapperDTO.restore(jsonObject.toString());
            }
            else
            {
                throw new IOException("Json is null!");
            }
        }
    }
}
