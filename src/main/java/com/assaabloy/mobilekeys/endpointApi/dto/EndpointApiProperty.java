/*
 * Names endpoint properties, each tied to a camel-case string. SetupAcknowledge keys its property
 * map by these constants, and fromValue maps a string back to its constant.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum EndpointApiProperty {

    PUBLIC_KEY("publicKey"),
    PUSH_ID("pushId"),
    APPLICATION_VERSION("applicationVersion"),
    SEOS_VERSION("seosVersion"),
    FILE_SYSTEM_VERSION("fileSystemVersion"),
    TOOLS_VERSION("toolsVersion"),
    PUSH_PROVIDER("pushProvider"),
    OS_VERSION("osVersion"),
    MSISDN("msisdn"),
    HASH_ALG("hashAlgorithm"),
    ENC_ALG("encryptionAlgorithm"),
    SNMP_BUFFER_SIZE("snmpBufferSize"),

    FILE_SYSTEM_SIZE("fileSystemSize"),
    SECURE_ELEMENT_TYPE("secureElementType"),
    SNMP_USERNAME("snmpUsername"),
    SNMP_ENGINE_ID("snmpEngineId"),
    SSD_DIVERSIFICATION_DATA("ssdDiversificationData"),
    SECURE_ELEMENT_ISSUER_ID("secureElementIssuerId"),
    SECURE_ELEMENT_CPLC("secureElementCplc"),
    APPLICATION_ID("applicationId"),
    BLE_CAPABILITY("bleCapability"),
    HCE_CAPABILITY("hceCapability"),
    NFC_CAPABILITY("nfcCapability"),
    OPEN_MOBILE_API("openMobileApi"),

    DEVICE_MANUFACTURER("deviceManufacturer"),
    DEVICE_MODEL("deviceModel"),
    SIM_OPERATOR("simOperator"),
    ROOT_DETECTED("rootDetected"),
    MOBILE_SDK_VERSION("mobileSdkVersion"),
    LAST_SYNC_TIMESTAMP("lastSyncTimestamp"),

    ACCESS_TOKEN("accessToken"),
    SERVER_API_VERSION("serverApiVersion"),
    ENDPOINT_ID("endpointId"),
    APP_ID_FOR_NOTIFICATION("appIdForNotification");

    private String value;

    EndpointApiProperty(final String value) {
        this.value = value;
    }

    /**
     * Scans all constants and returns the first whose string matches ignoring case, so
     * fromValue("PUSHID") returns PUSH_ID. A string with no match throws
     * EnumConstantNotPresentException rather than returning null. That includes null, since
     * equalsIgnoreCase(null) is false.
     */
    public static EndpointApiProperty fromValue(String value) {
        for (EndpointApiProperty property : EndpointApiProperty.values()) {
            if (property.value().equalsIgnoreCase(value)) {
                return property;
            }
        }
        throw new EnumConstantNotPresentException(EndpointApiProperty.class, value);
    }

    /**
     * Returns the string given at construction, which is the form fromValue matches against.
     */
    public String value() {
        return this.value;
    }

}
