package uk.ac.calvozo.util.ais.apim.stutalk;

import uk.ac.calvozo.util.ais.apim.AisHttpOperations;

/**
 * Client of the StuTalk service.
 */
public interface StuTalkHttpClient extends AisHttpOperations {

}
