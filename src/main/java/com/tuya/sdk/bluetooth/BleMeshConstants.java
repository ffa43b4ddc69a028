/*
 * Groups string constants for mesh pairing into nested holders: configuration type names, names of
 * the events for network, device and mesh provisioning steps, and a set of fixed hash strings.
 * Each holder is an inner class whose members are compile-time constants, so they are read through
 * the outer class name and no instance is ever needed.
 */
package com.tuya.sdk.bluetooth;

/**
 * Final, so it cannot be subclassed; it holds no state and serves only as a namespace for the
 * holders below.
 */
public final class BleMeshConstants {

    /**
     * Configuration type names; each value is the lowercase, underscore-separated form of its
     * field name, e.g. bleConfigSigmeshQuick is ble_config_sigmesh_quick.
     */
    public class MeshConfigTypes {
        public static final String wifiConfigMeshGateway = "wifi_config_mesh_gateway";
        public static final String bleConfigSigmesh = "ble_config_sigmesh";
        public static final String bleConfigBluemesh = "ble_config_bluemesh";
        public static final String bleConfigSigmeshQuick = "ble_config_sigmesh_quick";
    }

    /**
     * Event name strings, each the snake_case form of its field name, e.g. getDevinfoFailure is
     * get_devinfo_failure.
     */
    public class MeshEventNames {
        /**
         * First group covers network, activation, token, device-info and sub-device steps; three
         * failure names pair with a step by adding _failure (token, get_devinfo, update_device).
         */
        public static final String tcpConnect = "tcp_connect";
        public static final String config = "config";
        public static final String activate = "activate";
        public static final String wifiChange = "wifi_change";
        public static final String getDevinfo = "get_devinfo";
        public static final String online = "online";
        public static final String bindHome = "bind_home";
        public static final String token = "token";
        public static final String tokenFailure = "token_failure";
        public static final String devExist = "dev_exist";
        public static final String actSubDev = "act_sub_dev";
        public static final String subDevRecv = "sub_dev_recv";
        public static final String getToken = "get_token";
        public static final String getDevinfoFailure = "get_devinfo_failure";
        public static final String updateDevice = "update_device";
        public static final String updateDeviceFailure = "update_device_failure";
        public static final String bleConnect = "ble_connect";

        /**
         * Second group: every name here starts with mesh_, running from invite through key, model,
         * group, login and reset steps, with mesh_exception and mesh_timeout for abnormal endings.
         */
        public static final String meshInvite = "mesh_invite";
        public static final String meshStartProvision = "mesh_start_provision";
        public static final String meshSendPublicKey = "mesh_send_public_key";
        public static final String meshConfirmProvision = "mesh_confirm_provision";
        public static final String meshRandomConfirm = "mesh_random_confirm";
        public static final String meshSendDataProvision = "mesh_send_data_provision";
        public static final String meshConfigCompositionData = "mesh_config_composition_data";
        public static final String meshAddAppkey = "mesh_add_appkey";
        public static final String meshBindModel = "mesh_bind_model";
        public static final String meshPublicationModel = "mesh_publication_model";
        public static final String meshNetworkTransmit = "mesh_network_transmit";
        public static final String meshRegister = "mesh_register";
        public static final String meshNodeIdGet = "mesh_node_id_get";
        public static final String meshNotify = "mesh_notify";
        public static final String meshConnectBreak = "mesh_connect_break";
        public static final String meshAddGroup = "mesh_add_group";
        public static final String meshLogin = "mesh_login";
        public static final String meshAuthKeyGet = "mesh_auth_key_get";
        public static final String meshResetNodeId = "mesh_reset_node_id";
        public static final String meshResetNetwork = "mesh_reset_network";
        public static final String meshException = "mesh_exception";
        public static final String meshTimeout = "mesh_timeout";
    }

    /**
     * Four fixed 32-character hexadecimal strings; as compile-time constants they are inlined into
     * any class that reads them, so changing one needs those classes rebuilt too.
     */
    public class HashKeys {
        public static final String hashA = "e62b9d8225419cd23e5eefe8196c2002";
        public static final String hashB = "f22f53893cedc95aa34844b792f341ba";
        public static final String hashC = "bc78b0af622a504d8d1d7dc12bf84f0c";
        public static final String hashD = "e6b5236772babeeddbe2f95e5b760eae";
    }
}
