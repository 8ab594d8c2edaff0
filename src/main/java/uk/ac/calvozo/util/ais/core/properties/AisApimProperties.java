package uk.ac.calvozo.util.ais.core.properties;

/**
 * Basic properties file for APIM access.
 */
public interface AisApimProperties {

    /**
     * @return the 'channelId' header value.
     */
    String getBapiChannelId();

    /**
     * @return the 'appId' header value.
     */
    String getBapiAppId();

    /**
     * @return the 'Api Gateway endpoint' field to which requests will be sent.
     */
    String getBaseUrl();

}
