package uk.ac.calvozo.util.ais.apim.stutalk;

import uk.ac.calvozo.util.ais.apim.AbstractAisHttpClientTemplate;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;

/**
 * StuTalk client; blocking calls wait at most the timeout in seconds.
 */
public class StuTalkHttpClientImpl extends AbstractAisHttpClientTemplate implements StuTalkHttpClient {

    public StuTalkHttpClientImpl(final AisHttpAsyncClient httpAsyncClient, final Long timeout) {
        super(httpAsyncClient, timeout);
    }

}
