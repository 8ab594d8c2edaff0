/*
 * In Spring mode the properties file is added behind the existing environment sources, and in Play
 * mode system properties are layered over the parsed resource. Either way, a named client is
 * fetched and handed to call. call picks the operation by reflection, waits for asynchronous
 * results, and prints AIS failures instead of throwing them.
 */
package uk.ac.calvozo.util.ais.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.typesafe.config.ConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

import play.api.Configuration;

import uk.ac.calvozo.util.ais.apim.AisHttpOperations;
import uk.ac.calvozo.util.ais.apim.config.AisPlayModule;
import uk.ac.calvozo.util.ais.apim.config.AisSpringConfiguration;
import uk.ac.calvozo.util.ais.apim.rodb.RodbHttpClient;
import uk.ac.calvozo.util.ais.apim.stutalk.StuTalkHttpClient;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;

/**
 * Makes one call through the library, wired as a Spring or a Play app wires it, with the settings
 * of ais-example.properties (system properties override them), and prints the JSON answer or the
 * failure.
 * <p>
 * Arguments: &lt;spring|play&gt; &lt;stutalk|rodb&gt; &lt;operation&gt; &lt;path&gt; [json body], where the
 * operation is an {@link AisHttpOperations} method such as get or putAsync.
 */
public final class AisApimExample {

    /**
     * Classpath resource name, used by both wiring modes.
     */
    private static final String SETTINGS = "ais-example.properties";

    public static void main(final String[] args) throws Exception {
        // With too few arguments it prints usage and returns normally, with no failing exit code.
        if (args.length < 4) {
            System.err.println("Arguments: <spring|play> <stutalk|rodb> <operation> <path> [json body]");
            return;
        }
        // Any second argument other than rodb selects the StuTalk client.
        final boolean rodb = "rodb".equals(args[1]);
        final String clientName = rodb ? "rodbHttpClient" : "stuTalkHttpClient";
        // The optional body is parsed into a JsonNode before any wiring, so invalid JSON fails
        // early; without a fifth argument the request body is null.
        final AisHttpRequest request = new AisHttpRequest(args[3], args.length > 4 ? new ObjectMapper().readTree(args[4]) : null);

        // Any first argument other than spring selects the Play wiring.
        if ("spring".equals(args[0])) {
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
                // addLast places the file behind the system-property and environment sources
                // already in Spring's standard environment, so those win on shared keys.
                context.getEnvironment().getPropertySources().addLast(new ResourcePropertySource("classpath:" + SETTINGS));
                context.register(AisSpringConfiguration.class);
                context.refresh();
                call(context.getBean(clientName, AisHttpOperations.class), args[2], request);
            }
        } else {
            // withFallback makes a system property win over a file entry with the same key.
            final Configuration configuration = new Configuration(
                    ConfigFactory.systemProperties().withFallback(ConfigFactory.parseResources(SETTINGS)));
            final Injector injector = Guice.createInjector(new AisPlayModule(),
                    binder -> binder.bind(Configuration.class).toInstance(configuration));
            // The shared async client is closed by try-with-resources after the call; the Spring
            // branch closes its context instead.
            try (CloseableHttpAsyncClient httpClient = injector.getInstance(
                    Key.get(CloseableHttpAsyncClient.class, Names.named("aisApacheHttpAsyncClient")))) {
                // A Guice key needs the concrete class together with the name, so the class is
                // chosen to match clientName.
                final Class<? extends AisHttpOperations> type = rodb ? RodbHttpClient.class : StuTalkHttpClient.class;
                call(injector.getInstance(Key.get(type, Names.named(clientName))), args[2], request);
            }
        }
    }

    private static void call(final AisHttpOperations client, final String operation, final AisHttpRequest request) throws Exception {
        try {
            // Each operation must take (AisHttpRequest, TypeReference); an unknown name throws
            // NoSuchMethodException, which is not caught here. For example, putAsync returns a
            // CompletableFuture that is joined below.
            Object result = AisHttpOperations.class.getMethod(operation, AisHttpRequest.class, TypeReference.class)
                    .invoke(client, request, new TypeReference<JsonNode>() { });
            // join blocks until the future completes and wraps a failure in CompletionException,
            // which is unwrapped below in the same way as reflection's InvocationTargetException.
            if (result instanceof CompletableFuture) {
                result = ((CompletableFuture<?>) result).join();
            }
            System.out.println(result);
        } catch (InvocationTargetException | CompletionException e) {
            // Only AIS failures are printed; any other cause is rethrown still wrapped.
            if (!(e.getCause() instanceof AisHttpException)) {
                throw e;
            }
            final AisHttpException failure = (AisHttpException) e.getCause();
            System.out.println(failure.getErrorType() + " " + failure.getStatusCode() + " " + failure.getResponseBody()
                    + ": " + failure.getMessage());
        }
    }

}
