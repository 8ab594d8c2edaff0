package uk.ac.calvozo.util.ais.apim.rodb;

import uk.ac.calvozo.util.ais.apim.AisHttpOperations;

/**
 * Client of the RODB service.
 */
public interface RodbHttpClient extends AisHttpOperations {

}
