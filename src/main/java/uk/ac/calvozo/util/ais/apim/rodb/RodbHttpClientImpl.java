package uk.ac.calvozo.util.ais.apim.rodb;

import uk.ac.calvozo.util.ais.apim.AbstractAisHttpClientTemplate;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;

/**
 * RODB client; blocking calls wait at most the timeout in seconds.
 */
public class RodbHttpClientImpl extends AbstractAisHttpClientTemplate implements RodbHttpClient {

    public RodbHttpClientImpl(final AisHttpAsyncClient httpAsyncClient, final Long timeout) {
        super(httpAsyncClient, timeout);
    }

}
